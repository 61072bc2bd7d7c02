package com.dallalix.kidp.kd.websocket.properties;

import lombok.Data;

/**
 * commons.websocket.redis: the channel instances exchange messages on in cluster mode.
 */
@Data
public class RedisProperties {

    private String clusterTopic = "kidp-websocket-cluster";
}
