/*
 * Plain data row for one topic partition of a consumer group, with Lombok generating the
 * accessors.
 */
package com.dallalix.kidp.base.kafka.actuator;

import lombok.Data;

@Data
public class KafkaTopicInfo {
    private String topic;
    private int partition;

    private long start;
    private long offset;
    private long end;

    private long lag;
}
