package com.dallalix.kidp.kd.websocket.listener;

import com.alibaba.fastjson.JSON;
import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;
import com.dallalix.kidp.kd.websocket.vo.KdClusterMessageVo;
import com.dallalix.kidp.kd.websocket.vo.KdWebSocketMsgDefaultVo;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.util.StringUtils;

/**
 * kafka 消息消费端
 */
public class WebSocketKafkaListener {

    private static final Logger log = LoggerFactory.getLogger(WebSocketKafkaListener.class);

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;


    @Autowired
    private WebSocketProperties webSocketProperties;

    /**
     * 消费Kafka的消息，发送到前端
     */
    @KafkaListener(topics = "#{webSocketProperties.kafka.topic}",containerFactory = "websocketKafkaMessageListener")
    public void listen(ConsumerRecord<?, ?> record) {
        log.info("Websocket kafka listen: " + record.value().toString());
        // The value is parsed from its toString() JSON, so it must be non-null and hold a message
        // object.
        deliver(record.value().toString());
    }

    /**
     * Delivers a cluster message (KdClusterMessageVo as JSON) to this instance's subscribers; the
     * Redis cluster mode's subscriber delivers through here too.
     */
    public void deliver(String message) {
        // vo is used below without a null check.
        KdClusterMessageVo clusterMessageVo = JSON.parseObject(message, KdClusterMessageVo.class);
        KdWebSocketMsgDefaultVo vo = clusterMessageVo.getMessage();

        //传递apm参数
        Map<String,Object> headers=new HashMap<>();
        // The sw8 value rides along as a STOMP header so the APM trace continues to the client; it
        // is put even when null.
        headers.put("sw8",vo.getSw8());
        // A null or whitespace-only userId means broadcast: the payload goes to every subscriber
        // of the destination rather than to one user's queue.
        if (StringUtils.hasText(clusterMessageVo.getUserId())) {
            log.debug("convertAndSendToUser userId:{}, destination:{}, payload:{}, headers:{} ",clusterMessageVo.getUserId(),vo.getDestination(),vo.getPayload(),headers);
            simpMessagingTemplate.convertAndSendToUser(clusterMessageVo.getUserId(), vo.getDestination(), vo.getPayload(), headers);
        } else {
            log.debug("convertAndSend destination:{}, payload:{}, headers:{} ",vo.getDestination(),vo.getPayload(),headers);
            simpMessagingTemplate.convertAndSend(vo.getDestination(), vo.getPayload(), headers);
        }
        //无论是否打开集群配置，只要有监听消息，都发送出去。用户主动调用接口时才能区分模式
        log.debug("Sending message completed: " + clusterMessageVo.toString());
    }
}
