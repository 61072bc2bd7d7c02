/*
 * Data holder for one traced STOMP frame: session id, command, destination and creation timestamp.
 */
package com.dallalix.kidp.kd.websocket.actuate.trace.websocket;

import java.time.Instant;

import lombok.Data;

/**
 * One traced STOMP frame.
 */
@Data
public class WebSocketTrace {

    private Instant timestamp = Instant.now();

    private String sessionId;

    private String command;

    private String destination;
}
