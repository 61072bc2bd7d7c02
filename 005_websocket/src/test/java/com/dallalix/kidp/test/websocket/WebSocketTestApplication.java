/*
 * Boots the application the WebSocket tests run against and adds one ChannelInterceptor bean,
 * SentPayloads, whose static list of SEND bodies WebSocketTest searches for the sw8 field.
 */
package com.dallalix.kidp.test.websocket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;

@SpringBootApplication
public class WebSocketTestApplication {

    /**
     * Keeps the body of every SEND frame as the inbound channel hands it on.
     */
    public static class SentPayloads implements ChannelInterceptor {
        /**
         * Static, so tests can read it without the bean, and copy-on-write, so a test thread can
         * scan it while messaging threads add to it; nothing here clears it.
         */
        public static final List<String> PAYLOADS = new CopyOnWriteArrayList<>();

        @Override
        public Message<?> preSend(Message<?> message, MessageChannel channel) {
            if (StompCommand.SEND.equals(StompHeaderAccessor.wrap(message).getCommand())) {
                PAYLOADS.add(new String((byte[]) message.getPayload()));
            }
            return message;
        }
    }

    @Bean
    SentPayloads sentPayloads() {
        return new SentPayloads();
    }
}
