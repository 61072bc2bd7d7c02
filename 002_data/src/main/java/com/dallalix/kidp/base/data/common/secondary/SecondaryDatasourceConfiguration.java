/*
 * Registers, for each entry in the servers map bound under spring.datasource.secondary, a Druid
 * connection pool, a JPA entity manager factory and a JPA transaction manager as bean definitions,
 * before any bean is created. postProcessBeanDefinitionRegistry works in three steps. It first
 * scans the definitions already registered for configuration classes carrying EntityScanSecondary,
 * to collect entity packages per server key. It then binds the secondary settings from the
 * environment. Finally it builds the three definitions for each server and wires them by name: key
 * + "DataSource" is referenced by key + "EntityManagerFactory", which is the constructor argument
 * of key + "TransactionManager". resolveSettings reads from the environment that setEnvironment
 * stored, which Spring injects into aware beans before it invokes the registry callback.
 */
package com.dallalix.kidp.base.data.common.secondary;

import com.alibaba.druid.pool.DruidDataSource;
import com.dallalix.kidp.base.data.common.druid.MySqlFlywayExceptionSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.ListUtils;
import org.hibernate.dialect.MySQL5Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * 二级数据源的配置开关,需要在yml或者properties中设置spring.datasource.secondary.enabled设置为true,二级数据源才会启用.<br>
 * <p>
 * 二级数据源的设置与主数据源类似,datasource对应属性配置添加datasource,jpa对应属性添加jpa
 */
@ConditionalOnProperty(prefix = "spring.datasource.secondary", havingValue = "true", value = {"enabled"})
@Configuration
public class SecondaryDatasourceConfiguration implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(SecondaryDatasourceConfiguration.class);

    // Held as ConfigurableEnvironment because resolveSettings needs its property sources. The cast
    // in setEnvironment throws ClassCastException if the environment passed in is not
    // configurable.
    private ConfigurableEnvironment environment;


    @Override
    public void setEnvironment(Environment environment) {
        this.environment = (ConfigurableEnvironment) environment;
    }

    // Binds every property under spring.datasource.secondary into SecondaryDataSourceProperties,
    // using Spring Boot's Binder over all property sources of the environment. BindResult.get()
    // throws NoSuchElementException, rather than returning null, when nothing binds under the
    // prefix.
    private SecondaryDataSourceProperties resolveSettings() {

        Binder binder = new Binder(ConfigurationPropertySources.from(this.environment.getPropertySources()));
        return binder.bind("spring.datasource.secondary", SecondaryDataSourceProperties.class).get();

    }


    // Left empty because all definitions are added in postProcessBeanDefinitionRegistry, which
    // Spring calls before this method.
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {

        // Collected first, from the definitions already registered, so that the packages named
        // through EntityScanSecondary are ready when each server's entity manager factory is built
        // below.
        Map<String, List<String>> cache = getEntityPackages(registry);

        SecondaryDataSourceProperties secondaryDataSourceProperties = resolveSettings();
        if (secondaryDataSourceProperties != null) {
            // Each map key becomes the bean-name prefix and the persistence unit name. For
            // example, key "report" yields reportDataSource, reportEntityManagerFactory and
            // reportTransactionManager.
            for (Map.Entry<String, JpaDatasourceProperties> server : secondaryDataSourceProperties.getServers().entrySet()) {
                String key = server.getKey();
                DruidDataSourceProperties dataSource = server.getValue().getDatasource();


                // Connection settings are always set, even when null. The Druid tuning values
                // below are added only when configured, so DruidDataSource keeps its own defaults
                // for any left out.
                BeanDefinitionBuilder dataSourceDefinition = BeanDefinitionBuilder.genericBeanDefinition(DruidDataSource.class)
                        .addPropertyValue("url", dataSource.getUrl())
                        .addPropertyValue("username", dataSource.getUsername())
                        .addPropertyValue("password", dataSource.getPassword())
                        .addPropertyValue("driverClassName", dataSource.getDriverClassName())
                        .addPropertyValue("connectProperties", dataSource.getConnectProperties())
                        .addPropertyValue("validationQuery", dataSource.getDruid().getValidationQuery());

                if (dataSource.getDruid().getAsyncInit() != null) {
                    dataSourceDefinition.addPropertyValue("asyncInit", dataSource.getDruid().getAsyncInit());
                }
                if (dataSource.getDruid().getTestOnBorrow() != null) {
                    dataSourceDefinition.addPropertyValue("testOnBorrow", dataSource.getDruid().getTestOnBorrow());
                }
                if (dataSource.getDruid().getTestOnReturn() != null) {
                    dataSourceDefinition.addPropertyValue("testOnReturn", dataSource.getDruid().getTestOnReturn());
                }
                if (dataSource.getDruid().getTestWhileIdle() != null) {
                    dataSourceDefinition.addPropertyValue("testWhileIdle", dataSource.getDruid().getTestWhileIdle());
                }
                if (dataSource.getDruid().getInitialSize() != null) {
                    dataSourceDefinition.addPropertyValue("initialSize", dataSource.getDruid().getInitialSize());
                }
                if (dataSource.getDruid().getMaxActive() != null) {
                    dataSourceDefinition.addPropertyValue("maxActive", dataSource.getDruid().getMaxActive());
                }
                if (dataSource.getDruid().getMinIdle() != null) {
                    dataSourceDefinition.addPropertyValue("minIdle", dataSource.getDruid().getMinIdle());
                }
                if (dataSource.getDruid().getFilters() != null) {
                    dataSourceDefinition.addPropertyValue("filters", dataSource.getDruid().getFilters());
                }
                // Only URLs with the MySQL JDBC prefix get MySqlFlywayExceptionSorter, which Druid
                // consults to decide whether a SQLException means the connection must be dropped.
                // getUrl() must be non-null here, or startsWith throws NullPointerException.
                if (dataSource.getUrl().startsWith("jdbc:mysql://")) {
                    dataSourceDefinition.addPropertyValue("exceptionSorter", new MySqlFlywayExceptionSorter());
                }

                // A definition, not an instance, is registered, so the pool is created, and
                // settings such as initialSize take effect, only when Spring instantiates the
                // bean.
                registry.registerBeanDefinition(key.concat("DataSource"), dataSourceDefinition.getBeanDefinition());

                // Explicit jpa.properties entries are copied first, so the putIfAbsent calls below
                // only fill gaps. For example, a hibernate.hbm2ddl.auto given in jpa.properties
                // wins over hibernate.ddl-auto.
                Properties properties = new Properties();
                properties.putAll(server.getValue().getJpa().getProperties());
                if (server.getValue().getJpa().getHibernate().getNaming().getImplicitStrategy() != null) {
                    properties.putIfAbsent("hibernate.implicit_naming_strategy", server.getValue().getJpa().getHibernate().getNaming().getImplicitStrategy());
                }
                if (server.getValue().getJpa().getHibernate().getNaming().getPhysicalStrategy() != null) {
                    properties.putIfAbsent("hibernate.physical_naming_strategy", server.getValue().getJpa().getHibernate().getNaming().getPhysicalStrategy());
                }
                if (server.getValue().getJpa().getHibernate().getDdlAuto() != null) {
                    properties.putIfAbsent("hibernate.hbm2ddl.auto", server.getValue().getJpa().getHibernate().getDdlAuto());
                }
                properties.putIfAbsent("hibernate.id.new_generator_mappings", "false");

                // MySQL5Dialect is the fallback for every server whose jpa properties name no
                // dialect, whatever database its URL points to.
                properties.putIfAbsent("hibernate.dialect", MySQL5Dialect.class.getName());


                // These are the packages found through EntityScanSecondary for this key. The list
                // is empty when no configuration class names the key, which leaves only the
                // server's own scan list.
                List<String> packages = cache.getOrDefault(key, new ArrayList<>());

                // ListUtils.union appends the configured scan list to the annotation-derived
                // packages and keeps duplicates, e.g. [a.b] and [a.b, c.d] give [a.b, a.b, c.d].
                // The dataSource property is a reference by name to the pool registered above.
                BeanDefinitionBuilder localContainerEntityManagerFactoryBeanDefinition =
                        BeanDefinitionBuilder.genericBeanDefinition(LocalContainerEntityManagerFactoryBean.class)
                                .addPropertyValue("persistenceUnitName", key)
                                .addPropertyValue("packagesToScan", ListUtils.union(packages, server.getValue().getScan()))
                                .addPropertyValue("jpaVendorAdapter", new HibernateJpaVendorAdapter())
                                .addPropertyReference("dataSource", key.concat("DataSource"))
                                .addPropertyValue("jpaProperties", properties);

                registry.registerBeanDefinition(key.concat("EntityManagerFactory"), localContainerEntityManagerFactoryBeanDefinition.getBeanDefinition());

                // The transaction manager receives its entity manager factory as a constructor
                // argument, referenced by bean name, so both must share the same key prefix.
                BeanDefinition definition = BeanDefinitionBuilder.genericBeanDefinition(JpaTransactionManager.class)
                        .addConstructorArgReference(key.concat("EntityManagerFactory"))
                        .getBeanDefinition();
                registry.registerBeanDefinition(key.concat("TransactionManager"), definition);
            }

        }
    }

    // Loads the class of every registered definition that has a class name. For classes found with
    // @Configuration through AnnotationUtils, which also finds meta-annotations, that also carry
    // EntityScanSecondary, it records the class's own package under the annotation's value. The
    // result maps a server key to a package list without duplicates. For example, two
    // configuration classes in com.x, both tagged "report", give {report=[com.x]}.
    private Map<String, List<String>> getEntityPackages(BeanDefinitionRegistry registry) {
        Map<String, List<String>> cache = new HashMap<>(16);

        for (String beanName : registry.getBeanDefinitionNames()) {
            BeanDefinition beanDefinition = registry.getBeanDefinition(beanName);
            String beanClassName = beanDefinition.getBeanClassName();
            if (beanClassName != null) {
                try {
                    // Class.forName uses the loader of this configuration class. A class that
                    // cannot be loaded is logged and skipped rather than stopping registration.
                    Class<?> beanClass = Class.forName(beanClassName);
                    if (AnnotationUtils.findAnnotation(beanClass, Configuration.class) != null) {
                        EntityScanSecondary entityScanSecondary =
                                AnnotationUtils.findAnnotation(beanClass,
                                        EntityScanSecondary.class);
                        if (entityScanSecondary != null) {
                            List<String> packages = cache.getOrDefault(entityScanSecondary.value(), new ArrayList<>());
                            if (!packages.contains(beanClass.getPackage().getName())) {
                                packages.add(beanClass.getPackage().getName());
                            }
                            // The put is needed because getOrDefault does not store the new list
                            // it returns for an unknown key.
                            cache.put(entityScanSecondary.value(), packages);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    log.error("error to find class {}", beanClassName);
                }
            }

        }
        return cache;
    }
}
