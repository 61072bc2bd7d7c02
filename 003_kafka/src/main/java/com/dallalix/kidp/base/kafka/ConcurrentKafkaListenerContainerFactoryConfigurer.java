/*
 * Copies one KafkaProperties' listener settings onto a ConcurrentKafkaListenerContainerFactory and
 * its ContainerProperties. Call setKafkaProperties before configure, or configure fails on the
 * null field. Each setting is copied only when its value is non-null, so unset properties keep the
 * factory's own defaults.
 */
package com.dallalix.kidp.base.kafka;

import java.time.Duration;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.ContainerProperties;

/**
 * Applies one server's spring.kafka.listener settings to a listener container factory, as Spring
 * Boot's configurer of this name does for the primary server; Boot keeps its setter of the
 * properties package-private, so secondary servers use this one.
 */
public class ConcurrentKafkaListenerContainerFactoryConfigurer {

    /**
     * Holds one server's properties; null until setKafkaProperties is called.
     */
    private KafkaProperties kafkaProperties;

    public void setKafkaProperties(KafkaProperties kafkaProperties) {
        this.kafkaProperties = kafkaProperties;
    }

    public void configure(ConcurrentKafkaListenerContainerFactory<Object, Object> factory,
                          ConsumerFactory<Object, Object> consumerFactory) {
        // The consumer factory is set first, so it is in place even if a later mapping throws.
        factory.setConsumerFactory(consumerFactory);
        KafkaProperties.Listener listener = kafkaProperties.getListener();
        PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
        map.from(listener::getConcurrency).to(factory::setConcurrency);
        // The enum becomes a flag: BATCH gives true and any other type gives false.
        map.from(listener::getType).as(type -> type == KafkaProperties.Listener.Type.BATCH).to(factory::setBatchListener);
        ContainerProperties container = factory.getContainerProperties();
        map.from(listener::getAckMode).to(container::setAckMode);
        map.from(listener::getClientId).to(container::setClientId);
        map.from(listener::getAckCount).to(container::setAckCount);
        // Durations are set as milliseconds, e.g. an ack time of 5s becomes 5000.
        map.from(listener::getAckTime).as(Duration::toMillis).to(container::setAckTime);
        map.from(listener::getPollTimeout).as(Duration::toMillis).to(container::setPollTimeout);
        map.from(listener::getNoPollThreshold).to(container::setNoPollThreshold);
        map.from(listener::getIdleEventInterval).as(Duration::toMillis).to(container::setIdleEventInterval);
        // The monitor interval is set in whole seconds and cut to an int, e.g. 30s gives 30 and
        // 1500ms gives 1.
        map.from(listener::getMonitorInterval).as(Duration::getSeconds).as(Number::intValue).to(container::setMonitorInterval);
        map.from(listener::getLogContainerConfig).to(container::setLogContainerConfig);
        map.from(listener::isMissingTopicsFatal).to(container::setMissingTopicsFatal);
    }
}
