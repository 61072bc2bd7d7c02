package com.dallalix.kidp.test.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dallalix.ctsp.authz.entity.Authentication;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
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

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    private String body(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void wrapsResponsesAndMapsExceptions() throws Exception {
        JSONObject ok = JSON.parseObject(body(get("/probe/greet").param("name", "ann")));
        assertThat(ok.getLong("timeElapsed")).isNotNull().isGreaterThanOrEqualTo(0);

        JSONObject service = JSON.parseObject(body(get("/probe/service")));
        assertThat(service.getIntValue("status")).isEqualTo(418);
        assertThat(service.getString("code")).isEqualTo("418");
        assertThat(service.getString("message")).isEqualTo("teapot");

        JSONObject violation = JSON.parseObject(body(get("/probe/violation")));
        assertThat(violation.getIntValue("status")).isEqualTo(500);
        assertThat(violation.getString("message")).isEqualTo("name is required");

        assertThat(JSON.parseObject(body(get("/probe/denied"))).getIntValue("status")).isEqualTo(401);
        assertThat(JSON.parseObject(body(get("/probe/no-permission"))).getIntValue("status")).isEqualTo(401);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                new Authentication.User(), null, AuthorityUtils.createAuthorityList("USER")));
        assertThat(JSON.parseObject(body(get("/probe/denied"))).getIntValue("status")).isEqualTo(403);
        assertThat(JSON.parseObject(body(get("/probe/no-permission"))).getIntValue("status")).isEqualTo(403);
    }

    @Test
    void writesEachBodyWithItsJsonProvider() throws Exception {
        assertThat(body(get("/probe/default"))).contains("\"by_fastjson\"").doesNotContain("by_jackson");
        assertThat(body(get("/probe/jackson"))).contains("\"by_jackson\"").doesNotContain("by_fastjson");
    }

    @Test
    void rewriteBeanAnswersInsteadOfTheController() throws Exception {
        assertThat(JSON.parseObject(body(get("/probe/greet").param("name", "ann"))).getString("result")).isEqualTo("rewritten ann");
    }

    @Test
    void proxiesToTheTargetUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", exchange -> {
            String echoed = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Trace") + " " + exchange.getRequestHeaders().getFirst("jwt-token")
                    + " " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            byte[] bytes = echoed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String target = "http://localhost:" + server.getAddress().getPort() + "/echo";
            assertThat(body(post("/proxy").queryParam("a", "1").header("target-url", target).header("X-Trace", "t-1")
                    .header("jwt-token", "secret").contentType(MediaType.TEXT_PLAIN).content("hello")))
                    .isEqualTo("POST a=1 t-1 null hello");
            assertThat(body(delete("/proxy").header("target-url", target))).isEqualTo("DELETE null null null ");
            assertThat(body(get("/proxy"))).isEmpty();
        } finally {
            server.stop(0);
        }
    }
}
