/*
 * Boot application for the data tests. It scans entities in this package, enables repositories
 * declared as nested interfaces and builds them with the JPQL repository factory bean, and imports
 * the secondary server configuration.
 */
package com.dallalix.kidp.test.data;

import com.dallalix.kidp.base.data.common.jpa.JpqlJpaRepositoryFactoryBean;
import com.dallalix.kidp.test.second.SecondConfiguration;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication
@EntityScan
@EnableJpaRepositories(considerNestedRepositories = true, repositoryFactoryBeanClass = JpqlJpaRepositoryFactoryBean.class)
@Import(SecondConfiguration.class)
public class DataTestApplication {
}
