/*
 * Hands the listener endpoint registry to the configured StartupPolicy once the application is
 * ready, so containers built with autoStartup false can be started by that policy.
 */
package com.dallalix.kidp.base.kafka;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;

public class KafkaStartupPolicyListener {

    private static final Logger log = LoggerFactory.getLogger(KafkaStartupPolicyListener.class);

    @Autowired
    private KafkaListenerEndpointRegistry registry;

    @Autowired
    KafkaServersProperties serversProperties;

    /**
     * Optional because a policy bean exists only for the async, delay and none values.
     */
    @Autowired(required =false)
    private StartupPolicy startupPolicy;

    @EventListener
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // Under DEFAULT, or when no policy bean was registered, nothing is started here.
        if(serversProperties.getStartupPolicy()!=StartupPolicyEnum.DEFAULT && startupPolicy!=null){
            startupPolicy.start(registry);
        }
    }
}
