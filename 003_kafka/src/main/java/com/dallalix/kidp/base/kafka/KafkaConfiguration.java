/*
 * Defines the primary Kafka client beans from Spring Boot's spring.kafka settings and imports
 * SecondaryKafkaBeanConfiguration for the extra servers. The consumer factory feeds the listener
 * container factory. The producer factory and a logging producer listener feed the template. Each
 * of these five beans is marked primary and is created only when spring.kafka.default is true or
 * absent and no bean of that type exists yet. It also registers the listener aspect and an admin
 * client built from the producer settings.
 */
package com.dallalix.kidp.base.kafka;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.LoggingProducerListener;
import org.springframework.kafka.support.ProducerListener;

@Configuration
@EnableKafka
@EnableConfigurationProperties({KafkaServersProperties.class, KafkaProperties.class})
@Import(SecondaryKafkaBeanConfiguration.class)
public class KafkaConfiguration {

    // Bound from the spring.kafka prefix; every primary factory and the admin client build their
    // client settings from it.
    @Autowired
    private KafkaProperties kafkaProperties;
    
    /**
     * 默认->Primary
     */
    @Bean
    @Primary
    @ConditionalOnProperty(prefix = "spring.kafka", value = "default",havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean
    public ConcurrentKafkaListenerContainerFactory<?, ?> kafkaListenerContainerFactory(
            org.springframework.boot.autoconfigure.kafka.ConcurrentKafkaListenerContainerFactoryConfigurer configurer) {
        ConcurrentKafkaListenerContainerFactory<Object, Object> factory = new ConcurrentKafkaListenerContainerFactory<>();
        // Calling kafkaConsumerFactory() inside this @Configuration class goes through the
        // container, so the factory gets the same primary consumer factory bean rather than a
        // fresh one; the raw cast drops the wildcard generics so Boot's configurer accepts it.
        configurer.configure(factory, (ConsumerFactory) kafkaConsumerFactory());
        return factory;
    }

    @Bean
    @Primary
    @ConditionalOnProperty(prefix = "spring.kafka", value = "default",havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean
    public KafkaTemplate<?, ?> kafkaTemplate() {
        KafkaTemplate<Object, Object> kafkaTemplate = new KafkaTemplate(kafkaProducerFactory());
        kafkaTemplate.setProducerListener(kafkaProducerListener());
        // The default topic comes from spring.kafka.template.default-topic and is null when that
        // is unset.
        kafkaTemplate.setDefaultTopic(kafkaProperties.getTemplate().getDefaultTopic());
        return kafkaTemplate;
    }
    
    @Bean
    @Primary
    @ConditionalOnProperty(prefix = "spring.kafka", value = "default",havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean
    public ProducerListener<Object,Object> kafkaProducerListener(){
        return new LoggingProducerListener<>();
    }
    
    @Bean
    @Primary
    @ConditionalOnProperty(prefix = "spring.kafka", value = "default",havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean
    public ConsumerFactory<?, ?> kafkaConsumerFactory() {
        // Unlike the secondary servers, these consumer settings are used without the shared
        // max-poll, fetch-size and session-timeout overrides.
        return new DefaultKafkaConsumerFactory<>(kafkaProperties.buildConsumerProperties());
    }

    @Bean
    @Primary
    @ConditionalOnProperty(prefix = "spring.kafka", value = "default",havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean
    public ProducerFactory<?, ?> kafkaProducerFactory() {
        return new DefaultKafkaProducerFactory<>(kafkaProperties.buildProducerProperties());
    }

    @Bean
    @ConditionalOnMissingBean
    KafkaListenerAspect kafkaListenerAspect(){
        return new KafkaListenerAspect();
    }
    
    // Has no conditions, so it exists even when spring.kafka.default is false; it is given a copy
    // of the primary producer settings, including their bootstrap servers.
    @Bean
    KafkaAdminClient kafkaAdminClient() {
        Properties properties = new Properties();
        properties.putAll(kafkaProperties.buildProducerProperties());
        return KafkaAdminClient.create(properties);
    }

}
