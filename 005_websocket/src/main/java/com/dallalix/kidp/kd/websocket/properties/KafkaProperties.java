package com.dallalix.kidp.kd.websocket.properties;

import lombok.Data;

/**
 * commons.websocket.kafka: the topic instances exchange messages on in kafka_cluster mode, and the
 * prefix of each instance's own consumer group.
 */
@Data
public class KafkaProperties {

    private String topic = "kidp-websocket-cluster";

    private String groupId = "kidp-websocket";
}
