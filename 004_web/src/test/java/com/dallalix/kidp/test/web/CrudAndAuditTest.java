/*
 * Integration tests that drive the item controllers through MockMvc and read responses with
 * fastjson. They cover CRUD and list filtering, @Checked validation, tree nesting and audit
 * events. Audit events may arrive after the response, so checks poll RecordingAuditLog's recorded
 * events for up to 10 s. Each test ends by deleting all items and clearing this thread's
 * authentication, since both are shared between tests.
 */
package com.dallalix.kidp.test.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dallalix.ctsp.authz.entity.Authentication;
import com.dallalix.kidp.base.data.common.audit.support.AuditMetaItem;
import com.dallalix.kidp.base.data.common.audit.support.AuditType;
import com.dallalix.kidp.base.web.audit.event.AuditEvent;
import com.dallalix.kidp.base.web.audit.event.AuditParameterRegister;
import com.dallalix.kidp.test.web.WebTestApplication.ItemRepository;
import com.dallalix.kidp.test.web.WebTestApplication.RecordingAuditLog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class CrudAndAuditTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ItemRepository repository;

    @Autowired
    private RecordingAuditLog recordingAuditLog;

    /**
     * The bean named mutedAuditLog, which the audit test expects to receive no events.
     */
    @Autowired
    @Qualifier("mutedAuditLog")
    private RecordingAuditLog mutedAuditLog;

    @Autowired
    private AuditParameterRegister auditParameterRegister;

    @AfterEach
    void clean() {
        repository.deleteAll();
        SecurityContextHolder.clearContext();
    }

    private JSONObject call(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
        // Parses the body whatever the HTTP status; the tests read the status field inside the
        // JSON, not the HTTP code.
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    private static org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder json(
            org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder builder, String body) {
        return builder.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void crudThroughBaseCrudController() throws Exception {
        // A successful create reports status 200 in the body, and its result carries the generated
        // id.
        JSONObject created = call(json(post("/items"), "{\"name\":\"apple\",\"qty\":3}"));
        assertThat(created.getIntValue("status")).isEqualTo(200);
        Long id = created.getJSONObject("result").getLong("id");
        assertThat(id).isNotNull();
        call(json(post("/items"), "{\"name\":\"banana\",\"qty\":9}"));

        assertThat(call(get("/items/" + id)).getJSONObject("result").getString("name")).isEqualTo("apple");
        call(json(put("/items/" + id), "{\"name\":\"apricot\",\"qty\":4}"));
        assertThat(repository.findOne(id).getName()).isEqualTo("apricot");

        // The name prefix apr matches apricot only, so the total is 1.
        JSONObject example = call(get("/items/list").param("f_starts_name", "apr"));
        assertThat(example.getJSONObject("result").getLongValue("total")).isEqualTo(1);
        assertThat(example.getJSONObject("result").getJSONArray("data").getJSONObject(0).getString("name")).isEqualTo("apricot");
        // qty >= 5 matches banana (9) but not apricot (4).
        JSONObject spec = call(get("/items-spec/list").param("f_gte_qty", "5"));
        assertThat(spec.getJSONObject("result").getJSONArray("data").getJSONObject(0).getString("name")).isEqualTo("banana");
        // Two items at one per page give totalPages 2, and the requested pageNo comes back as 1.
        JSONObject plain = call(get("/items-plain/list").param("pageNo", "1").param("pageSize", "1"));
        assertThat(plain.getJSONObject("result").getIntValue("pageNo")).isEqualTo(1);
        assertThat(plain.getJSONObject("result").getIntValue("totalPages")).isEqualTo(2);

        call(delete("/items/" + id));
        assertThat(repository.findOne(id)).isNull();
    }

    @Test
    void refusesABodyFailingItsCheckedConstraint() throws Exception {
        // The body has no name, so the @Checked validation refuses it with status 500 and the
        // constraint's message.
        JSONObject refused = call(json(post("/items"), "{\"qty\":3}"));
        assertThat(refused.getIntValue("status")).isEqualTo(500);
        assertThat(refused.getString("message")).isEqualTo("name is required");
        // Validation runs before the controller method, so nothing is saved.
        assertThat(repository.count()).isZero();
    }

    @Test
    void treeNestsAList() throws Exception {
        Long root = call(json(post("/items"), "{\"name\":\"root\"}")).getJSONObject("result").getLong("id");
        // The leaf's parentId is the root's id, so the leaf nests under it and only the root stays
        // at the top.
        call(json(post("/items"), "{\"name\":\"leaf\",\"parentId\":" + root + "}"));
        JSONObject tree = call(get("/items/tree"));
        assertThat(tree.getJSONArray("result")).hasSize(1);
        assertThat(tree.getJSONArray("result").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"))
                .isEqualTo("leaf");
    }

    private AuditEvent awaitEvent(Predicate<AuditEvent> match) {
        // Polls until some recorded event matches and returns the first match; it fails after 10
        // s.
        return Awaitility.await().atMost(Duration.ofSeconds(10)).until(
                () -> recordingAuditLog.events.stream().filter(match).findFirst().orElse(null), e -> e != null);
    }

    @Test
    void publishesAccessEventsRenderedForEachAuditLogNotExcluded() throws Exception {
        // Registers app = shop, which supplies the $app variable in the access message template.
        auditParameterRegister.addGlobalVar("app", "shop");
        Authentication.User user = new Authentication.User();
        user.setId("u-7");
        user.setName("Uma");
        user.setUsername("uma");
        // Authenticates user u-7 on this thread, the one MockMvc runs the request on.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, AuthorityUtils.createAuthorityList("USER")));

        // The recorded IP is expected to come from the X-FORWARDED-FOR header rather than the
        // remote address.
        call(json(post("/items"), "{\"name\":\"cherry\",\"qty\":1}").header("X-FORWARDED-FOR", "10.1.2.3"));
        AuditEvent access = awaitEvent(e -> e.getType() == AuditType.ACCESS && "10.1.2.3".equals(e.getAuditContext().getIp()));
        assertThat(access.getAuditContext().getUserId()).isEqualTo("u-7");
        assertThat(access.getAuditContext().getAuditUser().getUsername()).isEqualTo("uma");
        assertThat(access.getAuditContext().getIp()).isEqualTo("10.1.2.3");
        assertThat(access.getAuditContext().getUrl()).isEqualTo("/items");
        assertThat(access.getAuditContext().getModule()).isEqualTo("item");
        assertThat(access.getAuditContext().getResponseStatus()).isEqualTo(200);
        assertThat(access.getAuditContext().getResponseRawStatus()).isEqualTo(200);
        // The template $body.name in $app renders to cherry in shop.
        assertThat(access.getAuditContext().getParsedMessage()).isEqualTo("cherry in shop");

        SecurityContextHolder.clearContext();
        call(get("/items/list").header("X-FORWARDED-FOR", "10.3.2.1"));
        // With no authentication in place, the user id is recorded as anonymous.
        assertThat(awaitEvent(e -> e.getType() == AuditType.ACCESS && "10.3.2.1".equals(e.getAuditContext().getIp()))
                .getAuditContext().getUserId()).isEqualTo("anonymous");
        // The muted log is left out of every event, matching commons.audit.exclude-beans.
        assertThat(mutedAuditLog.events).isEmpty();
    }

    @Test
    void auditServicePublishesChangedFieldsAndItsOwnMessage() throws Exception {
        Long id = call(json(post("/items"), "{\"name\":\"date\",\"qty\":5}")).getJSONObject("result").getLong("id");
        call(get("/items/" + id + "/audit"));
        // Only qty differs between the copy and the stored item, so the update event lists exactly
        // one changed field.
        AuditEvent update = awaitEvent(e -> e.getType() == AuditType.UPDATE);
        List<AuditMetaItem> items = update.getAuditMeta().getAuditMetaItemList();
        assertThat(items).extracting(AuditMetaItem::getField, AuditMetaItem::getLabel, AuditMetaItem::getBeforeValue, AuditMetaItem::getAfterValue)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("qty", "数量", "5", "6"));
        assertThat(update.getAuditContext().getUrl()).isEqualTo("/items/" + id + "/audit");
        AuditEvent insert = awaitEvent(e -> e.getType() == AuditType.INSERT);
        // The insert event keeps its message unrendered.
        assertThat(insert.getAuditContext().getMessage()).isEqualTo("copied $new.name");
        // Each event carries its own context object, not a shared one.
        assertThat(insert.getAuditContext().getContext()).isNotSameAs(update.getAuditContext().getContext());
        // The access event for the audit URL keeps the class-level message template, because the
        // method-level AccessLog sets only value.
        assertThat(awaitEvent(e -> e.getType() == AuditType.ACCESS && update.getAuditContext().getUrl().equals(e.getAuditContext().getUrl()))
                .getAuditContext().getMessage()).isEqualTo("$body.name in $app");
    }
}
