/*
 * Routes each outgoing message through a Kafka topic instead of the local template, but only when
 * the configured mode is KAFKA_CLUSTER. The message wrapper is serialized to a JSON string with
 * fastjson and sent to the topic named in the Kafka properties. In any other mode the hook returns
 * false and the base class delivers locally.
 */
package com.dallalix.kidp.kd.websocket.service.impl;

import com.alibaba.fastjson.JSON;
import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;
import com.dallalix.kidp.kd.websocket.vo.KdClusterMessageVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;

public class KdWebSocketClusterKafkaServiceImpl extends BaseKdWebSocketService {

    private static final Logger log = LoggerFactory.getLogger(KdWebSocketClusterKafkaServiceImpl.class);

    private final WebSocketProperties webSocketProperties;
    private final KafkaTemplate kafkaTemplate;

    public KdWebSocketClusterKafkaServiceImpl(WebSocketProperties webSocketProperties, KafkaTemplate kafkaTemplate) {
        this.webSocketProperties = webSocketProperties;
        this.kafkaTemplate = kafkaTemplate;
    }

    @Override
    protected boolean sendToCluster(KdClusterMessageVo clusterMessage) {
        if (WebSocketProperties.Mode.KAFKA_CLUSTER.equals(this.webSocketProperties.getMode())) {
            log.debug("sendToCluster: topic:{}, clusterMessage:{} ", webSocketProperties.getKafka()
                .getTopic(), JSON.toJSONString(clusterMessage));
            // The future returned by send is not awaited, so true only means the record was handed
            // to the producer.
            this.kafkaTemplate.send(webSocketProperties.getKafka()
                .getTopic(), JSON.toJSONString(clusterMessage));
            return true;
        }
        return false;
    }
}
