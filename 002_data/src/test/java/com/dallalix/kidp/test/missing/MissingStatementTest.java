/*
 * Starts a minimal Spring Boot application whose repositories are built by
 * JpqlJpaRepositoryFactoryBean. The test checks that startup fails when a repository declares a
 * method that factory cannot resolve. The error text must name the repository's simple name and
 * the method together.
 */
package com.dallalix.kidp.test.missing;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dallalix.kidp.base.data.common.jpa.JpqlJpaRepositoryFactoryBean;
import com.dallalix.kidp.base.data.common.repository.BaseJpaRepository;
import com.dallalix.kidp.test.data.Person;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

class MissingStatementTest {

    /**
     * Found only because considerNestedRepositories is true; whatever() is the method the expected
     * message names, as in UnknownRepository.whatever.
     */
    interface UnknownRepository extends BaseJpaRepository<Person> {
        List<Person> whatever();
    }

    @SpringBootApplication
    @EntityScan(basePackageClasses = Person.class)
    @EnableJpaRepositories(considerNestedRepositories = true, repositoryFactoryBeanClass = JpqlJpaRepositoryFactoryBean.class)
    static class MissingApplication {
    }

    @Test
    void aMethodWithoutStatementStopsTheStart() {
        // Uses a private in-memory H2 database named missing and turns the secondary datasource
        // off, so only the repository method can stop the start.
        assertThatThrownBy(() -> new SpringApplicationBuilder(MissingApplication.class)
                .properties("spring.datasource.url=jdbc:h2:mem:missing", "spring.datasource.secondary.enabled=false").run())
                .hasStackTraceContaining("miss UnknownRepository.whatever in classpath");
    }
}
