/*
 * Binds the settings under the commons.websocket prefix: STOMP endpoint, allowed origins, broker
 * and application prefixes, heartbeat, debug-log flag, delivery mode and nested Redis and Kafka
 * settings. Lombok generates the accessors; the event listeners read logEnable, and the Kafka
 * listener resolves its topic from kafka.topic.
 */
package com.dallalix.kidp.kd.websocket.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "commons.websocket")
public class WebSocketProperties {

    private Boolean enable;

    private String endPoint = "/ws/stomp";

    private String allowedOrigins= "*";

    /**
     * Destination prefixes given to the simple in-memory broker.
     */
    private String[] enableSimpleBroker = new String[]{"/queue", "/topic", "/user", "/client"};

    private String applicationDestinationPrefixes= "/ws";

    /**
     * 心跳间隔
     */
    private Long heartBeatInterval = 10000L;

    /**
     * 是否开启websocket调试日志
     */
    private Boolean logEnable = true;

    /**
     * Defaults to DEFAULT, the non-cluster mode.
     */
    private Mode mode = Mode.DEFAULT;

    private Boolean apm = true;

    /**
     * redis 配置, 作用于 ws 相关功能
     */
    @NestedConfigurationProperty
    private RedisProperties redis = new RedisProperties();

    /**
     * 集群消息分发kafka配置
     *
     * KafkaProperties 为自定义实现
     */
    @NestedConfigurationProperty
    private KafkaProperties kafka = new KafkaProperties();

    public enum Mode {
        DEFAULT,        // 不支持集群
        CLUSTER,        // 集群
        KAFKA_CLUSTER   // 集群 - kafka 模式
    }


}
