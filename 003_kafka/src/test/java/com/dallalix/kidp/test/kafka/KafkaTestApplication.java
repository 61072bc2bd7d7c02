/*
 * Test application whose Listeners bean hands every consumed value, every batch and every listener
 * failure event to public static queues that the tests poll. The listeners on k2 and k2-batch name
 * the container factories built for the secondary servers second and third, and the List parameter
 * takes the third's records as batches. The failing listener always throws, so a
 * KafkaListenerExceptionEvent is published for every record it gets.
 */
package com.dallalix.kidp.test.kafka;

import com.dallalix.kidp.base.kafka.KafkaListenerExceptionEvent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.event.EventListener;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@SpringBootApplication
public class KafkaTestApplication {

    @Component
    public static class Listeners {
        /**
         * Static, so every context a test starts from this application fills the same queues; they
         * are unbounded, so add does not fail for lack of space.
         */
        public static final BlockingQueue<String> primary = new LinkedBlockingQueue<>();
        public static final BlockingQueue<String> second = new LinkedBlockingQueue<>();
        public static final BlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
        public static final BlockingQueue<KafkaListenerExceptionEvent> failures = new LinkedBlockingQueue<>();

        @KafkaListener(id = "primary", topics = "k1")
        public void primary(String value) {
            primary.add(value);
        }

        @KafkaListener(id = "failing", topics = "k1-fail")
        public void failing(String value) {
            throw new IllegalStateException("boom " + value);
        }

        @KafkaListener(id = "second", topics = "k2", containerFactory = "secondConcurrentKafkaListenerContainerFactory")
        public void second(String value) {
            second.add(value);
        }

        @KafkaListener(id = "third", topics = "k2-batch", containerFactory = "thirdConcurrentKafkaListenerContainerFactory")
        public void third(List<String> values) {
            batches.add(values);
        }

        @EventListener
        public void on(KafkaListenerExceptionEvent event) {
            failures.add(event);
        }
    }
}
