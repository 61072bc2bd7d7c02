/*
 * Wraps every method annotated with @KafkaListener to report failures and optionally time each
 * call. A failing listener is logged and announced as a KafkaListenerExceptionEvent through the
 * application context. Any active transaction is marked rollback-only, and the exception is
 * rethrown. The timing log depends on KafkaServersProperties.isTimeElapsed.
 */
package com.dallalix.kidp.base.kafka;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Aspect
public class KafkaListenerAspect {

    private static final Logger log = LoggerFactory.getLogger(KafkaListenerAspect.class);
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private KafkaServersProperties kafkaServersProperties;

    @Around("@annotation(org.springframework.kafka.annotation.KafkaListener)")
    public void execute(ProceedingJoinPoint joinPoint) throws Throwable {
        long start = System.currentTimeMillis();
        try {
            // Only Exception subclasses are caught, so an Error skips the event and the rollback
            // marking but still reaches the timing log.
            joinPoint.proceed();
        } catch (Exception e) {
            log.error("kafka listener: {}, error: {} ",joinPoint.getTarget().getClass(), e.getMessage());
            applicationContext.publishEvent(new KafkaListenerExceptionEvent(e, joinPoint.getTarget()));
            try {
                // currentTransactionStatus() throws NoTransactionException when no Spring
                // transaction is bound, which the catch below absorbs; marking rollback-only makes
                // the surrounding transaction roll back even though the exception is rethrown.
                if (TransactionAspectSupport.currentTransactionStatus() != null) {
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                }
            } catch (NoTransactionException ex) {
                log.debug("no transaction found, skip");
            }
            // The container's error handling and after-rollback processing still get the failure.
            throw e;
        } finally {
            // Runs on success and failure alike; the figure is wall-clock milliseconds since
            // entering this advice.
            if (kafkaServersProperties.isTimeElapsed()) {
                log.info("kafka listener end {} with in {}ms", joinPoint.getTarget().getClass(), System.currentTimeMillis() - start);
            }
        }

    }

}
