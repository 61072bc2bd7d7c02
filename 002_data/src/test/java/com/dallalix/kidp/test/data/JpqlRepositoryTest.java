/*
 * Spring Boot tests of repository methods backed by JPQL statements. The method's return type
 * picks the result form (page, list, single value, stream or scroll), update statements return row
 * counts, sort fields are checked, and shared fragments are inserted. Three people are saved
 * before each test, and each test's transaction is rolled back afterwards.
 */
package com.dallalix.kidp.test.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dallalix.kidp.base.data.common.jpql.scroll.ScrollResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest(classes = DataTestApplication.class)
@Transactional
class JpqlRepositoryTest {

    @Autowired
    private PersonRepository repository;

    @PersistenceContext
    private EntityManager entityManager;

    private List<Person> people;

    @BeforeEach
    void save() {
        // The returned list keeps the input order, so index 0 is carol (40), 1 is alice (30) and 2
        // is bob (12). Later tests rely on these positions.
        people = repository.saveAndFlush(new ArrayList<>(List.of(Person.of("carol", 40), Person.of("alice", 30),
                Person.of("bob", 12))));
    }

    @Test
    void selectsByReturnType() {
        // Ages above 20 are carol and alice, so the total is 2 while a page of size 1 holds one
        // row.
        Page<Person> page = repository.olderThan(20, PageRequest.of(0, 1));
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(page.getContent()).hasSize(1);

        assertThat(repository.named("alice")).extracting(Person::getAge).containsExactly(30);
        // A null name is expected to drop the name condition, giving all three people in name
        // order.
        assertThat(repository.named(null)).extracting(Person::getName).containsExactly("alice", "bob", "carol");

        List<PersonView> views = repository.views();
        // PersonView holds age as a Long, so the expected tuple uses 30L, and email comes from the
        // value Person.of derived.
        assertThat(views).extracting(PersonView::getName, PersonView::getAge, PersonView::getEmail)
                .first().isEqualTo(org.assertj.core.groups.Tuple.tuple("alice", 30L, "alice@example.com"));

        assertThat(repository.nameOf(people.get(0).getId())).isEqualTo("carol");
        // A single-value return gives null when the id matches no row.
        assertThat(repository.nameOf(-1L)).isNull();
    }

    @Test
    void scrollsAndStreamsUntilClosed() {
        List<String> scrolled = new ArrayList<>();
        // try-with-resources closes the scroll, and with it the Hibernate cursor; rows arrive in
        // name order.
        try (ScrollResult<PersonView> result = repository.scrollViews()) {
            while (result.next()) {
                scrolled.add(result.get().getName());
            }
        }
        assertThat(scrolled).containsExactly("alice", "bob", "carol");
        try (Stream<String> names = repository.names()) {
            assertThat(names.collect(Collectors.toList())).containsExactly("alice", "bob", "carol");
        }
    }

    @Test
    void scrollsAndStreamsFilledEntities() {
        // Only the first row is read before the scroll is closed, and it must already be a Person
        // with name and age filled.
        try (ScrollResult<Person> result = repository.scrollNamed(null)) {
            assertThat(result.next()).isTrue();
            assertThat(result.get()).extracting(Person::getName, Person::getAge).containsExactly("alice", 30);
        }
        try (Stream<Person> stream = repository.streamNamed(null)) {
            assertThat(stream.map(Person::getName).collect(Collectors.toList())).containsExactly("alice", "bob", "carol");
        }
    }

    @Test
    void updatesOnceOrPerListItem() {
        // Exactly one row, bob's, is renamed, so the count is 1.
        assertThat(repository.rename(people.get(2).getId(), "robert")).isEqualTo(1);
        people.get(0).setAge(41);
        people.get(1).setAge(31);
        // The list argument makes the update run once per person, with the shared suffix, so two
        // people give 2: carol becomes "carol!" aged 41 and alice becomes "alice!" aged 31.
        assertThat(repository.setAges(people.subList(0, 2), "!")).isEqualTo(2);
        // JPQL bulk updates bypass the persistence context, so the context is cleared to make
        // findAll read the updated rows.
        entityManager.clear();
        assertThat(repository.findAll()).extracting(Person::getName, Person::getAge).containsExactlyInAnyOrder(
                org.assertj.core.groups.Tuple.tuple("carol!", 41), org.assertj.core.groups.Tuple.tuple("alice!", 31),
                org.assertj.core.groups.Tuple.tuple("robert", 12));
    }

    @Test
    void sortsByAGivenFieldAndRefusesOtherCharacters() {
        // Descending age gives carol 40, alice 30, bob 12.
        assertThat(repository.sorted("p.age", "desc")).extracting(Person::getName).containsExactly("carol", "alice", "bob");
        assertThat(repository.sorted("p.name", "asc")).extracting(Person::getName).containsExactly("alice", "bob", "carol");
        // The message is searched through the whole stack trace because the refusal can come back
        // wrapped in another exception.
        assertThatThrownBy(() -> repository.sorted("p.age;drop", "desc"))
                .hasStackTraceContaining("cannot contain special characters");
    }

    @Test
    void sortsAscendingWithoutADirection() {
        // With no direction the sort is ascending: bob 12, alice 30, carol 40.
        assertThat(repository.sortedBy("p.age")).extracting(Person::getName).containsExactly("bob", "alice", "carol");
    }

    @Test
    void insertsAndReplacesASharedFragment() {
        // adults and countAdults share one fragment, and both leave out bob (12), so the list and
        // the count agree.
        assertThat(repository.adults()).extracting(Person::getName).containsExactly("alice", "carol");
        assertThat(repository.countAdults()).isEqualTo(2L);
    }

    @Test
    void runsAStatementFromCode() {
        // From code, a statement is looked up as "namespace.id", here the repository name plus
        // byName, with its parameters passed in a map.
        assertThat(repository.jpqlQuery().findAll("PersonRepository.byName", Collections.singletonMap("name", "bob"), Person.class))
                .extracting(Person::getAge).containsExactly(12);
    }
}
