package com.dallalix.kidp.base.codegen.support;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One extra condition on a search field, as SpecificationMatcher.SubMatcher takes it: the query
 * type, the property that gives the value, the compared field and whether null values count.
 */
@Data
@Accessors(chain = true)
public class SubMatcher {

    private QueryType type;
    private String name;
    private String field;
    private boolean includeNullValue;

}
