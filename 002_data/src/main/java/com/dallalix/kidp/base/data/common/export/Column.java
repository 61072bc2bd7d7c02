/*
 * Runtime field annotation for export: a column index, a label, and a converter class, which
 * defaults to the identity converter.
 */
package com.dallalix.kidp.base.data.common.export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Target({ ElementType.FIELD })
public @interface Column {
	int index() default 0;
	
	String label() default "";
	
	@SuppressWarnings("rawtypes")
	Class converter() default DefaultExportConverter.class;
}
