/*
 * Search objects for Person built four ways: examples or specifications, driven either by
 * field-name prefixes such as f_starts_ and f_gte_ or by annotations on plain fields.
 */
package com.dallalix.kidp.test.data;

import com.dallalix.kidp.base.data.common.dto.SearchDTO;
import com.dallalix.kidp.base.data.common.query.AnnotatedExampleQuerySupport;
import com.dallalix.kidp.base.data.common.query.AnnotatedSpecificationQuerySupport;
import com.dallalix.kidp.base.data.common.query.ExampleMatcher;
import com.dallalix.kidp.base.data.common.query.ExampleQuerySupport;
import com.dallalix.kidp.base.data.common.query.LogicType;
import com.dallalix.kidp.base.data.common.query.QueryBySpecification;
import com.dallalix.kidp.base.data.common.query.QueryType;
import com.dallalix.kidp.base.data.common.query.SpecificationMatcher;
import com.dallalix.kidp.base.data.common.query.SpecificationQuerySupport;

import lombok.Data;

public class Searches {

    @Data
    public static class ByNamePrefix extends SearchDTO implements ExampleQuerySupport<Person> {
        /**
         * The f_starts_ prefix makes this a starts-with match on name.
         */
        private String f_starts_name;
    }

    @Data
    public static class ByAgeInExample extends SearchDTO implements ExampleQuerySupport<Person> {
        /**
         * A greater-or-equal prefix is not allowed in an example search; toExample throws
         * BadQueryException for it.
         */
        private Integer f_gte_age;
    }

    @Data
    public static class ByNamePart extends SearchDTO implements AnnotatedExampleQuerySupport<Person> {
        /**
         * The contains matcher matches the value anywhere inside the name.
         */
        @ExampleMatcher(matcher = QueryType.contains)
        private String name;
    }

    @Data
    public static class ByMinAge extends SearchDTO implements SpecificationQuerySupport<Person> {
        /**
         * In a specification the same f_gte_ prefix is accepted and gives age at least the given
         * value.
         */
        private Integer f_gte_age;
    }

    @Data
    @QueryBySpecification(LogicType.or)
    public static class ByAgeOrName extends SearchDTO implements AnnotatedSpecificationQuerySupport<Person> {
        @SpecificationMatcher(matcher = QueryType.lt)
        private Integer age;
        @SpecificationMatcher(subMatcherType = LogicType.and)
        private String name;
    }
}
