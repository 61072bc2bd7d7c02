package com.dallalix.kidp.kd.websocket.actuate.trace.websocket;

import java.util.List;

/**
 * Store for WebSocket traces; implementations decide retention and ordering.
 */
public interface WebSocketTraceRepository {
    /**
     * Find all the current request traces.
     *
     * @return a list of traces
     */
    List<WebSocketTrace> findAll();

    /**
     * Add a new trace.
     *
     * @param trace the trace
     */
    void add(WebSocketTrace trace);
}
