/*
 * Turns a Hibernate scroll cursor whose rows carry a JPA Tuple in column 0 into objects of the
 * requested result class. get returns the tuple itself for Tuple results, or its first value for
 * simple result classes. Otherwise it returns a new bean filled from the tuple, using the field
 * map built once in the constructor. getOriginal returns raw column 0.
 */
package com.dallalix.kidp.base.data.common.jpql.scroll;

import com.dallalix.kidp.base.data.common.jpql.JpqlHelper;

import java.lang.reflect.Field;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;

import org.hibernate.ScrollableResults;
import org.springframework.beans.BeanUtils;

/**
 *
 * <p>类名称： Tuple滚动结果集.</p>
 */

public class TupleScrollResult extends AbstractScrollResult {

	/**
	 * 属性名属性的映射
	 */
	protected Map<String, Field> fieldMap;


	public TupleScrollResult(ScrollableResults scrollableResults, Class resultClass, EntityManager entityManager) {
		super(scrollableResults, resultClass, entityManager);
		fieldMap = JpqlHelper.getFieldMap(resultClass);
	}

	@Override
	public Object get() {
		if (Tuple.class.isAssignableFrom(resultClass)) {
			return scrollableResults.get(0);
		} else if (JpqlHelper.isSimpleResultClass(resultClass)) {
			return ((Tuple) scrollableResults.get(0)).get(0);
		}
		Object data = BeanUtils.instantiate(resultClass);
		Tuple tuple = (Tuple) scrollableResults.get(0);
		JpqlHelper.copyPropertiesFromTuple(tuple, data, fieldMap);
		JpqlHelper.setPropertyWithAlias(resultClass, tuple, data, fieldMap);
		return data;
	}

	@Override
	public Object getOriginal() {
		return scrollableResults.get(0);
	}
}
