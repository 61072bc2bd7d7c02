/*
 * Spring Boot application that the web tests start. It scans entities and nested JPA repositories,
 * creating repositories through JpqlJpaRepositoryFactoryBean. It declares Item's repository and
 * service and two search forms. It registers the fastjson converter, a rewrite bean and two
 * recording audit logs. GreetingRewrite answers calls meant for the probe controller, and each
 * RecordingAuditLog keeps what it logged so tests can inspect audit events.
 */
package com.dallalix.kidp.test.web;

import com.dallalix.ctsp.starter.springboot.convert.FastJsonHttpMessageConverter;
import com.dallalix.ctsp.web.controller.message.ResponseMessage;
import com.dallalix.kidp.base.data.common.dto.SearchDTO;
import com.dallalix.kidp.base.data.common.jpa.JpqlJpaRepositoryFactoryBean;
import com.dallalix.kidp.base.data.common.query.ExampleQuerySupport;
import com.dallalix.kidp.base.data.common.query.SpecificationQuerySupport;
import com.dallalix.kidp.base.data.common.repository.BaseJpaRepository;
import com.dallalix.kidp.base.data.common.service.BaseService;
import com.dallalix.kidp.base.data.common.service.impl.BaseServiceImpl;
import com.dallalix.kidp.base.web.audit.event.AuditEvent;
import com.dallalix.kidp.base.web.audit.impl.DefaultAuditLog;
import com.dallalix.kidp.base.web.audit.service.AuditLog;
import com.dallalix.kidp.base.web.exception.ServiceException;
import com.dallalix.kidp.base.web.rewrite.Rewrite;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.stereotype.Service;

@SpringBootApplication
@EntityScan
@EnableJpaRepositories(considerNestedRepositories = true, repositoryFactoryBeanClass = JpqlJpaRepositoryFactoryBean.class)
public class WebTestApplication {

    public interface ItemRepository extends BaseJpaRepository<Item> {
    }

    public interface ItemService extends BaseService<Item> {
    }

    @Service
    public static class ItemServiceImpl extends BaseServiceImpl<Item> implements ItemService {
    }

    @Data
    public static class ItemSearch extends SearchDTO implements ExampleQuerySupport<Item> {
        private String f_starts_name;
    }

    @Data
    public static class ItemSpecSearch extends SearchDTO implements SpecificationQuerySupport<Item> {
        private Integer f_gte_qty;
    }

    /**
     * Logs as the default does and keeps each event it was given.
     */
    public static class RecordingAuditLog extends DefaultAuditLog<Object> {
        /**
         * Copy-on-write, so a test can read the list while logging threads append to it.
         */
        public final List<AuditEvent> events = new CopyOnWriteArrayList<>();

        @Override
        public void log(AuditEvent auditEvent) {
            // Default logging runs first, and only then is the event kept.
            super.log(auditEvent);
            events.add(auditEvent);
        }
    }

    /**
     * The probe controller's greet and rewrittenFailure calls are answered by these methods
     * instead, as ResponsesAndProxyTest checks.
     */
    @Rewrite(Controllers.ProbeController.class)
    public static class GreetingRewrite {
        public ResponseMessage<String> greet(String name) {
            return ResponseMessage.ok("rewritten " + name);
        }

        public ResponseMessage<String> rewrittenFailure() {
            // Throws with 418, so the test can see that an exception from the rewrite reaches
            // exception resolution.
            throw new ServiceException(418, "from the rewrite");
        }
    }

    @Bean
    FastJsonHttpMessageConverter fastJsonHttpMessageConverter() {
        return new FastJsonHttpMessageConverter();
    }

    @Bean
    RecordingAuditLog recordingAuditLog() {
        return new RecordingAuditLog();
    }

    @Bean
    RecordingAuditLog mutedAuditLog() {
        return new RecordingAuditLog();
    }
}
