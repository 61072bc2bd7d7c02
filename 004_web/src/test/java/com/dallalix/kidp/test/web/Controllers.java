/*
 * Test controllers for the web module. ItemController and two siblings inherit CRUD and list
 * endpoints from BaseCrudController and differ only in the search DTO type they declare.
 * ProbeController returns fixed bodies or throws chosen exceptions so tests can check
 * serialisation and error responses. Body names its one field differently for Jackson and for
 * fastjson, so a response shows which serializer wrote it.
 */
package com.dallalix.kidp.test.web;

import com.alibaba.fastjson.annotation.JSONField;
import com.dallalix.ctsp.authz.exception.NoPermissionAccessException;
import com.dallalix.ctsp.web.controller.message.ResponseMessage;
import com.dallalix.kidp.base.data.common.audit.support.AccessLog;
import com.dallalix.kidp.base.data.common.dto.SearchDTO;
import com.dallalix.kidp.base.web.audit.service.AuditService;
import com.dallalix.kidp.base.web.controller.BaseCrudController;
import com.dallalix.kidp.base.web.exception.ServiceException;
import com.dallalix.kidp.base.web.support.ExResponseMessage;
import com.dallalix.kidp.test.web.WebTestApplication.ItemSearch;
import com.dallalix.kidp.test.web.WebTestApplication.ItemSpecSearch;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

public class Controllers {

    /**
     * CrudAndAuditTest expects this template rendered with the request body's name and the global
     * app variable, e.g. cherry in shop.
     */
    @RestController
    @RequestMapping("/items")
    @AccessLog(module = "item", message = "$body.name in $app")
    public static class ItemController extends BaseCrudController<Item, ItemDTO, ItemSearch> {

        @Autowired
        private AuditService<Item> auditService;

        @GetMapping("/tree")
        public ResponseMessage tree() {
            // Feeds tree only the first page of at most 100 items, converted to ItemDTO, so any
            // items beyond 100 are left out of the tree.
            return tree(context -> convertTo(new SearchDTO(), ItemDTO.class,
                    baseService.findAll(PageRequest.of(0, 100)).getContent()));
        }

        @AccessLog(value = "audit update")
        @GetMapping("/{id}/audit")
        public ResponseMessage<String> auditUpdate(@PathVariable("id") Long id) {
            // The copy keeps the name and adds one to qty, so the update audit lists qty alone,
            // e.g. 5 before and 6 after.
            Item before = baseService.findById(id);
            Item after = new Item();
            after.setName(before.getName());
            after.setQty(before.getQty() + 1);
            auditService.logUpdate(after, before);
            // The message goes in as literal text; the test expects it stored as copied $new.name,
            // not rendered.
            auditService.logInsert(after, "copied $new.name");
            return ResponseMessage.ok("logged");
        }
    }

    @RestController
    @RequestMapping("/items-spec")
    public static class ItemSpecController extends BaseCrudController<Item, ItemDTO, ItemSpecSearch> {
    }

    @RestController
    @RequestMapping("/items-plain")
    public static class ItemPlainController extends BaseCrudController<Item, ItemDTO, SearchDTO> {
    }

    @Data
    @AllArgsConstructor
    public static class Body {
        /**
         * Jackson writes this field as by_jackson and fastjson writes it as by_fastjson.
         */
        @JsonProperty("by_jackson")
        @JSONField(name = "by_fastjson")
        private String value;
    }

    @RestController
    @RequestMapping("/probe")
    public static class ProbeController {

        @Autowired
        private Validator validator;

        @GetMapping("/greet")
        public ResponseMessage<String> greet(@RequestParam("name") String name) {
            return ResponseMessage.ok("hello " + name);
        }

        @GetMapping("/default")
        public ResponseMessage<Body> byDefault() {
            return ResponseMessage.ok(new Body("x"));
        }

        @GetMapping("/jackson")
        public ResponseMessage<Body> byJackson() {
            // Same body as /default but wrapped by asJackson, so comparing the two shows which
            // field name each path produces.
            return ExResponseMessage.asJackson(ResponseMessage.ok(new Body("x")));
        }

        @GetMapping("/service")
        public ResponseMessage<String> service() {
            // Gives a status of 418 with the message teapot for the global handler to answer.
            throw new ServiceException(418, "teapot");
        }

        @GetMapping("/rewritten-failure")
        public ResponseMessage<String> rewrittenFailure() {
            return ResponseMessage.ok("not rewritten");
        }

        @GetMapping("/violation")
        public ResponseMessage<String> violation() {
            // Validating an empty ItemDTO yields real violations from ItemDTO's own constraints.
            throw new ConstraintViolationException(validator.validate(new ItemDTO()));
        }

        @GetMapping("/denied")
        public ResponseMessage<String> denied() {
            throw new AccessDeniedException("no");
        }

        @GetMapping("/no-permission")
        public ResponseMessage<String> noPermission() {
            throw new NoPermissionAccessException("no");
        }
    }
}
