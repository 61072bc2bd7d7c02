/*
 * Listens for STOMP unsubscribe events and writes the wrapped headers at debug level when the
 * shared logEnable setting is true. Nothing about the event is changed or passed on.
 */
package com.dallalix.kidp.kd.websocket.listener;

import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;

/**
 * websocket取消订阅事件监听器
 */
public class WebSocketOnUnsubscribeEventListener implements ApplicationListener<SessionUnsubscribeEvent> {

    private static final Logger log = LoggerFactory.getLogger(WebSocketOnUnsubscribeEventListener.class);

    @Autowired
    private WebSocketProperties webSocketProperties;

    @Override
    public void onApplicationEvent(SessionUnsubscribeEvent event) {
        // The accessor is built for every event, whether or not the log line is written.
        StompHeaderAccessor sha = StompHeaderAccessor.wrap(event.getMessage());

        // Both this setting and the logger's debug level must be on for output.
        if (webSocketProperties.getLogEnable()) {
            log.debug("WebSocketOnUnsubscribeEventListener 参数 {} ...", sha);
        }
    }
}
