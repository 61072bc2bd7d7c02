/*
 * Starts the whole application under the /app context path with the websocketUrl actuator endpoint
 * exposed and debug logging for the listener package, and checks it end to end through
 * StompClients. One test covers broadcast, unicast, clientcast with and without a clientId, and
 * groupcast. The other checks that the APM interceptors sit on both client channels and that a
 * sent body gains an sw8 field. It also checks that each session event logs from its listener and
 * what the websocketUrl endpoint reports.
 */
package com.dallalix.kidp.test.websocket;

import static com.dallalix.kidp.test.websocket.StompClients.send;
import static com.dallalix.kidp.test.websocket.StompClients.subscribe;
import static org.assertj.core.api.Assertions.assertThat;

import com.dallalix.kidp.kd.websocket.interceptor.ApmChannelInterceptor;
import com.dallalix.kidp.kd.websocket.interceptor.ApmOutboundChannelInterceptor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.support.AbstractSubscribableChannel;
import org.springframework.web.socket.WebSocketHttpHeaders;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.servlet.context-path=/app",
        "management.endpoints.web.exposure.include=websocketUrl",
        "logging.level.com.dallalix.kidp.kd.websocket.listener=debug"})
@ExtendWith(OutputCaptureExtension.class)
class WebSocketTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    // Several AbstractSubscribableChannel beans exist, so Spring falls back to the field name,
    // clientInboundChannel here and clientOutboundChannel below, to pick the bean.
    @Autowired
    private AbstractSubscribableChannel clientInboundChannel;

    @Autowired
    private AbstractSubscribableChannel clientOutboundChannel;


    private StompClients clients() {
        // Every URL carries /app because of the context path; the STOMP endpoint is /ws/stomp
        // beneath it.
        return new StompClients("http://localhost:" + port + "/app/ws/stomp");
    }

    @Test
    void broadcastsUnicastsAndClientcasts() throws Exception {
        StompClients.assertBroadcastAndUnicast("http://localhost:" + port + "/app/ws/stomp");
        try (StompClients clients = clients()) {
            // This connection sends an Origin of the server's own host and port, as a browser page
            // served by it would.
            WebSocketHttpHeaders browser = new WebSocketHttpHeaders();
            browser.setOrigin("http://localhost:" + port);
            StompSession alice = clients.connect(browser);
            BlockingQueue<String> news = subscribe(alice, "/topic/news");
            // A clientcast without clientId must not reach the topic: the 1-second poll has to
            // come back null.
            send(alice, "/ws/clientcast", "{\"destination\":\"/topic/news\",\"payload\":\"no client\"}");
            assertThat(news.poll(1, TimeUnit.SECONDS)).isNull();
            // With clientId "c-1" the same destination does receive the payload.
            send(alice, "/ws/clientcast", "{\"clientId\":\"c-1\",\"destination\":\"/topic/news\",\"payload\":\"to client\"}");
            assertThat(news.poll(10, TimeUnit.SECONDS)).isEqualTo("to client");
            // with APM on, a body that is no JSON object passes the interceptor as it is
            BlockingQueue<String> carol = subscribe(alice, "/user/carol/queue/inbox");
            send(alice, "/ws/groupcast", "[{\"userId\":\"carol\",\"destination\":\"/queue/inbox\",\"payload\":\"to the group\"}]");
            assertThat(carol.poll(10, TimeUnit.SECONDS)).isEqualTo("to the group");
        }
    }

    @Test
    void tracesFramesFiresSessionListenersAndTellsTheUrl(CapturedOutput output) throws Exception {
        // Exactly one of each APM interceptor is registered; a second registration on either
        // channel would fail these counts.
        assertThat(clientInboundChannel.getInterceptors()).filteredOn(ApmChannelInterceptor.class::isInstance).hasSize(1);
        assertThat(clientOutboundChannel.getInterceptors()).filteredOn(ApmOutboundChannelInterceptor.class::isInstance).hasSize(1);
        try (StompClients clients = clients()) {
            StompSession carol = clients.connect();
            // The bare adapter ignores incoming frames; the subscription exists to fire the
            // subscribe event and, later, the unsubscribe event.
            StompSession.Subscription subscription = carol.subscribe("/topic/apm", new org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter() {
            });
            send(carol, "/ws/broadcast", "{\"destination\":\"/topic/apm\",\"payload\":\"traced\"}");
            // Waits up to 10 seconds for a recorded SEND body that contains both the payload and
            // an "sw8" key, showing the inbound path added the trace field to the JSON body.
            Awaitility.await().atMost(Duration.ofSeconds(10)).until(() -> WebSocketTestApplication.SentPayloads.PAYLOADS.stream()
                    .anyMatch(payload -> payload.contains("traced") && payload.contains("\"sw8\"")));
            subscription.unsubscribe();
        }
        // The disconnect line only appears once the try block has closed the sessions, so it is
        // awaited on its own before the other three lines are checked.
        Awaitility.await().atMost(Duration.ofSeconds(10)).until(() -> output.getOut().contains("WebSocketOnDisconnectEventListener"));
        assertThat(output.getOut()).contains("WebSocketOnConnectEventListener", "WebSocketOnSubscribeEventListener",
                "WebSocketOnUnsubscribeEventListener");

        // TestRestTemplate resolves the path against the server's root including /app; the
        // endpoint reports the full STOMP URL with the context path and the /ws prefix.
        Map<String, Object> url = rest.getForObject("/actuator/websocketUrl", Map.class);
        assertThat(url).containsEntry("url", "/app/ws/stomp").containsEntry("prefix", "/ws");
    }
}
