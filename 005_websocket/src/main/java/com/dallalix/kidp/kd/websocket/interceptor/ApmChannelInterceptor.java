/*
 * Traces STOMP MESSAGE frames that clients send and copies the trace context into the message
 * body. preSend and postReceive do the same work: they open a KedaTrace span named
 * "command:destination", which either continues the trace in an incoming sw8 native header or
 * starts a new one. They then tag the span with the payload as JSON, close it, and write sw8 into
 * the body through resetPayload. afterSendCompletion and afterMessageHandled only call
 * KedaTrace.end for MESSAGE frames. Frames of any other type pass through every hook unchanged.
 */
package com.dallalix.kidp.kd.websocket.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.skywalking.apm.toolkit.keda.KedaTrace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;

/**
 * 客户端发送消息拦截器
 */
public class ApmChannelInterceptor implements ExecutorChannelInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ApmChannelInterceptor.class);

    @Autowired
    private WebSocketProperties webSocketProperties;

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        log.debug("preSend: {}", message);
        StompHeaderAccessor stompHeaderAccessor = StompHeaderAccessor.wrap(message);
        // Only MESSAGE frames are traced; CONNECT, SUBSCRIBE and other frame types are returned as
        // they came.
        if (Objects.equals(stompHeaderAccessor.getMessageType(), SimpMessageType.MESSAGE)) {
            String sw8 = stompHeaderAccessor.getFirstNativeHeader("sw8");
            if (StringUtils.isBlank(sw8)) {
                // With no incoming context, a new trace is started, and its sw8 value is read back
                // so it can travel with the message.
                KedaTrace.start(stompHeaderAccessor.getCommand() + ":" + stompHeaderAccessor.getDestination());
                sw8 = KedaTrace.getSw8();
                // If the tracer gives no sw8 value, no header is added and the original message is
                // kept.
                if (StringUtils.isNotBlank(sw8)) {
                    stompHeaderAccessor.addNativeHeader("sw8", sw8);
                    // The header change on the accessor only takes effect once the message is
                    // rebuilt from it.
                    message = MessageBuilder.fromMessage(message).setHeaders(stompHeaderAccessor).build();
                    log.debug("method preSend,param sw8 null -> {}", sw8);
                }
            } else {
                // An existing sw8 header makes this span part of the caller's trace instead of
                // starting a new one.
                KedaTrace.start(stompHeaderAccessor.getCommand() + ":" + stompHeaderAccessor.getDestination(), sw8);
                log.debug("method preSend,param sw8 not null -> {}", sw8);
            }
            KedaTrace.tag("payLoad", JSON.toJSONString(message.getPayload()));
            KedaTrace.end();
            // sw8 can still be null here when the tracer produced none, and resetPayload then
            // stores that null under the sw8 key.
            return resetPayload(message, sw8);
        }
        return message;
    }

    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        log.debug("afterSendCompletion: {}", message);
        StompHeaderAccessor stompHeaderAccessor = StompHeaderAccessor.wrap(message);
        if (Objects.equals(stompHeaderAccessor.getMessageType(), SimpMessageType.MESSAGE)) {
            // The span is ended whether or not the send succeeded or threw.
            KedaTrace.end();
        }
    }

    @Override
    public Message<?> postReceive(Message<?> message, MessageChannel channel) {
        // Same steps as preSend, applied when a message is taken from a pollable channel.
        StompHeaderAccessor stompHeaderAccessor = StompHeaderAccessor.wrap(message);
        if (Objects.equals(stompHeaderAccessor.getMessageType(), SimpMessageType.MESSAGE)) {
            String sw8 = stompHeaderAccessor.getFirstNativeHeader("sw8");
            if (StringUtils.isBlank(sw8)) {
                KedaTrace.start(stompHeaderAccessor.getCommand() + ":" + stompHeaderAccessor.getDestination());
                sw8 = KedaTrace.getSw8();
                if (StringUtils.isNotBlank(sw8)) {
                    stompHeaderAccessor.addNativeHeader("sw8", sw8);
                    message = MessageBuilder.fromMessage(message).setHeaders(stompHeaderAccessor).build();
                    log.debug("method postReceive,param sw8 null -> {}", sw8);
                }
            } else {
                KedaTrace.start(stompHeaderAccessor.getCommand() + ":" + stompHeaderAccessor.getDestination(), sw8);
                log.debug("method postReceive,param sw8 not null -> {}", sw8);
            }
            KedaTrace.tag("payLoad", JSON.toJSONString(message.getPayload()));
            KedaTrace.end();
            return resetPayload(message, sw8);
        }
        return message;
    }

    @Override
    public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
        StompHeaderAccessor stompHeaderAccessor = StompHeaderAccessor.wrap(message);
        if (Objects.equals(stompHeaderAccessor.getMessageType(), SimpMessageType.MESSAGE)) {
            KedaTrace.end();
        }
    }

    /**
     * 将 sw8 写入 JSON 形式的 payload 中
     */
    private Message<?> resetPayload(Message<?> message, String sw8) {
        // The payload must be a byte array decoded as UTF-8; any other payload type makes this
        // cast throw ClassCastException.
        String payload = new String((byte[])message.getPayload(), StandardCharsets.UTF_8);
        log.debug("origin payload is {}", payload);
        Map<String, String> result = null;
        // A blank body becomes a new object holding only sw8, e.g. an empty body turns into
        // {"sw8":"<value>"}.
        if (StringUtils.isBlank(payload)) {
            result = new HashMap<>();
        } else if (!JSON.isValidObject(payload)) {
            // Only a JSON object can carry sw8; any other body goes on as it is.
            return message;
        } else {
            // An object body such as {"a":"1"} is parsed into a string map, and after the put
            // below it is sent on as {"a":"1","sw8":"<value>"}.
            result = JSON.parseObject(payload, new TypeReference<Map<String, String>>() {});
        }
        result.put("sw8", sw8);
        // The new message keeps the original headers, including any sw8 header added in preSend or
        // postReceive.
        return MessageBuilder.createMessage(JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8), message.getHeaders());
    }
}
