/*
 * Spring configuration that builds the main persistence stack. It makes the primary DataSource: a
 * Druid pool when spring.datasource.type names DruidDataSource, otherwise Spring's own builder. It
 * adds a JPA entity manager factory over that source, a JPA transaction manager and a chained
 * manager over every transaction manager bean, and two query helpers tied to the entity manager of
 * the primary factory. The environment is captured through setEnvironment and used later to bind
 * the Druid settings. @DependsOn fixes the bean order: the data source waits for
 * signatureEntityListener, and the eager Inner bean waits for jpqlParser.
 */
package com.dallalix.kidp.base.data;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.spring.boot.autoconfigure.DruidDataSourceAutoConfigure;
import com.alibaba.druid.spring.boot.autoconfigure.DruidDataSourceBuilder;
import com.dallalix.kidp.base.data.common.backup.BackupProperties;
import com.dallalix.kidp.base.data.common.druid.MySqlFlywayExceptionSorter;
import com.dallalix.kidp.base.data.common.jpa.JpqlJpaRepositoryFactoryBean;
import com.dallalix.kidp.base.data.common.jpql.JpqlParser;
import com.dallalix.kidp.base.data.common.jpql.JpqlQuerySupport;
import com.dallalix.kidp.base.data.common.repository.JpqlQueryRepository;
import com.dallalix.kidp.base.data.common.secondary.DruidDataSourceProperties;
import com.dallalix.kidp.base.data.common.secondary.SecondaryDataSourceProperties;
import com.dallalix.kidp.base.data.common.signature.Checkable;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.engine.jdbc.connections.spi.MultiTenantConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.domain.EntityScanPackages;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateProperties;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.transaction.ChainedTransactionManager;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;

/**
 * Running before the Druid and Spring Boot data source auto-configurations registers this class's
 * dataSource bean before theirs are considered. Repositories are created through
 * JpqlJpaRepositoryFactoryBean rather than the default factory.
 */
@Configuration
@EnableJpaAuditing
@EnableJpaRepositories(repositoryFactoryBeanClass = JpqlJpaRepositoryFactoryBean.class)
@EnableAspectJAutoProxy
@EntityScan
@EnableConfigurationProperties({
        BackupProperties.class,
        SecondaryDataSourceProperties.class,
        JpaProperties.class
})
@AutoConfigureBefore(value = {
        DruidDataSourceAutoConfigure.class,
        DataSourceAutoConfiguration.class
})
public class DataConfiguration implements EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(DataConfiguration.class);

    // Used for bean lookups in jpqlQuerySupport, isJta and getPackagesToScan.
    @Autowired
    private ApplicationContext applicationContext;
    // Read for the pool type and the JDBC URL, the two values that pick the data source branch and
    // the exception sorter.
    @Autowired
    private DataSourceProperties dataSourceProperties;

    // Needed as the configurable kind because initDruidDatasource reads its property sources.
    private ConfigurableEnvironment environment;

    @Override
    public void setEnvironment(Environment environment) {
        // The cast throws ClassCastException if the context supplies an environment that is not a
        // ConfigurableEnvironment.
        this.environment = (ConfigurableEnvironment) environment;
    }


    // Exposes the shared INSTANCE as an eagerly created bean, and only after the jpqlParser bean
    // exists.
    @Bean
    @Lazy(false)
    @DependsOn("jpqlParser")
    JpqlQueryRepository.Inner inner() {
        return JpqlQueryRepository.Inner.INSTANCE;
    }

    // Forces the shared CheckableInner instance to be created at startup even if lazy
    // initialization is on.
    @Bean
    @Lazy(false)
    Checkable.CheckableInner checkableInner() {
        return Checkable.CheckableInner.INSTANCE;
    }


    // The spring.datasource.* binding is applied to whichever object this method returns, after
    // the method runs. The type must equal the Druid class name exactly, so
    // "com.alibaba.druid.pool.DruidDataSource" takes the Druid branch, while a null type or
    // HikariDataSource falls through to the plain builder.
    @Bean(name = "dataSource")
    @Primary
    @ConfigurationProperties(prefix = "spring.datasource")
    @DependsOn(value = "signatureEntityListener")
    DataSource dataSource() {

        if (dataSourceProperties.getType() != null
                && dataSourceProperties.getType().getName().equals("com.alibaba.druid.pool.DruidDataSource")) {
            if (dataSourceProperties != null && DruidDataSource.class.isAssignableFrom(dataSourceProperties.getType())) {
                // Starts as an unconfigured Druid pool; initDruidDatasource and the prefix binding
                // fill it in.
                DruidDataSource dataSource = DruidDataSourceBuilder.create().build();
                initDruidDatasource(dataSource);
                return dataSource;
            } else {
                return DataSourceBuilder.create().build();
            }
        } else {
            // With no type set, Spring's DataSourceBuilder detects a pool implementation from the
            // classpath; its connection settings arrive through the property binding.
            return DataSourceBuilder.create().build();
        }
    }

    /**
     * 初始化 Druid 数据源属性
     */
    private void initDruidDatasource(final DruidDataSource dataSource) {
        // try using flyway exception sorter
        if (dataSourceProperties.getUrl().startsWith("jdbc:mysql://")) {
            dataSource.setExceptionSorter(new MySqlFlywayExceptionSorter());
        }
        // Binds the whole spring.datasource.druid subtree from every property source. When nothing
        // is there, the result is null and the Druid pool keeps its own defaults.
        Binder binder = new Binder(ConfigurationPropertySources.from(environment.getPropertySources()));
        DruidDataSourceProperties.DruidProperties properties = binder.bind("spring.datasource.druid", DruidDataSourceProperties.DruidProperties.class).orElse(null);
        if (properties != null) {
            try {
                // Each setting is copied only when it is present, that is non-null or non-blank,
                // so an unset key never overwrites a Druid default with null.
                if (StringUtils.isNotBlank(properties.getFilters())) {
                    dataSource.addFilters(properties.getFilters());
                }
                if (properties.getMaxActive() != null) {
                    dataSource.setMaxActive(properties.getMaxActive());
                }
                if (properties.getInitialSize() != null) {
                    dataSource.setInitialSize(properties.getInitialSize());
                }
                if (properties.getMinIdle() != null) {
                    dataSource.setMinIdle(properties.getMinIdle());
                }
                if (StringUtils.isNotBlank(properties.getValidationQuery())) {
                    dataSource.setValidationQuery(properties.getValidationQuery());
                }
                if (properties.getAsyncInit() != null) {
                    dataSource.setAsyncInit(properties.getAsyncInit());
                }

                if (properties.getTestOnBorrow() != null) {
                    dataSource.setTestOnBorrow(properties.getTestOnBorrow());
                }

                if (properties.getTestOnReturn() != null) {
                    dataSource.setTestOnReturn(properties.getTestOnReturn());
                }

                if (properties.getTestWhileIdle() != null) {
                    dataSource.setTestWhileIdle(properties.getTestWhileIdle());
                }

            } catch (Exception e) {
                // A failure in any setter, for example addFilters rejecting a filter name, skips
                // every setting after it. The pool is still returned with only the earlier
                // settings applied.
                log.error("{}", e);
            }
        }

    }

    // Searches all EntityManager beans and wraps the first whose factory is the same instance as
    // the injected primary factory. With a primary and a secondary factory, the secondary's
    // manager fails the identity check and is skipped. If nothing matches, startup fails with
    // IllegalArgumentException.
    @Bean
    @Primary
    JpqlQuerySupport jpqlQuerySupport(@Autowired JpqlParser jpqlParser, @Autowired EntityManagerFactory entityManagerFactory) {
        List<EntityManager> entityManagers = applicationContext.getBeansOfType(EntityManager.class).entrySet().stream().map(t -> t.getValue()).collect(Collectors.toList());
        for (EntityManager entityManager : entityManagers) {
            if (entityManager.getEntityManagerFactory() == entityManagerFactory) {
                return new JpqlQuerySupport(entityManager, jpqlParser);
            }
        }
        throw new IllegalArgumentException("no primary entity manager found");
    }

    // Starts from the spring.jpa.properties map and only adds the naming strategies and ddl-auto
    // when their keys are absent. With ddl-auto=update and
    // spring.jpa.properties.hibernate.hbm2ddl.auto=validate, the factory gets validate.
    @Bean(value = "entityManagerFactory")
    @Qualifier("entityManagerFactory")
    @Primary
    public LocalContainerEntityManagerFactoryBean localContainerEntityManagerFactoryBean(@Autowired JpaProperties jpaProperties,
                                                                                         @Autowired HibernateProperties hibernate,
                                                                                         @Autowired EntityManagerFactoryBuilder builder,
                                                                                         @Autowired DataSource dataSource,
                                                                                         @Autowired(required = false) MultiTenantConnectionProvider multiTenantConnectionProvider) {
        Map<String, String> hibernateProperties = jpaProperties.getProperties();
        if (hibernate.getNaming().getImplicitStrategy() != null) {
            hibernateProperties.putIfAbsent("hibernate.implicit_naming_strategy", hibernate.getNaming().getImplicitStrategy());
        }
        if (hibernate.getNaming().getPhysicalStrategy() != null) {
            hibernateProperties.putIfAbsent("hibernate.physical_naming_strategy", hibernate.getNaming().getPhysicalStrategy());
        }
        if (hibernate.getDdlAuto() != null) {
            hibernateProperties.putIfAbsent("hibernate.hbm2ddl.auto", hibernate.getDdlAuto());
        }
        // Entities come from getPackagesToScan, and JTA mode is on only when a
        // JtaTransactionManager bean can be resolved.
        return builder.dataSource(dataSource).properties(hibernateProperties).packages(getPackagesToScan()).jta(isJta()).build();
    }

    // Registered only when no bean named transactionManager is already defined; it manages
    // transactions for the primary entity manager factory.
    @Bean(name = "transactionManager")
    @Primary
    @ConditionalOnMissingBean(name = "transactionManager")
    public PlatformTransactionManager transactionManager(@Autowired EntityManagerFactory entityManagerFactory) {
        log.info("user default jpa transaction manager");
        return new JpaTransactionManager(entityManagerFactory);
    }

    // Wraps every PlatformTransactionManager bean in injection order. ChainedTransactionManager
    // begins transactions in that order and commits them in reverse, so a failure partway through
    // a commit can leave earlier managers committed.
    @Bean("chainedTransactionManager")
    @ConditionalOnMissingBean(name = "chainedTransactionManager")
    public ChainedTransactionManager chainedTransactionManager(@Autowired List<PlatformTransactionManager> transactionManagerList) {
        return new ChainedTransactionManager(transactionManagerList.toArray(new PlatformTransactionManager[0]));
    }


    // getBean throws when no single JtaTransactionManager bean can be resolved, and that exception
    // becomes false. When getBean returns, the null check is therefore always true.
    private boolean isJta() {
        try {
            return applicationContext.getBean(JtaTransactionManager.class) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // Uses the packages registered by @EntityScan. The bare @EntityScan on this class registers
    // this class's package, so the list is normally not empty. Only an empty list falls back to
    // the auto-configuration packages.
    protected String[] getPackagesToScan() {
        List<String> packages = EntityScanPackages.get(applicationContext).getPackageNames();
        if (packages.isEmpty() && AutoConfigurationPackages.has(applicationContext)) {
            packages = AutoConfigurationPackages.get(applicationContext);
        }
        return packages.toArray(new String[packages.size()]);
    }

    // Picks the first EntityManager whose factory is the primary one. When none matches, get(0)
    // throws IndexOutOfBoundsException, unlike jpqlQuerySupport's IllegalArgumentException.
    @Bean
    @Primary
    @ConditionalOnMissingBean
    @Deprecated
    JPAQueryFactory jpaQueryFactory(@Autowired List<EntityManager> entityManagerList, @Autowired @Qualifier("entityManagerFactory")
            EntityManagerFactory localContainerEntityManagerFactoryBean) {
        return new JPAQueryFactory(entityManagerList.stream().filter(t -> t.getEntityManagerFactory() == localContainerEntityManagerFactoryBean)
                .collect(Collectors.toList()).get(0));
    }

}
