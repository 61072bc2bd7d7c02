package com.dallalix.kidp.kd.websocket.actuate.trace.websocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps at most capacity traces in memory; all access is guarded by the traces list's lock.
 */
public class InMemoryWebSocketTraceRepository implements WebSocketTraceRepository {
    /**
     * Default number of transactions to retain.
     */
    private int capacity = 100;
    /**
     * Flag to say that the repository lists traces in reverse order.
     */
    private boolean reverse = true;
    private final List<WebSocketTrace> traces = new LinkedList<>();

    /**
     * Flag to say that the repository lists traces in reverse order.
     *
     * @param reverse flag value (default true)
     */
    public void setReverse(boolean reverse) {
        // Changed under the same lock as add so trimming and insertion see one consistent order.
        synchronized (this.traces) {
            this.reverse = reverse;
        }
    }

    /**
     * Set the capacity of the in-memory repository.
     *
     * @param capacity the capacity
     */
    public void setCapacity(int capacity) {
        synchronized (this.traces) {
            this.capacity = capacity;
        }
    }

    @Override
    public List<WebSocketTrace> findAll() {
        synchronized (this.traces) {
            // Returns a snapshot copy so callers can iterate without holding the lock.
            return Collections.unmodifiableList(new ArrayList<>(this.traces));
        }
    }

    @Override
    public void add(WebSocketTrace trace) {
        synchronized (this.traces) {
            // Trims before inserting so the size stays at or below capacity after the add.
            while (this.traces.size() >= this.capacity) {
                // In reverse mode the newest trace is at the head, so the oldest is trimmed from
                // the tail; otherwise from the front.
                this.traces.remove(this.reverse ? this.capacity - 1 : 0);
            }
            if (this.reverse) {
                this.traces.add(0, trace);
            } else {
                this.traces.add(trace);
            }
        }
    }
}
