package com.dallalix.kidp.base.data.common.jpql;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Tuple;
import javax.persistence.TupleElement;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.util.ReflectionUtils;

/**
 * Fills result beans from JPQL tuples by alias.
 */
public class JpqlHelper {

    private JpqlHelper() {
    }

    /**
     * The instance fields of the class and its superclasses by name; a subclass field wins.
     */
    public static Map<String, Field> getFieldMap(Class<?> resultClass) {
        Map<String, Field> fieldMap = new LinkedHashMap<>();
        ReflectionUtils.doWithFields(resultClass, field -> {
            field.setAccessible(true);
            fieldMap.putIfAbsent(field.getName(), field);
        }, field -> !Modifier.isStatic(field.getModifiers()));
        return fieldMap;
    }

    /**
     * A simple type (number, string, date, enum and the like) is read from the first tuple element
     * rather than filled as a bean.
     */
    public static boolean isSimpleResultClass(Class<?> resultClass) {
        return BeanUtils.isSimpleValueType(resultClass);
    }

    /**
     * Copies each element whose alias is exactly a field name.
     */
    public static void copyPropertiesFromTuple(Tuple tuple, Object bean, Map<String, Field> fieldMap) {
        for (TupleElement<?> element : tuple.getElements()) {
            Field field = element.getAlias() == null ? null : fieldMap.get(element.getAlias());
            if (field != null) {
                setField(field, bean, tuple.get(element));
            }
        }
    }

    /**
     * Copies each element whose alias names a field only when case and underscores are ignored,
     * as "USER_NAME" names userName.
     */
    public static void setPropertyWithAlias(Class<?> resultClass, Tuple tuple, Object bean, Map<String, Field> fieldMap) {
        for (TupleElement<?> element : tuple.getElements()) {
            String alias = element.getAlias();
            if (alias == null || fieldMap.containsKey(alias)) {
                continue;
            }
            String key = alias.replace("_", "");
            fieldMap.values().stream().filter(field -> field.getName().equalsIgnoreCase(key)).findFirst()
                    .ifPresent(field -> setField(field, bean, tuple.get(element)));
        }
    }

    private static void setField(Field field, Object bean, Object value) {
        ReflectionUtils.setField(field, bean, new SimpleTypeConverter().convertIfNecessary(value, field.getType()));
    }
}
