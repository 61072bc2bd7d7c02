/*
 * Listens for STOMP subscribe events and, when the shared logEnable setting is true, writes the
 * wrapped headers at debug level. The event itself is only observed and never altered or
 * forwarded.
 */
package com.dallalix.kidp.kd.websocket.listener;

import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;

/**
 * websocket订阅事件监听器
 */
public class WebSocketOnSubscribeEventListener implements ApplicationListener<SessionSubscribeEvent> {

    private static final Logger log = LoggerFactory.getLogger(WebSocketOnSubscribeEventListener.class);

    @Autowired
    private WebSocketProperties webSocketProperties;

    @Override
    public void onApplicationEvent(SessionSubscribeEvent sessionSubscribeEvent) {
        // Wrapping exposes the subscription's STOMP headers for readable logging; the accessor is
        // made even if logging is off.
        StompHeaderAccessor sha = StompHeaderAccessor.wrap(sessionSubscribeEvent.getMessage());

        // Logging happens only when this flag and the logger's debug level are both on.
        if (webSocketProperties.getLogEnable()) {
            log.debug("WebSocketOnSubscribeEventListener 参数 {} ...", sha);
        }
    }
}
