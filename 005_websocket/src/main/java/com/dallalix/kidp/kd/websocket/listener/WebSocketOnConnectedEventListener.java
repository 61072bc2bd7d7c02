/*
 * Listens for Spring's STOMP session-connected events and writes the wrapped headers to the debug
 * log when the shared logEnable setting is true. The event is only observed: nothing is changed,
 * returned or forwarded.
 */
package com.dallalix.kidp.kd.websocket.listener;

import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.web.socket.messaging.SessionConnectedEvent;

/**
 * websocket等连接事件监听器
 */
public class WebSocketOnConnectedEventListener implements ApplicationListener<SessionConnectedEvent> {

    private static final Logger log = LoggerFactory.getLogger(WebSocketOnConnectedEventListener.class);

    @Autowired
    private WebSocketProperties webSocketProperties;

    @Override
    public void onApplicationEvent(SessionConnectedEvent sessionConnectEvent) {
        // The accessor is built before the flag check, so it is created for every event even when
        // nothing is logged.
        StompHeaderAccessor sha = StompHeaderAccessor.wrap(sessionConnectEvent.getMessage());

        // Output needs both this flag and the logger's debug level.
        if (webSocketProperties.getLogEnable()) {
            log.debug("WebSocketOnConnectedEventListener 参数 {} ...", sha);
        }
    }
}
