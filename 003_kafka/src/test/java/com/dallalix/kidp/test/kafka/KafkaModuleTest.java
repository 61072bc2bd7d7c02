/*
 * Integration tests for the Kafka module against an embedded broker with one partition per topic,
 * whose address is written into spring.kafka.bootstrap-servers. Tests send through KafkaTemplate
 * beans and read what KafkaTestApplication.Listeners puts into static queues, so every check polls
 * with a timeout. They cover listener failure events, the per-server beans of the secondary
 * servers, the kafka-consumer actuator endpoint and the startup policy of secondary listeners. The
 * transaction log settings are lowered to 1 so transactional producers can work with a single
 * broker.
 */
package com.dallalix.kidp.test.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.dallalix.kidp.base.kafka.KafkaListenerExceptionEvent;
import com.dallalix.kidp.base.kafka.KafkaServersProperties;
import com.dallalix.kidp.test.kafka.KafkaTestApplication.Listeners;
import com.dallalix.kidp.test.primary.PrimaryOnlyApplication;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.transaction.KafkaTransactionManager;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
@EmbeddedKafka(partitions = 1, topics = {"k1", "k1-fail", "k2", "k2-batch", "k3"}, bootstrapServersProperty = "spring.kafka.bootstrap-servers",
        brokerProperties = {"transaction.state.log.replication.factor=1", "transaction.state.log.min.isr=1"})
class KafkaModuleTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private KafkaTemplate kafkaTemplate;

    @Autowired
    private KafkaProperties kafkaProperties;

    @Autowired
    private MockMvc mvc;

    @Test
    void primaryServerSendsReceivesAndReportsListenerFailures(CapturedOutput output) throws Exception {
        kafkaTemplate.send("k1", "hello");
        // poll gives null after 30 s with nothing received, and that null fails the equality.
        assertThat(Listeners.primary.poll(30, TimeUnit.SECONDS)).isEqualTo("hello");
        kafkaTemplate.send("k1-fail", "bad");
        // The failing listener throws IllegalStateException("boom " + value), and the module
        // publishes it as a KafkaListenerExceptionEvent that the test's @EventListener queues.
        KafkaListenerExceptionEvent event = Listeners.failures.poll(30, TimeUnit.SECONDS);
        assertThat(event.getException()).hasMessage("boom bad");
        // The event's source is the listener bean itself, not the container.
        assertThat(event.getListener()).isInstanceOf(Listeners.class);
        // the failure reaches the container, whose error handler delivers the record again
        assertThat(Listeners.failures.poll(30, TimeUnit.SECONDS).getException()).hasMessage("boom bad");
        // The text must show up in the stdout captured by OutputCaptureExtension during this test.
        Awaitility.await().atMost(Duration.ofSeconds(10)).until(() -> output.getOut().contains("kafka listener end"));
    }

    @Test
    void secondaryServersGetTheirOwnBeans() throws Exception {
        // Secondary beans are named with the server name as a prefix; the second server is
        // expected to point at the same embedded broker as the primary one.
        assertThat(context.getBean("secondDefaultKafkaProducerFactory", DefaultKafkaProducerFactory.class)
                .getConfigurationProperties().get("bootstrap.servers")).isEqualTo(kafkaProperties.getBootstrapServers());
        // The second server's consumer factory is expected to carry primary-group as its group id.
        assertThat(context.getBean("secondDefaultKafkaConsumerFactory", DefaultKafkaConsumerFactory.class)
                .getConfigurationProperties().get("group.id")).isEqualTo("primary-group");
        // Only the second server gets a transaction manager, so the third has no such bean.
        assertThat(context.getBean("secondKafkaTransactionManager")).isInstanceOf(KafkaTransactionManager.class);
        assertThat(context.containsBean("thirdKafkaTransactionManager")).isFalse();

        KafkaTemplate<Object, Object> second = context.getBean("secondKafkaTemplate", KafkaTemplate.class);
        assertThat(second.isTransactional()).isTrue();
        // The send commits with the transaction, and only then does the second listener, on its
        // own container factory, receive it.
        second.executeInTransaction(template -> template.send("k2", "in a transaction"));
        assertThat(Listeners.second.poll(30, TimeUnit.SECONDS)).isEqualTo("in a transaction");

        KafkaTemplate<Object, Object> third = context.getBean("thirdKafkaTemplate", KafkaTemplate.class);
        third.send("k2-batch", "a");
        third.send("k2-batch", "b");
        // Flushing pushes both records to the broker before the test starts waiting.
        third.flush();
        List<String> received = Listeners.batches.poll(30, TimeUnit.SECONDS);
        // The batch listener may get a and b in one batch or in two, so batches are gathered until
        // two values have arrived.
        while (received.size() < 2) {
            received.addAll(Listeners.batches.poll(30, TimeUnit.SECONDS));
        }
        // One partition keeps the send order, so a comes before b.
        assertThat(received).containsExactly("a", "b");
    }

    @Test
    void reportsEachGroupPartitionsOffsetsAndLag() throws Exception {
        // Five records on k3 partition 0 take offsets 0 to 4, which puts the end offset at 5.
        for (int i = 0; i < 5; i++) {
            kafkaTemplate.send("k3", "record " + i);
        }
        kafkaTemplate.flush();
        // A consumer from the primary factory commits offset 3 for its group; try-with-resources
        // closes it afterwards.
        try (Consumer<Object, Object> consumer = context.getBean("kafkaConsumerFactory", DefaultKafkaConsumerFactory.class).createConsumer()) {
            consumer.commitSync(Collections.singletonMap(new TopicPartition("k3", 0), new OffsetAndMetadata(3)));
        }
        // The endpoint answers with JSON keyed by group id, each key holding a list of
        // per-partition entries.
        JsonNode body = new ObjectMapper().readTree(mvc.perform(get("/actuator/kafka-consumer")).andReturn().getResponse().getContentAsString());
        JsonNode k3 = null;
        // Keeps the last entry whose topic is k3.
        for (JsonNode info : body.get("primary-group")) {
            k3 = "k3".equals(info.get("topic").asText()) ? info : k3;
        }
        assertThat(k3.get("partition").asInt()).isZero();
        assertThat(k3.get("start").asLong()).isZero();
        assertThat(k3.get("end").asLong()).isEqualTo(5);
        assertThat(k3.get("offset").asLong()).isEqualTo(3);
        // Lag is end minus committed offset: 5 - 3 = 2.
        assertThat(k3.get("lag").asLong()).isEqualTo(2);

        // with no primary group id the other groups are still reported
        kafkaProperties.getConsumer().setGroupId(null);
        // kafkaProperties is the context's shared bean, so the group id is put back even when the
        // assertion fails.
        try {
            body = new ObjectMapper().readTree(mvc.perform(get("/actuator/kafka-consumer")).andReturn().getResponse().getContentAsString());
            assertThat(body.has("third-group")).isTrue();
        } finally {
            kafkaProperties.getConsumer().setGroupId("primary-group");
        }
    }

    // Starts a separate non-web KafkaTestApplication with the given secondary startup policy. It
    // reports whether the primary and second listener containers are both running, then closes
    // that context.
    private boolean secondRunningOnceReady(String policy) {
        try (ConfigurableApplicationContext application = new SpringApplicationBuilder(KafkaTestApplication.class)
                .web(WebApplicationType.NONE)
                .properties("spring.kafka.secondary.startup-policy=" + policy, "spring.jmx.enabled=false").run()) {
            KafkaListenerEndpointRegistry registry = application.getBean(KafkaListenerEndpointRegistry.class);
            // Under none the container is checked at once, since it is expected never to start;
            // delay and async may start it after run() returns, so the check waits up to 10 s.
            if (!"none".equals(policy)) {
                Awaitility.await().atMost(Duration.ofSeconds(10)).until(() -> registry.getListenerContainer("second").isRunning());
            }
            return registry.getListenerContainer("second").isRunning() && registry.getListenerContainer("primary").isRunning();
        }
    }

    @Test
    void startupPolicyDecidesWhenSecondaryListenersStart() {
        assertThat(secondRunningOnceReady("none")).isFalse();
        assertThat(secondRunningOnceReady("delay")).isTrue();
        assertThat(secondRunningOnceReady("async")).isTrue();

        // nothing under spring.kafka.secondary: the application starts with no secondary servers
        try (ConfigurableApplicationContext application = new SpringApplicationBuilder(PrimaryOnlyApplication.class)
                .web(WebApplicationType.NONE).properties("spring.config.name=primary-only", "spring.jmx.enabled=false").run()) {
            // PrimaryOnlyApplication sits outside this package's scan, and
            // spring.config.name=primary-only loads its own settings file, so no secondary server
            // is defined.
            assertThat(application.getBean(KafkaServersProperties.class).getServers()).isEmpty();
        }
    }
}
