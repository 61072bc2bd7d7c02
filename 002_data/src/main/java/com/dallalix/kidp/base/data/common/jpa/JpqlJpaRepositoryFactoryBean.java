/*
 * Spring Data repository factory bean that hands the JpqlQuerySupport bean to each repository
 * factory it creates.
 */
package com.dallalix.kidp.base.data.common.jpa;

import com.dallalix.kidp.base.data.common.jpql.JpqlQuerySupport;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

/**
 * Repository factory bean that resolves SqlCall methods through the primary JpqlQuerySupport.
 * Name it as repositoryFactoryBeanClass in @EnableJpaRepositories.
 */
public class JpqlJpaRepositoryFactoryBean<T extends Repository<S, ID>, S, ID> extends JpaRepositoryFactoryBean<T, S, ID> {

	/**
	 * Field-injected, so it is set before Spring's initialization of this bean calls
	 * createRepositoryFactory with it.
	 */
	@Autowired
	private JpqlQuerySupport jpqlQuerySupport;

	public JpqlJpaRepositoryFactoryBean(Class<? extends T> repositoryInterface) {
		super(repositoryInterface);
	}

	@Override
	protected RepositoryFactorySupport createRepositoryFactory(EntityManager entityManager) {
		return new JpqlJpaRepositoryFactory(entityManager, jpqlQuerySupport);
	}
}
