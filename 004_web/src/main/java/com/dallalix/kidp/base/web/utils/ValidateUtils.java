/*
 * Checks a bean against the injected Validator for one validation group, and reports failure as a
 * ServiceException carrying a single violation message.
 */
package com.dallalix.kidp.base.web.utils;

import com.dallalix.kidp.base.web.exception.ServiceException;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.groups.Default;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValidateUtils {

    @Autowired
    private Validator validator;

    private ValidateUtils() {
    }

    /**
     * Valid the entity
     *
     * @param data            need valid data
     * @param validationGroup validationGroup
     */
    public <T> void validate(T data, Class validationGroup) {
        if (data == null) throw new ServiceException("参数不能为null");

        // A null group falls back to Default, the same group that the one-argument overload
        // passes.
        Set<ConstraintViolation<T>> set = this.validator.validate(data, validationGroup == null ? Default.class : validationGroup);

        // Only one message is reported, from whichever violation the set's iterator returns first.
        if (!set.isEmpty()) throw new ServiceException(set.iterator().next().getMessage());
    }

    public <T> void validate(T data) {
        validate(data, Default.class);
    }
}
