package com.dallalix.kidp.base.codegen.support;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One validation annotation on a DTO field: its type, its attributes as they are written in the
 * annotation (for example "min = 1, max = 20") and its message.
 */
@Data
@Accessors(chain = true)
public class FieldValidation {

    private ValidationType type;
    private String params;
    private String message;

}
