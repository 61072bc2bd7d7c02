/*
 * Registers a full set of Kafka beans for each server named under spring.kafka.secondary.servers
 * while the bean factory is post-processed, before ordinary beans are created. For every entry it
 * fills gaps from the primary spring.kafka settings. It then builds a producer factory, an
 * optional transaction manager, a consumer factory, a listener container factory and a template,
 * and registers each as a singleton whose name starts with the entry's key. It also declares the
 * startup-policy listener, the StartupPolicy bean matching startup-policy, and the consumer
 * actuator endpoint.
 */
package com.dallalix.kidp.base.kafka;

import com.dallalix.kidp.base.kafka.actuator.KafkaConsumerEndpoint;
import com.dallalix.kidp.base.kafka.policy.AsyncStartupPolicy;
import com.dallalix.kidp.base.kafka.policy.DelayedStartupPolicy;
import com.dallalix.kidp.base.kafka.policy.NoneStartupPolicy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.DefaultAfterRollbackProcessor;
import org.springframework.kafka.support.LoggingProducerListener;
import org.springframework.kafka.transaction.KafkaTransactionManager;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.util.StringUtils;

@Configuration
@EnableKafka
@EnableConfigurationProperties({KafkaServersProperties.class,KafkaProperties.class})
@ConditionalOnMissingBean(SecondaryKafkaBeanConfiguration.class)
@EnableAsync
public class SecondaryKafkaBeanConfiguration  implements BeanFactoryPostProcessor, EnvironmentAware {

    // Set through setEnvironment before postProcessBeanFactory runs; both binders read its
    // property sources.
    private ConfigurableEnvironment environment;
    
    @Override
    public void postProcessBeanFactory(
            ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        //从spring.kafka.secondary前缀读取配置
        KafkaServersProperties kafkaServersProperties = resolveSettings();
        //取出默认/default的设置（主要用于补充bootstrap等非业务参数）
        KafkaProperties primarySetting = resolvePrimarySetting();

        // An empty servers map registers nothing.
        if(kafkaServersProperties!=null){
            for(Entry<String, KafkaProperties> kafkaPropertiesEntry:kafkaServersProperties.getServers().entrySet()){
                KafkaProperties kafkaProperties = kafkaPropertiesEntry.getValue();
                // localhost:9092 is Spring Boot's default bootstrap list, so an entry that sets no
                // servers inherits the primary ones; e.g. primary broker1:9092 plus an entry
                // without bootstrap-servers ends up on broker1:9092.
                if(kafkaProperties.getBootstrapServers().size()==1 && 
                        kafkaProperties.getBootstrapServers().get(0).equals("localhost:9092")){
                    kafkaProperties.setBootstrapServers(primarySetting.getBootstrapServers());
                }
                // An empty group id is taken from spring.kafka.consumer.group-id, which may itself
                // be null.
                if(kafkaProperties.getConsumer()!=null&&primarySetting.getConsumer()!=null
                        &&StringUtils.isEmpty(kafkaProperties.getConsumer().getGroupId())){
                    kafkaProperties.getConsumer().setGroupId(primarySetting.getConsumer().getGroupId());
                }
                
                ConcurrentKafkaListenerContainerFactoryConfigurer configurer = new ConcurrentKafkaListenerContainerFactoryConfigurer();
                configurer.setKafkaProperties(kafkaProperties);

                ConcurrentKafkaListenerContainerFactory<Object,Object> factory = new ConcurrentKafkaListenerContainerFactory<>();
                // Under any non-DEFAULT policy the containers stay stopped until
                // KafkaStartupPolicyListener hands the registry to the policy bean.
                if(kafkaServersProperties.getStartupPolicy()!=StartupPolicyEnum.DEFAULT){
                    factory.setAutoStartup(false);
                }

                DefaultKafkaProducerFactory producerFactory  = new DefaultKafkaProducerFactory<>(kafkaProperties.buildProducerProperties());
                // Rebuilt for each entry from the shared list and the comma-separated string; a
                // key listed in either turns on transactions.
                Set<String> transactionListeners=new HashSet<>(kafkaServersProperties.getTransactionListeners());
                String transactionListener = kafkaServersProperties.getTransactionListener();
                if(StringUtils.hasText(transactionListener)){
                    String[] split = transactionListener.split(",");
                    transactionListeners.addAll(Arrays.asList(split));
                }
                if(transactionListeners.contains(kafkaPropertiesEntry.getKey())){
                    // The key doubles as the transactional id prefix, which makes this producer
                    // factory transactional; e.g. key orders registers
                    // ordersKafkaTransactionManager, and the container runs deliveries inside its
                    // transactions.
                    producerFactory.setTransactionIdPrefix(kafkaPropertiesEntry.getKey());
                    KafkaTransactionManager transactionManager = new KafkaTransactionManager(producerFactory);
                    configurableListableBeanFactory.registerSingleton(kafkaPropertiesEntry.getKey().concat(transactionManager.getClass().getSimpleName()), transactionManager);
                    factory.getContainerProperties().setTransactionManager(transactionManager);
                }
                Map<String, Object> props = kafkaProperties.buildConsumerProperties();
                // Put after buildConsumerProperties, so these three shared values replace any
                // per-server max.poll.interval.ms, max.partition.fetch.bytes or
                // session.timeout.ms.
                props.put("max.poll.interval.ms", kafkaServersProperties.getMaxPollIntervalMs());
                props.put("max.partition.fetch.bytes", kafkaServersProperties.getMaxPartitionFetchBytes());
                props.put("session.timeout.ms", kafkaServersProperties.getSessionTimeoutMs());
                DefaultKafkaConsumerFactory consumerFactory = new DefaultKafkaConsumerFactory<>(props);
                // The configurer got this entry's properties through setKafkaProperties above;
                // settings applied to the factory after this call override what configure set.
                configurer.configure(factory, consumerFactory);
                // After a transactional delivery fails and rolls back, this processor seeks back
                // so the unprocessed records are redelivered.
                factory.setAfterRollbackProcessor(new DefaultAfterRollbackProcessor());
                
                LoggingProducerListener loggingProducerListener = new LoggingProducerListener<>();
                KafkaTemplate kafkaTemplate = new KafkaTemplate<>(producerFactory);
                kafkaTemplate.setProducerListener(loggingProducerListener);
                kafkaTemplate.setDefaultTopic(kafkaProperties.getTemplate().getDefaultTopic());


                // Each listener setting is applied only when present, so unset ones keep the
                // container defaults; ack-time and poll-timeout Durations become milliseconds,
                // e.g. 5s becomes 5000.
                ContainerProperties containerProperties = factory.getContainerProperties();
                if(kafkaProperties.getListener().getAckMode()!=null){
                    containerProperties.setAckMode(kafkaProperties.getListener().getAckMode());
                }
                if(kafkaProperties.getListener().getAckCount()!=null){
                    containerProperties.setAckCount(kafkaProperties.getListener().getAckCount());
                }
                if(kafkaProperties.getListener().getAckTime()!=null){
                    containerProperties.setAckTime(kafkaProperties.getListener().getAckTime().toMillis());
                }
                if(kafkaProperties.getListener().getPollTimeout()!=null){
                    containerProperties.setPollTimeout(kafkaProperties.getListener().getPollTimeout().toMillis());
                }
                if(kafkaProperties.getListener().getConcurrency()!=null){
                    factory.setConcurrency(kafkaProperties.getListener().getConcurrency());
                }

                Set<String> batchListeners = new HashSet<>(kafkaServersProperties.getBatchListeners());
                String batchListener = kafkaServersProperties.getBatchListener();
                if(StringUtils.hasText(batchListener)){
                    String[] split = batchListener.split(",");
                    batchListeners.addAll(Arrays.asList(split));
                }
                // Listeners on a batch factory receive lists of records rather than single
                // records.
                if(batchListeners.contains(kafkaPropertiesEntry.getKey())){
                    factory.setBatchListener(true);
                }
                
                // Names are the key plus the object's simple class name, e.g. key orders gives
                // ordersConcurrentKafkaListenerContainerFactory,
                // ordersDefaultKafkaProducerFactory, ordersDefaultKafkaConsumerFactory,
                // ordersLoggingProducerListener and ordersKafkaTemplate. registerSingleton adds
                // the finished objects without running initialization callbacks, and a name that
                // is already taken makes it throw.
                configurableListableBeanFactory.registerSingleton(kafkaPropertiesEntry.getKey().concat(configurer.getClass().getSimpleName()), configurer);
                configurableListableBeanFactory.registerSingleton(kafkaPropertiesEntry.getKey().concat(factory.getClass().getSimpleName()), factory);
                configurableListableBeanFactory.registerSingleton(kafkaPropertiesEntry.getKey().concat(producerFactory.getClass().getSimpleName()), producerFactory);
                configurableListableBeanFactory.registerSingleton(kafkaPropertiesEntry.getKey().concat(consumerFactory.getClass().getSimpleName()), consumerFactory);
                configurableListableBeanFactory.registerSingleton(kafkaPropertiesEntry.getKey().concat(loggingProducerListener.getClass().getSimpleName()), loggingProducerListener);
                configurableListableBeanFactory.registerSingleton(kafkaPropertiesEntry.getKey().concat(kafkaTemplate.getClass().getSimpleName()), kafkaTemplate);
            }
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        // The cast is needed because only ConfigurableEnvironment exposes the property sources the
        // binders read.
        this.environment = (ConfigurableEnvironment) environment;
    }

    // With nothing under the prefix the defaults apply: no secondary servers.
    private KafkaServersProperties resolveSettings(){
        // Binding by hand is needed because a BeanFactoryPostProcessor runs before
        // @ConfigurationProperties beans exist.
        Binder binder = new Binder(ConfigurationPropertySources.from(environment.getPropertySources()));
        return binder.bind("spring.kafka.secondary", KafkaServersProperties.class).orElseGet(KafkaServersProperties::new);
    }

    // Used only for bootstrap servers and the consumer group id; with no spring.kafka property,
    // Spring Boot's defaults.
    private KafkaProperties resolvePrimarySetting(){
        Binder binder = new Binder(ConfigurationPropertySources.from(environment.getPropertySources()));
        return binder.bind("spring.kafka", KafkaProperties.class).orElseGet(KafkaProperties::new);
    }
    
    @Bean
    @Lazy(false)
    KafkaStartupPolicyListener kafkaStartupPolicyListener(){
        return new KafkaStartupPolicyListener();
    }
    
    @Bean
    @ConditionalOnProperty(prefix = "spring.kafka.secondary", value = "startup-policy",havingValue = "async")
    AsyncStartupPolicy asyncStartupPolicy(){
        return new AsyncStartupPolicy();
    }
    @Bean
    @ConditionalOnProperty(prefix = "spring.kafka.secondary", value = "startup-policy",havingValue = "delay")
    DelayedStartupPolicy delayedStartupPolicy(){
        return new DelayedStartupPolicy();
    }
    
    @Bean
    @ConditionalOnProperty(prefix = "spring.kafka.secondary", value = "startup-policy",havingValue = "none")
    NoneStartupPolicy noneStartupPolicy(){
        return new NoneStartupPolicy();
    }

    @Bean
    @ConditionalOnMissingBean
    KafkaConsumerEndpoint kafkaConsumerEndpoint(){
        return new KafkaConsumerEndpoint();
    }


}
