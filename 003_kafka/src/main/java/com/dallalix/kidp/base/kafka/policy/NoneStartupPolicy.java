/*
 * Only logs a message and leaves the registry untouched. This policy starts no listener
 * containers, so starting them is left to other code.
 */
package com.dallalix.kidp.base.kafka.policy;

import com.dallalix.kidp.base.kafka.StartupPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;

public class NoneStartupPolicy implements StartupPolicy {


    private final static Logger log = LoggerFactory.getLogger(NoneStartupPolicy.class);

    @Override
    public void start(KafkaListenerEndpointRegistry registry) {
        log.info("kafka listeners using none policy, you need to start up manually");
    }

}
