/*
 * Wires WebSocket cluster mode over Redis publish/subscribe, and is active only under the
 * cluster-mode condition. A StringRedisTemplate built on the shared connection factory is handed
 * to the default cluster service. A listener container subscribes to the configured cluster topic
 * and passes each message, decoded as UTF-8, to the Kafka listener's deliver method so this
 * instance's subscribers receive it. Both the service and the container take their topic settings
 * from WebSocketProperties.
 */
package com.dallalix.kidp.kd.websocket.config;

import com.dallalix.kidp.kd.websocket.annotation.ConditionalOnModeCluster;
import com.dallalix.kidp.kd.websocket.listener.WebSocketKafkaListener;
import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;
import com.dallalix.kidp.kd.websocket.service.KdWebSocketService;
import com.dallalix.kidp.kd.websocket.service.impl.KdWebSocketClusterRedisServiceImpl;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * @apiNote websocket 集群 通过redis发布订阅在实例间通信 (commons.websocket.mode=cluster); the
 * connection comes from spring.redis.*
 */
@Configuration
@ConditionalOnModeCluster
public class KdWebSocketRedisConfig {

    @Bean
    public StringRedisTemplate websocketClusterRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return new StringRedisTemplate(redisConnectionFactory);
    }

    /**
     * Backs off when the application defines its own KdWebSocketService.
     */
    @ConditionalOnMissingBean
    @Bean(name = "kdWebSocketClusterRedisServiceImpl")
    public KdWebSocketService kdWebSocketService(WebSocketProperties webSocketProperties,
                                                 StringRedisTemplate websocketClusterRedisTemplate) {
        return new KdWebSocketClusterRedisServiceImpl(webSocketProperties, websocketClusterRedisTemplate);
    }

    /**
     * Delivers each message published on the cluster topic to this instance's subscribers, as the
     * Kafka cluster mode's listener does.
     */
    @Bean
    public RedisMessageListenerContainer websocketClusterRedisListenerContainer(RedisConnectionFactory redisConnectionFactory,
                                                                                WebSocketProperties webSocketProperties,
                                                                                AutowireCapableBeanFactory beanFactory) {
        // Not a bean, so its @KafkaListener stays unregistered in this mode.
        WebSocketKafkaListener delivery = new WebSocketKafkaListener();
        // Injects the listener's fields by hand; without this, its dependencies would be null when
        // deliver runs.
        beanFactory.autowireBean(delivery);
        // Returned as a bean so that the context starts and stops the subscription along with its
        // own lifecycle.
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisConnectionFactory);
        // Message bytes are decoded as UTF-8; the pattern argument is ignored because a single
        // fixed channel is subscribed.
        container.addMessageListener((message, pattern) -> delivery.deliver(new String(message.getBody(), StandardCharsets.UTF_8)),
                new ChannelTopic(webSocketProperties.getRedis().getClusterTopic()));
        return container;
    }
}
