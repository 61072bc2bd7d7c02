/*
 * Routes outgoing messages through Redis publish/subscribe when the configured mode is CLUSTER,
 * publishing the JSON-serialized wrapper on the cluster topic named in the Redis properties. In
 * every other mode, KAFKA_CLUSTER included, the hook returns false and the base class sends
 * through the local template.
 */
package com.dallalix.kidp.kd.websocket.service.impl;

import com.alibaba.fastjson.JSON;
import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;
import com.dallalix.kidp.kd.websocket.vo.KdClusterMessageVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public final class KdWebSocketClusterRedisServiceImpl extends BaseKdWebSocketService {

    private static final Logger log = LoggerFactory.getLogger(KdWebSocketClusterRedisServiceImpl.class);

    private final WebSocketProperties webSocketProperties;
    private final RedisTemplate<String, String> websocketClusterRedisTemplate;

    public KdWebSocketClusterRedisServiceImpl(WebSocketProperties webSocketProperties, RedisTemplate<String, String> websocketClusterRedisTemplate) {
        this.webSocketProperties = webSocketProperties;
        this.websocketClusterRedisTemplate = websocketClusterRedisTemplate;
    }

    @Override
    protected boolean sendToCluster(KdClusterMessageVo clusterMessage) {
        if (WebSocketProperties.Mode.CLUSTER.equals(this.webSocketProperties.getMode())) {
            log.debug("sendToCluster: topic:{}, clusterMessage:{} ", webSocketProperties.getRedis()
                .getClusterTopic(), JSON.toJSONString(clusterMessage));
            // The receiver count that convertAndSend returns is ignored, so true is returned even
            // when no subscriber is listening on the channel.
            this.websocketClusterRedisTemplate.convertAndSend(webSocketProperties.getRedis()
                .getClusterTopic(), JSON.toJSONString(clusterMessage));
            return true;
        }
        return false;
    }
}
