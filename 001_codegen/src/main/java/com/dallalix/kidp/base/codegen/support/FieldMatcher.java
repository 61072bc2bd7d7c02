/*
 * Describes one query condition: a comparison type, its list of sub-matchers, and a flag for
 * joining them with AND.
 */
package com.dallalix.kidp.base.codegen.support;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FieldMatcher {

    private QueryType type;
    private List<SubMatcher> subMatchers;
    private boolean joinedUsingAnd;

}
