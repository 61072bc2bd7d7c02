/*
 * Wires cluster-wide websocket messaging over Kafka when commons.websocket.mode is
 * "kafka_cluster". The service bean publishes through a KafkaTemplate built from the context's
 * ProducerFactory. The listener container factory gives every instance its own consumer group: the
 * configured group id plus the host address plus a random suffix. Since separate groups each get
 * their own copy of a topic's records, every running instance sees each published message and can
 * relay it to its own sessions. Consumers start from the latest offset, so older records are not
 * replayed to a new group.
 */
package com.dallalix.kidp.kd.websocket.config;

import com.dallalix.kidp.kd.websocket.annotation.ConditionalOnModeClusterKafka;
import com.dallalix.kidp.kd.websocket.listener.WebSocketKafkaListener;
import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;
import com.dallalix.kidp.kd.websocket.service.KdWebSocketService;
import com.dallalix.kidp.kd.websocket.service.impl.KdWebSocketClusterKafkaServiceImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;

/**
 * @apiNote websocket 配置集群 通过kafka集群间通信配置类
 */
@EnableKafka
@Configuration
@ConditionalOnModeClusterKafka
@ConditionalOnProperty(prefix = "commons.websocket", value = "mode", havingValue = "kafka_cluster")
public class KdWebSocketKafkaConfig {
    private static final Logger log = LoggerFactory.getLogger(KdWebSocketKafkaConfig.class);
    /**
     * Spring Boot's bound Kafka settings, used as the base for consumer properties; the method
     * below also overwrites its consumer group id.
     */
    @Resource
    private KafkaProperties kafkaProperties;

    /**
     * Assigned only when kdWebSocketService runs.
     */
    private KafkaTemplate kafkaTemplate;

    private WebSocketProperties webSocketProperties;

    /**
     * 通过构造器 注入配置参数
     *
     * @param webSocketProperties
     */
    public KdWebSocketKafkaConfig(WebSocketProperties webSocketProperties) {
        // Constructor injection makes the properties available to every bean method in this class.
        this.webSocketProperties = webSocketProperties;
    }

    /**
     * 注册操作websocket集群间的工具类
     *
     * @param producerFactory
     * @return
     */
    @ConditionalOnMissingBean
    @ConditionalOnModeClusterKafka
    @Bean(name = "kdWebSocketClusterKafkaServiceImpl")
    public KdWebSocketService kdWebSocketService(ProducerFactory producerFactory) {
        // The service receives both the websocket properties and this template for publishing.
        kafkaTemplate = new KafkaTemplate(producerFactory);
        return new KdWebSocketClusterKafkaServiceImpl(webSocketProperties, kafkaTemplate);
    }

    /**
     * 注册消息监听容器工厂，每个实例使用独立的消费组
     *
     * @return
     */
    @Bean(value = "websocketKafkaMessageListener")
    @ConditionalOnModeClusterKafka
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer> kafkaListenerContainerFactory() {
        // Starts from the Boot consumer settings; the keys put below override any configured
        // values.
        Map<String, Object> consumerProperties = kafkaProperties.buildConsumerProperties();
        // Example: configured id "ws" on a host with address H and a random suffix "A1B2C" gives
        // "ws-H-A1B2C". The suffix is the first five UUID characters, uppercased, so two instances
        // on one host and a restarted instance still get distinct groups.
        String groupId = webSocketProperties.getKafka().getGroupId() + "-" + getIPAddress() + "-" + UUID.randomUUID().toString().substring(0, 5).toUpperCase();
        // Also writes the group id back into the shared KafkaProperties, so later readers of those
        // properties see this instance's group.
        kafkaProperties.getConsumer().setGroupId(groupId);
        consumerProperties.put("group.id", groupId);
        // Keys and values arrive as plain strings, whatever the Boot config says.
        consumerProperties.put("key.deserializer", StringDeserializer.class);
        consumerProperties.put("value.deserializer", StringDeserializer.class);
        // Offsets are committed automatically, so processing needs no acknowledgement.
        consumerProperties.put("enable.auto.commit", true);
        // A brand-new group has no committed offset, so it begins at the end of the log and only
        // receives records published after it joins.
        consumerProperties.put("auto.offset.reset", "latest");
        DefaultKafkaConsumerFactory<Object, Object> consumerFactory = new DefaultKafkaConsumerFactory<>(consumerProperties);

        ConcurrentKafkaListenerContainerFactory containerFactory = new ConcurrentKafkaListenerContainerFactory();
        containerFactory.setConsumerFactory(consumerFactory);
        // Each listener setting is copied only when configured; otherwise the container keeps its
        // own default.
        if (kafkaProperties.getListener().getAckMode() != null) {
            containerFactory.getContainerProperties().setAckMode(kafkaProperties.getListener().getAckMode());
        }
        if (kafkaProperties.getListener().getAckCount() != null) {
            containerFactory.getContainerProperties().setAckCount(kafkaProperties.getListener().getAckCount());
        }
        if (kafkaProperties.getListener().getAckTime() != null) {
            // Boot holds these as Duration values, while the container properties take
            // milliseconds.
            containerFactory.getContainerProperties().setAckTime(kafkaProperties.getListener().getAckTime().toMillis());
        }
        if (kafkaProperties.getListener().getPollTimeout() != null) {
            containerFactory.getContainerProperties().setPollTimeout(kafkaProperties.getListener().getPollTimeout().toMillis());
        }
        if (kafkaProperties.getListener().getConcurrency() != null) {
            // Sets how many consumer threads each listener container runs.
            containerFactory.setConcurrency(kafkaProperties.getListener().getConcurrency());
        }

        return containerFactory;
    }

    /**
     * 注册kafka消息监听器
     *
     * @return
     */
    @Bean
    @ConditionalOnModeClusterKafka
    public WebSocketKafkaListener webSocketKafkaListener() {
        // Registered alongside the container factory above.
        return new WebSocketKafkaListener();
    }

    /**
     * 获取本机IP地址，获取失败时返回随机串
     *
     * @return
     */
    private String getIPAddress() {
        try {
            // 获取本机IP地址
            InetAddress inetAddress = InetAddress.getLocalHost();
            // A blank address falls through to the random string at the end.
            if (inetAddress != null && StringUtils.isNotBlank(inetAddress.getHostAddress())) {
                return inetAddress.getHostAddress();
            }
        } catch (UnknownHostException e) {
            return UUID.randomUUID().toString().replace("-", "");
        }
        return UUID.randomUUID().toString().replace("-", "");
    }
}
