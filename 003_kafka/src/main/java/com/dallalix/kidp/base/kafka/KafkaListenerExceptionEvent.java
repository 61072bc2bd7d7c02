package com.dallalix.kidp.base.kafka;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a @KafkaListener method throws; the source is the listener bean.
 */
public class KafkaListenerExceptionEvent extends ApplicationEvent {

    private final Exception exception;

    public KafkaListenerExceptionEvent(Exception exception, Object listener) {
        super(listener);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public Object getListener() {
        return getSource();
    }
}
