/*
 * Opens STOMP sessions to one application URL over SockJS and closes them together. connect
 * records each session so that close, through try-with-resources, disconnects all of them. The
 * static subscribe and send work on any session; subscribe returns a queue of received bodies as
 * text, which a test polls with a timeout. assertBroadcastAndUnicast bundles the check that both
 * test classes share.
 */
package com.dallalix.kidp.test.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * STOMP clients of a started application, connected over SockJS as browsers do.
 */
class StompClients implements AutoCloseable {

    private final String url;
    private final List<StompSession> sessions = new ArrayList<>();
    /**
     * SockJS with a single WebSocket transport: the client first queries the server's SockJS info
     * path, then opens a WebSocket, and has no other transport to fall back to.
     */
    private final WebSocketStompClient client = new WebSocketStompClient(
            new SockJsClient(Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()))));

    StompClients(String url) {
        this.url = url;
    }

    StompSession connect() throws Exception {
        return connect(new WebSocketHttpHeaders());
    }

    StompSession connect(WebSocketHttpHeaders headers) throws Exception {
        // The empty adapter ignores session-level frames and errors; a connection not completed
        // within 10 seconds makes get throw a TimeoutException, failing the calling test.
        StompSession session = client.connect(url, headers, new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        sessions.add(session);
        return session;
    }

    /**
     * The unbounded queue keeps bodies in arrival order; a poll that times out returns null, which
     * tests use to assert that nothing arrived.
     */
    static BlockingQueue<String> subscribe(StompSession session, String destination) throws InterruptedException {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Asking for byte[] hands the raw body to handleFrame, which decodes it as UTF-8,
                // so a payload such as "to all" comes back as the same string.
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add(new String((byte[]) payload, StandardCharsets.UTF_8));
            }
        });
        // lets the SUBSCRIBE frame reach the broker before anything is sent
        Thread.sleep(300);
        return received;
    }

    /**
     * No receipt is requested, so the call returns before the server has handled the frame;
     * callers wait on a subscription queue instead.
     */
    static void send(StompSession session, String destination, String json) {
        StompHeaders headers = new StompHeaders();
        headers.setDestination(destination);
        headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
        session.send(headers, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A broadcast reaches the topic's subscribers and a unicast only the named user's subscription.
     */
    static void assertBroadcastAndUnicast(String url) throws Exception {
        // Alice and Bob are two separate sessions on the same URL.
        try (StompClients clients = new StompClients(url)) {
            StompSession alice = clients.connect();
            StompSession bob = clients.connect();
            // The topic is subscribed on bob while alice sends, so the check shows a broadcast
            // crossing to another session.
            BlockingQueue<String> news = subscribe(bob, "/topic/news");
            BlockingQueue<String> aliceInbox = subscribe(alice, "/user/alice/queue/inbox");
            BlockingQueue<String> bobInbox = subscribe(bob, "/user/bob/queue/inbox");
            send(alice, "/ws/broadcast", "{\"destination\":\"/topic/news\",\"payload\":\"to all\"}");
            assertThat(news.poll(20, TimeUnit.SECONDS)).isEqualTo("to all");
            // Bob sends the unicast addressed to alice, so its arrival in alice's inbox shows
            // routing follows the userId field, not the sender.
            send(bob, "/ws/unicast", "{\"userId\":\"alice\",\"destination\":\"/queue/inbox\",\"payload\":\"to alice\"}");
            assertThat(aliceInbox.poll(20, TimeUnit.SECONDS)).isEqualTo("to alice");
            // A short 500 ms wait is enough here: bob's inbox must stay empty after the unicast to
            // alice.
            assertThat(bobInbox.poll(500, TimeUnit.MILLISECONDS)).isNull();
        }
    }

    @Override
    public void close() {
        // Disconnects every session opened through connect, in the order they were opened.
        sessions.forEach(StompSession::disconnect);
    }
}
