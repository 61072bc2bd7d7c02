/*
 * Generic REST controller giving get, create, update, delete and paged listing for one entity type
 * T. D is the request and response DTO and VO holds the search parameters. Each endpoint puts the
 * path id on the DTO and hands off to the AbstractController helpers with the BaseService<T>, so a
 * path id overrides any id in the body. The list endpoint picks its query style from the type of
 * the search object.
 */
package com.dallalix.kidp.base.web.controller;

import com.dallalix.ctsp.web.controller.message.ResponseMessage;
import com.dallalix.ctsp.web.entity.page.PagerResult;
import com.dallalix.kidp.base.data.common.IdAware;
import com.dallalix.kidp.base.data.common.dto.SearchDTO;
import com.dallalix.kidp.base.data.common.entity.AbstractEntity;
import com.dallalix.kidp.base.data.common.query.ExampleQuerySupport;
import com.dallalix.kidp.base.data.common.query.SpecificationQuerySupport;
import com.dallalix.kidp.base.data.common.service.BaseService;
import com.dallalix.kidp.base.web.intercepter.Checked;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

public class BaseCrudController<T extends AbstractEntity, D extends IdAware<Long>, VO extends SearchDTO> extends AbstractController {

	@Autowired
	protected BaseService<T> baseService;

	@ApiOperation("根据ID查询")
	@GetMapping("/{id}")
	public ResponseMessage<D> get(@PathVariable("id") Long id, @ModelAttribute D t) {
		t.setId(id);
		return get(t, baseService);
	}

	@ApiOperation("新增")
	@PostMapping
	public ResponseMessage<D> save(@ApiParam @RequestBody @Checked D dto) {
		// POST sets no id, so an id present in the body makes saveInvoker update that row instead
		// of inserting.
		return save(dto, baseService);
	}

	@ApiOperation("修改")
	@PutMapping("/{id}")
	public ResponseMessage<D> save(@PathVariable("id") Long id, @RequestBody @Checked D dto) {
		dto.setId(id);
		return save(dto, baseService);
	}

	@ApiOperation("删除")
	@DeleteMapping("/{id}")
	public ResponseMessage<D> delete(@PathVariable("id") Long id, @ModelAttribute D t) {
		t.setId(id);
		return delete(t, baseService);
	}

	@ApiOperation("查询")
	@GetMapping("/list")
	public ResponseMessage<PagerResult<D>> list(@ModelAttribute @Checked VO searchDTO) {

		// Resolved against the runtime subclass, so getClassFromType can read D as the second type
		// argument.
		ResolvableType type = ResolvableType.forClass(this.getClass()).as(BaseCrudController.class);
		ResponseMessage<Page<D>> page = listPage((context) -> {
			// Example queries win: a search object implementing both interfaces runs as an
			// Example, and one implementing neither pages over all rows.
			if (searchDTO instanceof ExampleQuerySupport) {
				ExampleQuerySupport<T> exampleQuerySupport = (ExampleQuerySupport<T>) searchDTO;
				Page<T> result = baseService.findAll(exampleQuerySupport.toExample(), searchDTO.toPageable());
				return convertTo(searchDTO, getClassFromType(type), result);
			} else if (searchDTO instanceof SpecificationQuerySupport) {
				SpecificationQuerySupport<T> specificationQuerySupport = (SpecificationQuerySupport<T>) searchDTO;
				Page<T> result = baseService.findAll(specificationQuerySupport.toSpecification(),
						searchDTO.toPageable());
				return convertTo(searchDTO, getClassFromType(type), result);
			}
			return convertTo(searchDTO, getClassFromType(type), baseService.findAll(searchDTO.toPageable()));
		});
		return toPagerResult(page);
	}

	/**
	 * get D class
	 * 
	 * @param type
	 * @return
	 */
	protected Class getClassFromType(ResolvableType type) {
		Class clazz = type.getGeneric(1).getRawClass();
		// getRawClass may be null when the argument is not a plain class; resolve() is the
		// fallback, and null comes back if both fail.
		if (clazz == null) {
			clazz = type.getGeneric(1).resolve();
		}
		return clazz;
	}

}
