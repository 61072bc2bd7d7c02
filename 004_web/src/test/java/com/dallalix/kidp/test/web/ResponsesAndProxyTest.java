/*
 * Starts the whole Spring Boot application and drives it through MockMvc to check how the web
 * layer answers. Successful results are wrapped with an elapsed time, and service errors,
 * validation failures and access refusals become JSON bodies with matching status. Each endpoint
 * writes with its own JSON converter, and a rewrite bean answers instead of the controller. The
 * /proxy endpoint forwards requests to a URL taken from a header. A test that signs in changes the
 * thread's security context, and signOut clears it after each test.
 */
package com.dallalix.kidp.test.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dallalix.ctsp.authz.entity.Authentication;
import com.dallalix.kidp.base.web.exception.ServiceException;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class ResponsesAndProxyTest {

    @Autowired
    private MockMvc mvc;

    /**
     * Clears the identity that wrapsResponsesAndMapsExceptions sets, so a test run later on the
     * same thread starts anonymous and sees 401 rather than 403.
     */
    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Performs the request and decodes the body as UTF-8 explicitly, rather than with the
     * response's declared encoding.
     */
    private String body(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void wrapsResponsesAndMapsExceptions() throws Exception {
        // /probe/greet is also answered by the rewrite bean, so only the wrapper's timeElapsed
        // field is checked here, not the result.
        JSONObject ok = JSON.parseObject(body(get("/probe/greet").param("name", "ann")));
        assertThat(ok.getLong("timeElapsed")).isNotNull().isGreaterThanOrEqualTo(0);

        // A ServiceException raised with 418 shows up both as the status number and as its string
        // form in the code field.
        JSONObject service = JSON.parseObject(body(get("/probe/service")));
        assertThat(service.getIntValue("status")).isEqualTo(418);
        assertThat(service.getString("code")).isEqualTo("418");
        assertThat(service.getString("message")).isEqualTo("teapot");

        // A failed bean constraint is reported with status 500 and the constraint's own message.
        JSONObject violation = JSON.parseObject(body(get("/probe/violation")));
        assertThat(violation.getIntValue("status")).isEqualTo(500);
        assertThat(violation.getString("message")).isEqualTo("name is required");

        // Unauthenticated, both guarded probes give 401; once a user is put in the context, the
        // same probes give 403.
        assertThat(JSON.parseObject(body(get("/probe/denied"))).getIntValue("status")).isEqualTo(401);
        assertThat(JSON.parseObject(body(get("/probe/no-permission"))).getIntValue("status")).isEqualTo(401);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                new Authentication.User(), null, AuthorityUtils.createAuthorityList("USER")));
        assertThat(JSON.parseObject(body(get("/probe/denied"))).getIntValue("status")).isEqualTo(403);
        assertThat(JSON.parseObject(body(get("/probe/no-permission"))).getIntValue("status")).isEqualTo(403);
    }

    @Test
    void writesEachBodyWithItsJsonProvider() throws Exception {
        // Each probe's body must hold only its own marker, so the converter chosen for that
        // endpoint is visible in the output.
        assertThat(body(get("/probe/default"))).contains("\"by_fastjson\"").doesNotContain("by_jackson");
        assertThat(body(get("/probe/jackson"))).contains("\"by_jackson\"").doesNotContain("by_fastjson");
    }

    @Test
    void rewriteBeanAnswersInsteadOfTheController() throws Exception {
        // GreetingRewrite answers with its prefix, and an exception thrown by the rewrite reaches
        // MVC exception resolution with its message intact.
        assertThat(JSON.parseObject(body(get("/probe/greet").param("name", "ann"))).getString("result")).isEqualTo("rewritten ann");
        assertThat(mvc.perform(get("/probe/rewritten-failure")).andReturn().getResolvedException())
                .isInstanceOf(ServiceException.class).hasMessage("from the rewrite");
    }

    @Test
    void proxiesToTheTargetUrl() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Echoes method, query, X-Trace, jwt-token and body separated by single spaces, so one
        // string shows what the proxy forwarded; a missing part prints as null and an empty body
        // as nothing.
        HttpHandler echo = exchange -> {
            String echoed = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Trace") + " " + exchange.getRequestHeaders().getFirst("jwt-token")
                    + " " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            byte[] bytes = echoed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
        server.createContext("/echo", echo);
        // Replies 404 with its own content type and the Host header it received, so the test can
        // check that status, content type and Host come through the proxy.
        server.createContext("/missing", exchange -> {
            byte[] bytes = exchange.getRequestHeaders().getFirst("Host").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/x-missing");
            exchange.sendResponseHeaders(404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // a target whose certificate no trusted issuer signed
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(getClass().getResourceAsStream("/proxy-target.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The TLS context gets this key store's keys and default trust and randomness; the server
        // only has to present its certificate.
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer untrusted = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        untrusted.setHttpsConfigurator(new HttpsConfigurator(tls));
        untrusted.createContext("/echo", echo);
        untrusted.start();
        try {
            int port = server.getAddress().getPort();
            String target = "http://localhost:" + port + "/echo";
            // Expected "POST a=1 t-1 null hello": the method, query, X-Trace and body reach the
            // target, while jwt-token does not.
            assertThat(body(post("/proxy").queryParam("a", "1").header("target-url", target).header("X-Trace", "t-1")
                    .header("jwt-token", "secret").contentType(MediaType.TEXT_PLAIN).content("hello")))
                    .isEqualTo("POST a=1 t-1 null hello");
            // With no query, headers or body, the echo ends in a trailing space, because the empty
            // body still follows its separator.
            assertThat(body(delete("/proxy").header("target-url", target))).isEqualTo("DELETE null null null ");
            // Without a target-url header, the proxy answers with an empty body.
            assertThat(body(get("/proxy"))).isEmpty();

            // The header is spelled Target-Url here, so the proxy must look it up without regard
            // to case; a client Host header is sent as well.
            MockHttpServletResponse missing = mvc.perform(get("/proxy").header("Target-Url", "http://localhost:" + port + "/missing")
                    .header("Host", "shop.example")).andReturn().getResponse();
            assertThat(missing.getStatus()).isEqualTo(404);
            assertThat(missing.getContentType()).isEqualTo("text/x-missing");
            // The target saw localhost:port, not shop.example, so the proxy sets Host from the
            // target URL.
            assertThat(missing.getContentAsString()).isEqualTo("localhost:" + port);

            assertThat(mvc.perform(get("/proxy").header("target-url", "http://127.0.0.1:" + port + "/echo"))
                    .andReturn().getResponse().getStatus()).isEqualTo(403);
            // The HTTPS target's certificate is not trusted, so the echo must not come back; a
            // call that got through would begin with "GET null".
            assertThat(body(get("/proxy").header("target-url", "https://localhost:" + untrusted.getAddress().getPort() + "/echo")))
                    .doesNotContain("GET null");
        } finally {
            // Stops with no delay, so both ports are freed even when an assertion above fails.
            server.stop(0);
            untrusted.stop(0);
        }
    }
}
