/*
 * Repository query that runs a named SQL statement through JpqlQuerySupport. At construction it
 * builds the statement id as namespace plus "." plus call name. The namespace comes from a
 * SqlNamespace annotation on the declaring type or its simple name, and the call name from SqlCall
 * or the method name. It fails early if the parser does not know that id. On execute it turns the
 * arguments into a parameter map, then uses the call type and declared return type to choose among
 * page, list, scroll, stream and single-row queries or single and batch updates.
 */
package com.dallalix.kidp.base.data.common.jpa;

import com.dallalix.kidp.base.data.common.jpql.JpqlQuerySupport;
import com.dallalix.kidp.base.data.common.jpql.scroll.ScrollResult;
import com.dallalix.kidp.base.data.common.query.BadQueryException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.BeanMap;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.projection.ProjectionFactory;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.query.QueryMethod;
import org.springframework.data.repository.query.RepositoryQuery;
import org.springframework.util.StringUtils;

/**
 * jpal实体存储库查询
 * 
 *
 */
public class JpqlRepositoryQuery implements RepositoryQuery {
	
	private final Method method;
	private final RepositoryMetadata metadata;
	private final ProjectionFactory factory;
	
	private final JpqlQuerySupport querySupport;
	
	/**
	 * Declared raw return type; it picks the branch in execute and is the target for update
	 * results.
	 */
	private final Class<?> returnType;
	/**
	 * First type argument of the return type, such as UserDto for Page<UserDto>, or null when the
	 * return type has no type arguments.
	 */
	private final Class<?> returnGenericType;
	
	private final SqlNamespace sqlNamespace;
	private final SqlCall sqlCall;
	
	/**
	 * Full statement id, for example UserRepository.findByName when neither annotation names
	 * anything.
	 */
	private final String id;
	
	/**
	 * 构造函数
	 * @param method
	 * @param metadata
	 * @param factory
	 * @param querySupport
	 */
	public JpqlRepositoryQuery(Method method, RepositoryMetadata metadata, ProjectionFactory factory, final JpqlQuerySupport querySupport) {
		this.method = method;
		this.metadata = metadata;
		this.factory = factory;
		
		this.querySupport = querySupport;
		
		this.returnType = method.getReturnType();
		this.returnGenericType = this.getGenericType(method);
		
		// Looked up on the declaring repository interface; a missing or empty value falls back to
		// the interface's simple name.
		SqlNamespace sqlNamespace = AnnotationUtils.findAnnotation(method.getDeclaringClass(), SqlNamespace.class);
		if (sqlNamespace == null || StringUtils.isEmpty(sqlNamespace.value())) {
			sqlNamespace = new SqlNamespace() {

				@Override
				public String value() {
					return method.getDeclaringClass().getSimpleName();
				}

				@Override
				public Class<? extends Annotation> annotationType() {
					return SqlNamespace.class;
				}
				
			};
		}
		this.sqlNamespace = sqlNamespace;
		
		SqlCall sqlCall = AnnotationUtils.findAnnotation(method, SqlCall.class);
		
		if (sqlCall == null || StringUtils.isEmpty(sqlCall.value())) { // 未注解或未指定名称
			// An annotation with an empty name keeps its declared type; no annotation at all means
			// SELECT.
			final ExecType type = (sqlCall == null ? ExecType.SELECT : sqlCall.type());
			sqlCall = new SqlCall() {

				@Override
				public String value() {
					return method.getName();
				}

				@Override
				public ExecType type() {
					return type;
				}

				@Override
				public Class<? extends Annotation> annotationType() {
					return SqlCall.class;
				}
				
			};
		}
		this.sqlCall = sqlCall;
		
		this.id = this.sqlNamespace.value().concat(".").concat(this.sqlCall.value());
		
		// Checked once here, so a statement missing from the classpath fails at repository setup
		// rather than on first call.
		boolean sqlExist = this.querySupport.getJpqlParser().exist(this.id);
	    if(!sqlExist){
	        throw new BadQueryException("miss "+this.id+" in classpath");
	    }
		
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Object execute(Object[] parameters) {
		// The first Pageable argument wins; without one the query is unpaged, which only matters
		// for the Page branch.
		Pageable pageableTmp = null;
		for (Object obj : parameters) {
			if (obj instanceof Pageable) {
				pageableTmp = (Pageable) obj;
				break;
			}
		}
		if (pageableTmp == null) {
			pageableTmp = Pageable.unpaged();
		}
		final Pageable pageable = pageableTmp;
		
		List<Object> dataListTmp = null;
		// The first List argument found, annotated or not, becomes the batch data for UPDATE
		// calls.
		for (Object obj : parameters) {
			if (obj instanceof List) {
				dataListTmp = (List<Object>) obj;
				break;
			}
		}
		final List<Object> dataList = dataListTmp;
		
		// Only SqlParam arguments go into this map; a later entry with the same key replaces an
		// earlier one.
		Map<String, Object> values = new HashMap<>();
		
		int index = 0;
		for (Parameter parameter : method.getParameters()) {
			SqlParam param = AnnotationUtils.findAnnotation(parameter, SqlParam.class);
			if (param != null) {
				// An unnamed SqlParam spreads its argument into the map: a Map is copied entry by
				// entry, any other object by its bean properties, and null adds nothing.
				if (StringUtils.isEmpty(param.value())) {
					if (parameters[index] != null) {
						if (parameters[index] instanceof Map) {
							values.putAll((Map<String, Object>) parameters[index]);
						} else {
							values.putAll(new BeanMap(parameters[index]));
						}
					}
				} else {
					// A named SqlParam is stored under that name even when the argument is null.
					values.put(param.value(), parameters[index]);
				}
			}
			index += 1;
		}
		
		switch (this.sqlCall.type()) {
		case SELECT:
			// Each test asks whether the declared type accepts that class, in this order; for
			// example a Collection return type fails the Page test and takes the List branch.
			if (this.returnType.isAssignableFrom(Page.class)) { // 分页
				return this.querySupport.findPage(this.id, values, pageable, this.returnGenericType);
			} else if (this.returnType.isAssignableFrom(List.class)) { // 列表
				return this.querySupport.findAll(this.id, values, this.returnGenericType);
			} else if (this.returnType.isAssignableFrom(ScrollResult.class)) { // 滚动
				return this.querySupport.findScrollResult(this.id, values, this.returnGenericType);
			} else if (this.returnType.isAssignableFrom(Stream.class)) { // 流
				return this.querySupport.findStream(this.id, values, this.returnGenericType);
			} else {
				// Any other return type is treated as a single result of that type.
				return this.querySupport.findOne(this.id, values, method.getReturnType());
			}
			
		case UPDATE:
			if (dataList == null) {
				// The update count is converted to the declared return type, for example an int or
				// Integer.
				return ConvertUtils.convert(this.querySupport.update(this.id, values), this.returnType);
			} else {
				return ConvertUtils.convert(this.querySupport.batchUpdate(this.id, dataList, values), this.returnType);
			}
		}
		return null;
	}

	private Class<?> getGenericType(Method method) {
		try {
			if (!(method.getGenericReturnType() instanceof ParameterizedType)) { // 范型
				return null;
			}
			// The type argument is loaded by its type name.
			return Class.forName(((ParameterizedType)method.getGenericReturnType()).getActualTypeArguments()[0].getTypeName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("invalid class found: " + method.getGenericReturnType());
		}
	}

	@Override
	public QueryMethod getQueryMethod() {
		// A new QueryMethod is built on each call from the stored method, metadata and projection
		// factory.
		return new QueryMethod(method, metadata, factory);
	}

}
