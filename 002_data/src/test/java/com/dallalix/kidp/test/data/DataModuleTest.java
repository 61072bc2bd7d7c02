/*
 * Spring Boot tests of the data module's wiring and base services: Druid pool settings, JPA and
 * transaction beans, audit fields, the base service's find, page and delete calls, search objects
 * turned into examples and specifications, and a secondary server with its own entity manager.
 * Each test runs in a transaction that is rolled back afterwards, except the secondary-server
 * test, which opts out of it.
 */
package com.dallalix.kidp.test.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.druid.pool.DruidDataSource;
import com.dallalix.kidp.base.data.common.query.BadQueryException;
import com.dallalix.kidp.test.data.Repositories.PersonService;
import com.dallalix.kidp.test.data.Repositories.TagService;
import com.dallalix.kidp.test.second.Note;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.List;
import java.util.NoSuchElementException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.transaction.ChainedTransactionManager;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest(classes = DataTestApplication.class)
@Transactional
class DataModuleTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private PersonRepository repository;

    @Autowired
    private PersonService personService;

    @Autowired
    private TagService tagService;

    @Test
    void configuresDruidJpaAndAuditing() {
        // The expected pool sizes of 7 and 2 have to match the test's primary data source
        // settings, which shows that those Druid settings were bound to the pool.
        DruidDataSource dataSource = (DruidDataSource) context.getBean(DataSource.class);
        assertThat(dataSource.getMaxActive()).isEqualTo(7);
        assertThat(dataSource.getInitialSize()).isEqualTo(2);
        assertThat(context.getBean("entityManagerFactory")).isNotNull();
        assertThat(context.getBean("transactionManager")).isNotNull();
        assertThat(context.getBean("chainedTransactionManager")).isInstanceOf(ChainedTransactionManager.class);
        assertThat(context.getBean(JPAQueryFactory.class)).isNotNull();

        // With no user signed in, both creator and updater are filled with "anonymous", and the
        // times and the version are set on the first flush.
        Person saved = repository.saveAndFlush(Person.of("dora", 20));
        assertThat(saved.getId()).isNotNull();
        assertThat(saved.getCreatedBy()).isEqualTo("anonymous");
        assertThat(saved.getUpdatedBy()).isEqualTo("anonymous");
        assertThat(saved.getCreatedTime()).isNotNull();
        assertThat(saved.getUpdatedTime()).isNotNull();
        assertThat(saved.getVersion()).isNotNull();
    }

    @Test
    void baseServiceSavesFindsPagesAndDeletes() {
        Person person = Person.of("erin", 25);
        personService.save(person);
        personService.save(Person.of("frank", 50));
        assertThat(personService.findById(person.getId()).getName()).isEqualTo("erin");
        // The total is 2 even though the page holds only one row, because the count is taken over
        // all matches and not over the page content.
        assertThat(personService.findAll(PageRequest.of(0, 1)).getTotalElements()).isEqualTo(2);
        // The contains matcher on name makes "ran" match "frank" but not "erin".
        Searches.ByNamePart byPart = new Searches.ByNamePart();
        byPart.setName("ran");
        assertThat(personService.findAll(byPart.toExample(), PageRequest.of(0, 5)).getContent())
                .extracting(Person::getName).containsExactly("frank");
        // An inline specification keeping only age greater than 30 selects frank (50) and drops
        // erin (25).
        assertThat(personService.findAll((root, query, cb) -> cb.gt(root.get("age"), 30), PageRequest.of(0, 5)).getContent())
                .extracting(Person::getName).containsExactly("frank");
        // findPage accepts a Querydsl predicate built on QPerson; here it matches only erin.
        assertThat(personService.findPage(QPerson.person.name.eq("erin"), PageRequest.of(0, 5)).getContent()).hasSize(1);
        assertThat(repository.findOne(person.getId())).isNotNull();
        // findOne gives null for a missing id, while findById below throws NoSuchElementException
        // for a deleted one.
        assertThat(repository.findOne(-1L)).isNull();

        personService.delete(person.getId());
        assertThatThrownBy(() -> personService.findById(person.getId())).isInstanceOf(NoSuchElementException.class);
        // Querydsl works through PersonService, whose repository extends BaseRepository, but the
        // same call through TagService, whose repository extends BaseJpaRepository, is expected to
        // fail.
        assertThatThrownBy(() -> tagService.findPage(QPerson.person.name.eq("x"), PageRequest.of(0, 5)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("query dsl is not supported");
    }

    @Test
    void searchObjectsSelectTheirRows() {
        repository.saveAndFlush(List.of(Person.of("gina", 20), Person.of("george", 35), Person.of("hank", 60)));

        Searches.ByNamePrefix byPrefix = new Searches.ByNamePrefix();
        // The f_starts_ prefix selects a starts-with match on name, so "ge" keeps george and drops
        // gina.
        byPrefix.setF_starts_name("ge");
        assertThat(repository.findAll(byPrefix.toExample())).extracting(Person::getName).containsExactly("george");

        Searches.ByNamePart byPart = new Searches.ByNamePart();
        // Contains "an": only hank has it; gina and george do not.
        byPart.setName("an");
        assertThat(repository.findAll(byPart.toExample())).extracting(Person::getName).containsExactly("hank");

        Searches.ByMinAge byMinAge = new Searches.ByMinAge();
        // Greater-or-equal includes the bound, so 35 keeps george (35) and hank (60).
        byMinAge.setF_gte_age(35);
        assertThat(repository.findAll(byMinAge.toSpecification())).extracting(Person::getName)
                .containsExactlyInAnyOrder("george", "hank");

        // The class-level or joins age below 30 (gina, 20) with name equal to "hank". That gives
        // gina and hank and leaves out george (35).
        Searches.ByAgeOrName byAgeOrName = new Searches.ByAgeOrName();
        byAgeOrName.setAge(30);
        byAgeOrName.setName("hank");
        assertThat(repository.findAll(byAgeOrName.toSpecification())).extracting(Person::getName)
                .containsExactlyInAnyOrder("gina", "hank");

        Searches.ByAgeInExample byAgeInExample = new Searches.ByAgeInExample();
        byAgeInExample.setF_gte_age(1);
        // A greater-or-equal field on an example-based search is rejected with BadQueryException
        // as soon as toExample is called.
        assertThatThrownBy(byAgeInExample::toExample).isInstanceOf(BadQueryException.class);
    }

    @Test
    @Transactional(propagation = org.springframework.transaction.annotation.Propagation.NOT_SUPPORTED)
    void secondaryServerStoresItsOwnEntities() {
        assertThat(context.getBean("secondDataSource")).isInstanceOf(DruidDataSource.class);
        assertThat(context.getBean("secondTransactionManager")).isNotNull();
        EntityManager entityManager = context.getBean("secondEntityManagerFactory", EntityManagerFactory.class).createEntityManager();
        entityManager.getTransaction().begin();
        Note note = new Note();
        note.setText("kept apart");
        entityManager.persist(note);
        entityManager.getTransaction().commit();
        entityManager.close();

        JdbcTemplate second = new JdbcTemplate(context.getBean("secondDataSource", DataSource.class));
        assertThat(second.queryForObject("select text from note", String.class)).isEqualTo("kept apart");
        JdbcTemplate primary = new JdbcTemplate(context.getBean(DataSource.class));
        // The NOTE table must be absent from the primary database, which shows the second server's
        // entity was created only on its own data source.
        assertThat(primary.queryForObject("select count(*) from information_schema.tables where table_name = 'NOTE'", Integer.class)).isZero();
    }
}
