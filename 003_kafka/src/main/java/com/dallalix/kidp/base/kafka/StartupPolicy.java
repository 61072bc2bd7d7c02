/*
 * Strategy for starting listener containers held by the endpoint registry.
 */
package com.dallalix.kidp.base.kafka;

import org.springframework.kafka.config.KafkaListenerEndpointRegistry;

public interface StartupPolicy {
    
    void start(KafkaListenerEndpointRegistry registry);
    
}
