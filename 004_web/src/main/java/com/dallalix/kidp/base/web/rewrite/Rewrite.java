/*
 * Marks a component whose methods replace same-signature methods of the controller type given in
 * value; the @Component meta-annotation makes it a bean.
 */
package com.dallalix.kidp.base.web.rewrite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Component
public @interface Rewrite {
    Class value();
}
