/*
 * Starts all listener containers of the registry directly on the calling thread. The call returns
 * only after registry.start() completes, and any exception it throws reaches the caller.
 */
package com.dallalix.kidp.base.kafka.policy;

import com.dallalix.kidp.base.kafka.StartupPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;

public class DelayedStartupPolicy implements StartupPolicy {

    private final static Logger log = LoggerFactory.getLogger(DelayedStartupPolicy.class);

    @Override
    public void start(KafkaListenerEndpointRegistry registry) {
        log.info("kafka listeners using delay policy, the listeners will start up in sync mode");
        registry.start();
    }


}
