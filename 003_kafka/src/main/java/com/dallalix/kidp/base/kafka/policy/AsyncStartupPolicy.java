/*
 * Starts all listener containers of the registry from a method marked @Async. When Spring async
 * support is enabled, the start runs on an executor thread and does not block the caller.
 */
package com.dallalix.kidp.base.kafka.policy;

import com.dallalix.kidp.base.kafka.StartupPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.scheduling.annotation.Async;

public class AsyncStartupPolicy implements StartupPolicy {

    private final static Logger log = LoggerFactory.getLogger(AsyncStartupPolicy.class);

    @Async
    @Override
    public void start(KafkaListenerEndpointRegistry registry) {
        log.info("kafka listeners using async policy, the listeners will start up in async mode");
        registry.start();
    }

}
