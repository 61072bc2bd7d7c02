/*
 * Logs each STOMP session disconnect event at debug level when the log flag in WebSocketProperties
 * is on; it only reads the event's message headers and changes nothing.
 */
package com.dallalix.kidp.kd.websocket.listener;

import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

/**
 * websocket disconnect 事件监听器
 */
public class WebSocketOnDisconnectEventListener implements ApplicationListener<SessionDisconnectEvent> {

    private static final Logger log = LoggerFactory.getLogger(WebSocketOnDisconnectEventListener.class);

    @Autowired
    private WebSocketProperties webSocketProperties;

    @Override
    public void onApplicationEvent(SessionDisconnectEvent event) {
        // Wrapping gives the headers a readable form for the log line; the accessor is built even
        // when logging is off.
        StompHeaderAccessor sha = StompHeaderAccessor.wrap(event.getMessage());

        if (webSocketProperties.getLogEnable()) {
            log.debug("WebSocketOnDisconnectEventListener 参数 {} ...", sha);
        }
    }
}
