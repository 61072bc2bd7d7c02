/*
 * Runs the shared broadcast and unicast check against the application in each of its two cluster
 * modes: Kafka, with an embedded broker, and the Redis-backed "cluster" mode. Each nested class
 * starts its own Spring context on a random port with a different commons.websocket.mode value.
 * Each first asserts which KdWebSocketService implementation was chosen, then drives STOMP clients
 * through StompClients. Only the Kafka test waits for its consumers before sending, and it adds a
 * groupcast check.
 */
package com.dallalix.kidp.test.websocket;

import static com.dallalix.kidp.test.websocket.StompClients.send;
import static com.dallalix.kidp.test.websocket.StompClients.subscribe;
import static org.assertj.core.api.Assertions.assertThat;

import com.dallalix.kidp.kd.websocket.service.KdWebSocketService;
import com.dallalix.kidp.kd.websocket.service.impl.KdWebSocketClusterKafkaServiceImpl;
import com.dallalix.kidp.kd.websocket.service.impl.KdWebSocketClusterRedisServiceImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.messaging.simp.stomp.StompSession;

class ClusterModesTest {

    /**
     * The embedded broker creates the topic named by the KafkaProperties default with one
     * partition. It publishes its address under spring.kafka.bootstrap-servers, where the
     * application's Kafka client reads it.
     */
    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
            properties = {"commons.websocket.mode=kafka_cluster", "commons.websocket.apm=false"})
    @EmbeddedKafka(partitions = 1, topics = "kidp-websocket-cluster", bootstrapServersProperty = "spring.kafka.bootstrap-servers")
    class KafkaCluster {

        @LocalServerPort
        private int port;

        @Autowired
        private KdWebSocketService service;

        @Autowired
        private KafkaListenerEndpointRegistry registry;

        @Test
        void messagesTravelThroughTheTopicAndGroupcastReachesEachUser() throws Exception {
            assertThat(service).isInstanceOf(KdWebSocketClusterKafkaServiceImpl.class);
            // Blocks until every listener container holds its one partition, so nothing is
            // published to the topic before the consumers that relay it are listening; the 1
            // matches partitions = 1 above.
            registry.getListenerContainers().forEach(container -> ContainerTestUtils.waitForAssignment(container, 1));
            StompClients.assertBroadcastAndUnicast("http://localhost:" + port + "/ws/stomp");

            // A fresh set of clients, since the shared check has already closed its own sessions.
            try (StompClients clients = new StompClients("http://localhost:" + port + "/ws/stomp")) {
                StompSession session = clients.connect();
                // Both inboxes are subscribed on one session, so what the test tells apart is the
                // userId in each groupcast entry, not which session is signed in.
                BlockingQueue<String> carol = subscribe(session, "/user/carol/queue/inbox");
                BlockingQueue<String> dave = subscribe(session, "/user/dave/queue/inbox");
                // A groupcast body is a JSON array of unicast entries, each with its own userId,
                // destination and payload; here carol should get "c" and dave "d".
                send(session, "/ws/groupcast", "[{\"userId\":\"carol\",\"destination\":\"/queue/inbox\",\"payload\":\"c\"},"
                        + "{\"userId\":\"dave\",\"destination\":\"/queue/inbox\",\"payload\":\"d\"}]");
                // The 20-second waits leave room for the round trip through the Kafka topic and
                // back to this instance.
                assertThat(carol.poll(20, TimeUnit.SECONDS)).isEqualTo("c");
                assertThat(dave.poll(20, TimeUnit.SECONDS)).isEqualTo("d");
            }
        }
    }

    /**
     * Only the mode property differs from the Kafka case; no embedded broker is declared and there
     * is no groupcast step.
     */
    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "commons.websocket.mode=cluster")
    class RedisCluster {

        @LocalServerPort
        private int port;

        @Autowired
        private KdWebSocketService service;

        @Test
        void messagesTravelThroughTheRedisChannel() throws Exception {
            assertThat(service).isInstanceOf(KdWebSocketClusterRedisServiceImpl.class);
            StompClients.assertBroadcastAndUnicast("http://localhost:" + port + "/ws/stomp");
        }
    }
}
