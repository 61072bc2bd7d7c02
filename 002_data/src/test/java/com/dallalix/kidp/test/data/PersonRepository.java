/*
 * Repository whose methods run named JPQL statements. @SqlCall picks the statement by its given id
 * or else by the method name, @SqlParam names each bound parameter, and the return type decides
 * whether results come back as a page, list, single value, stream or scroll.
 */
package com.dallalix.kidp.test.data;

import com.dallalix.kidp.base.data.common.jpa.ExecType;
import com.dallalix.kidp.base.data.common.jpa.SqlCall;
import com.dallalix.kidp.base.data.common.jpa.SqlParam;
import com.dallalix.kidp.base.data.common.jpql.scroll.ScrollResult;
import com.dallalix.kidp.base.data.common.repository.BaseRepository;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PersonRepository extends BaseRepository<Person> {

    @SqlCall
    Page<Person> olderThan(@SqlParam("minAge") Integer minAge, Pageable pageable);

    @SqlCall("byName")
    List<Person> named(@SqlParam("name") String name);

    @SqlCall
    List<PersonView> views();

    /**
     * Reuses the views statement but returns an open scroll, which the caller must close.
     */
    @SqlCall("views")
    ScrollResult<PersonView> scrollViews();

    @SqlCall
    Stream<String> names();

    @SqlCall("byName")
    Stream<Person> streamNamed(@SqlParam("name") String name);

    @SqlCall("byName")
    ScrollResult<Person> scrollNamed(@SqlParam("name") String name);

    @SqlCall
    String nameOf(@SqlParam("id") Long id);

    @SqlCall(type = ExecType.UPDATE)
    int rename(@SqlParam("id") Long id, @SqlParam("name") String name);

    @SqlCall(type = ExecType.UPDATE)
    int setAges(List<Person> people, @SqlParam("suffix") String suffix);

    @SqlCall
    List<Person> sorted(@SqlParam("field") String field, @SqlParam("direction") String direction);

    @SqlCall
    List<Person> sortedBy(@SqlParam("field") String field);

    @SqlCall
    List<Person> adults();

    @SqlCall
    Long countAdults();
}
