/*
 * Gives controllers shared CRUD and listing helpers built on MapInvoker callbacks. Each operation
 * is a lambda that receives a fresh HashMap scratch map and returns the payload. invoke runs it
 * and wraps the payload with ResponseMessage.ok, turning any exception into a ServiceException
 * with FAIL status. saveInvoker and deleteInvoker build such lambdas for a BaseService, convertTo
 * copies entities into DTO classes by property name, and tree reshapes a list into nested nodes.
 * The deprecated overloads take a BindingResult and return error messages instead of throwing.
 */
package com.dallalix.kidp.base.web.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dallalix.ctsp.web.controller.message.ResponseMessage;
import com.dallalix.ctsp.web.entity.page.PagerResult;
import com.dallalix.kidp.base.data.DataConstant;
import com.dallalix.kidp.base.data.common.IdAware;
import com.dallalix.kidp.base.data.common.dto.SearchDTO;
import com.dallalix.kidp.base.data.common.entity.AbstractEntity;
import com.dallalix.kidp.base.data.common.service.BaseService;
import com.dallalix.kidp.base.web.exception.ServiceException;
import com.dallalix.kidp.base.web.support.ResponseCode;
import com.dallalix.kidp.base.web.utils.PagerResultUtils;
import com.dallalix.kidp.base.web.utils.TreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.OptimisticLockException;

import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.util.Assert;
import org.springframework.validation.BindingResult;

public abstract class AbstractController {

	@Deprecated
	protected <T extends IdAware<Long>, V extends AbstractEntity> ResponseMessage<T> get(final T t,
			final BaseService<V> service, BindingResult bindingResult) {
		return invoke(bindingResult, (result) -> {
			V v = service.findById(t.getId());
			BeanUtils.copyProperties(v, t);
			return t;
		});
	}

	/**
	 * get one
	 * 
	 * @param t
	 * @param service
	 * @param <T>
	 * @param <V>
	 * @return
	 */
	protected <T extends IdAware<Long>, V extends AbstractEntity> ResponseMessage<T> get(final T t,
			final BaseService<V> service) {
		return invoke((result) -> {
			// The entity is copied into the caller's DTO by matching property names. A null result
			// from findById makes BeanUtils.copyProperties throw, which invoke reports as a
			// ServiceException.
			V v = service.findById(t.getId());
			BeanUtils.copyProperties(v, t);
			return t;
		});
	}

	@Deprecated
	protected <T extends IdAware<Long>, V extends AbstractEntity> ResponseMessage<T> save(final T dto,
			final BaseService<V> service, BindingResult bindingResult) {
		return invoke(bindingResult, saveInvoker(dto, service));
	}

	/**
	 * build the invoker that inserts or updates the entity
	 * 
	 * @param dto
	 * @param service
	 * @param <T>
	 * @param <V>
	 * @return
	 */
	protected <T extends IdAware<Long>, V extends AbstractEntity> MapInvoker<T> saveInvoker(T dto,
			BaseService<V> service) {
		return result -> {
			V entity;
			// A non-null id means update: the stored entity is loaded and the DTO is laid over it.
			// Properties named in DataConstant.DEFAULT_AUDIT_FIELDS_NAME are skipped, so the DTO
			// cannot overwrite them.
			if (dto.getId() != null) {
				entity = service.findById(dto.getId());
				try {
					BeanUtils.copyProperties(dto, entity, DataConstant.DEFAULT_AUDIT_FIELDS_NAME);
					service.save(entity);
					result.put("update", "true");
					dto.setId(entity.getId());
				} catch (OptimisticLockException e) {
					// invoke catches this too and throws a new ServiceException with the same FAIL
					// status and message.
					throw new ServiceException(ResponseCode.FAIL.getStatus(), e.getMessage());
				}
			} else {
				// No id means insert. The entity class is the type argument the service's runtime
				// class gives BaseService; for example, a service implementing BaseService<Order>
				// yields Order. That class is created through its no-argument constructor.
				ResolvableType type = ResolvableType.forClass(service.getClass()).as(BaseService.class);
				entity = (V) BeanUtils.instantiate(type.getGeneric(0).getRawClass());
				BeanUtils.copyProperties(dto, entity, DataConstant.DEFAULT_AUDIT_FIELDS_NAME);
				service.save(entity);
				result.put("insert", "true");
				// The id read from the entity after save is copied back, so the returned DTO
				// carries it.
				dto.setId(entity.getId());
			}
			return dto;
		};
	}

	/**
	 * save
	 * 
	 * @param dto
	 * @param service
	 * @param <T>
	 * @param <V>
	 * @return
	 */
	protected <T extends IdAware<Long>, V extends AbstractEntity> ResponseMessage<T> save(final T dto,
			final BaseService<V> service) {
		return invoke(saveInvoker(dto, service));
	}

	@Deprecated
	protected <T extends IdAware<Long>, V extends AbstractEntity> ResponseMessage<T> delete(final T dto,
			final BaseService<V> service, BindingResult bindingResult) {
		return invoke(bindingResult, deleteInvoker(dto, service));
	}

	protected <T extends IdAware<Long>, V extends AbstractEntity> MapInvoker<T> deleteInvoker(T dto,
			final BaseService<V> service) {
		return result -> {
			V entity = service.findById(dto.getId());
			// The delete runs only when findById finds the entity. A missing entity still returns
			// ok with the DTO, with no delete flag.
			if (entity != null) {
				service.delete(dto.getId());
				result.put("delete", true);
			}
			return dto;
		};
	}

	protected <T extends IdAware<Long>, V extends AbstractEntity> ResponseMessage<T> delete(final T dto,
			final BaseService<V> service) {
		return invoke(deleteInvoker(dto, service));
	}

	@Deprecated
	protected <K> ResponseMessage<Page<K>> listPage(final MapInvoker<Page<K>> callable, BindingResult bindingResult) {

		return invoke(bindingResult, callable);
	}

	protected <K> ResponseMessage<Page<K>> listPage(final MapInvoker<Page<K>> callable) {
		return invoke(callable);
	}

	@Deprecated
	protected <K> ResponseMessage<List<K>> list(final MapInvoker<List<K>> callable, BindingResult bindingResult) {
		return invoke(bindingResult, callable);
	}

	protected <K> ResponseMessage<List<K>> list(final MapInvoker<List<K>> callable) {
		return invoke(callable);
	}

	/**
	 * convert Page<T> to Page<K>
	 * 
	 * @param searchDTO
	 * @param resultClass
	 * @param page
	 * @param <K>
	 * @param <T>
	 * @return
	 */
	protected <K, T> Page<K> convertTo(SearchDTO searchDTO, Class<K> resultClass, Page<T> page) {
		// Each element becomes a new resultClass instance, which needs a no-argument constructor,
		// filled by matching property names. The new page takes its Pageable from searchDTO rather
		// than from the source page, and keeps the source total.
		if (page.getContent() != null) {
			List<K> resultList = new ArrayList<>();
			for (T o : page.getContent()) {
				K k = BeanUtils.instantiate(resultClass);
				BeanUtils.copyProperties(o, k);
				resultList.add(k);
			}
			return new PageImpl<K>(resultList, searchDTO.toPageable(), page.getTotalElements());
		} else {
			return new PageImpl<K>(Collections.emptyList(), searchDTO.toPageable(), page.getTotalElements());
		}
	}

	/**
	 * convert List<T> to List<K>
	 * 
	 * @param searchDTO
	 * @param resultClass
	 * @param <K>
	 * @param <T>
	 * @return
	 */
	protected <K, T> List<K> convertTo(SearchDTO searchDTO, Class<K> resultClass, List<T> list) {
		Assert.notNull(searchDTO, "searchDTO must not null");
		if (list != null) {
			List<K> resultList = new ArrayList<>();
			for (T o : list) {
				K k = BeanUtils.instantiate(resultClass);
				BeanUtils.copyProperties(o, k);
				resultList.add(k);
			}
			return resultList;
		} else {
			// A null list gives Collections.emptyList(), which cannot be added to.
			return Collections.emptyList();
		}
	}

	@Deprecated
	protected <K> ResponseMessage<K> invoke(BindingResult bindingResult, final MapInvoker<K> callable) {
		Map<String, Object> context = new HashMap<>(100);

		// Only the first binding error's default message is reported, and exceptions come back as
		// error messages instead of being thrown.
		if (!bindingResult.hasErrors()) {
			try {
				return ResponseMessage.ok(callable.invoke(context));
			} catch (Exception e) {
				return ResponseMessage.error(e.getMessage());
			}
		} else {
			return ResponseMessage.error(bindingResult.getAllErrors().iterator().next().getDefaultMessage());
		}
	}

	protected <K> ResponseMessage<K> invoke(final MapInvoker<K> callable) {
		// A new map is made per call, so values one invoker stores are never seen by another call.
		Map<String, Object> context = new HashMap<>(100);
		try {
			return ResponseMessage.ok(callable.invoke(context));
		} catch (Exception e) {
			// Every exception is rewrapped with FAIL status, so a ServiceException thrown inside
			// the invoker loses any other status it carried.
			throw new ServiceException(ResponseCode.FAIL.getStatus(), e.getMessage());
		}
	}

	protected <T> ResponseMessage<PagerResult<T>> toPagerResult(
			final ResponseMessage<Page<T>> pageResponseMessage) {
		return ResponseMessage.ok(PagerResultUtils.toPagerResult(pageResponseMessage.getResult()));
	}

	protected <K> ResponseMessage tree(final MapInvoker<List<K>> callable) {
		// The defaults link items by their id to a parentId property and nest children under a
		// children property.
		return this.tree(callable, "parentId", "children");
	}

	protected <K> ResponseMessage tree(final MapInvoker<List<K>> callable, String pid, String cid) {
		// The list is turned into JSON and parsed back as a JSONArray, so TreeUtil can link items
		// by property name whatever their Java type. Failures from invoke propagate as
		// ServiceException.
		JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(this.invoke(callable).getResult()));
		return ResponseMessage.ok(TreeUtil.listToTree(jsonArray, "id", pid, cid));
	}

}
