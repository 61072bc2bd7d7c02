/*
 * Starts the example application on a random port with all five modules and checks that each one
 * contributed its beans. It expects a Druid data source and exactly one of each module's main
 * beans and endpoints, then calls the ipCounter endpoint over HTTP.
 */
package com.dallalix.kidp.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dallalix.kidp.base.codegen.controller.CodeGenController;
import com.dallalix.kidp.base.data.common.jpql.JpqlQuerySupport;
import com.dallalix.kidp.base.kafka.KafkaAdminClient;
import com.dallalix.kidp.base.web.endpoint.IpCounterEndpoint;
import com.dallalix.kidp.kd.websocket.actuate.endpoint.WebsocketUrlEndpoint;
import com.dallalix.kidp.kd.websocket.service.KdWebSocketService;

import com.alibaba.druid.pool.DruidDataSource;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsWithAllFiveModules() {
        // getBean by type throws unless a single DataSource, or one marked primary, exists, so
        // this also rules out competing data sources.
        assertThat(context.getBean(DataSource.class)).isInstanceOf(DruidDataSource.class);
        assertThat(context.getBeansOfType(CodeGenController.class)).hasSize(1);
        assertThat(context.getBeansOfType(JpqlQuerySupport.class)).hasSize(1);
        assertThat(context.getBeansOfType(KafkaAdminClient.class)).hasSize(1);
        assertThat(context.getBeansOfType(KdWebSocketService.class)).hasSize(1);
        assertThat(context.getBeansOfType(IpCounterEndpoint.class)).hasSize(1);
        assertThat(context.getBeansOfType(WebsocketUrlEndpoint.class)).hasSize(1);
        // A 200 over HTTP shows the ipCounter endpoint is exposed through the web in the example's
        // configuration, not only present as a bean.
        assertThat(rest.getForEntity("/actuator/ipCounter", String.class).getStatusCodeValue()).isEqualTo(200);
    }
}
