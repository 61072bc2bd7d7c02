/*
 * Boots the application and checks web parts that lie outside a single request/response. These
 * are: the required beans, how the taskExecutor carries the caller's request attributes and
 * security context into pooled tasks, and how it runs tasks on the caller once full. The file also
 * covers the per-address counter behind /actuator/ipCounter, XLSX export driven by @Column
 * annotations, bean validation that throws ServiceException, and the multipart resolver type. The
 * async test binds state to the test thread and removes it in finally, so later tests on the same
 * thread are unaffected.
 */
package com.dallalix.kidp.test.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dallalix.kidp.base.data.common.export.Column;
import com.dallalix.kidp.base.data.common.export.ExportConverter;
import com.dallalix.kidp.base.web.audit.AuditInterceptor;
import com.dallalix.kidp.base.web.exception.ServiceException;
import com.dallalix.kidp.base.web.intercepter.DefaultValidatorAspect;
import com.dallalix.kidp.base.web.rewrite.RewriteAspect;
import com.dallalix.kidp.base.web.utils.ExcelExportUtils;
import com.dallalix.kidp.base.web.utils.ValidateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

@SpringBootTest
@AutoConfigureMockMvc
class WebPartsTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private MockMvc mvc;

    /**
     * Selected by the bean name taskExecutor; this is the pool whose context passing the test
     * checks.
     */
    @Autowired
    @Qualifier("taskExecutor")
    private Executor taskExecutor;

    @Test
    void configuresTheWebBeansAndHandsContextsToAsyncWork() throws Exception {
        assertThat(context.getBean(AuditInterceptor.class)).isNotNull();
        assertThat(context.getBean(RestTemplate.class)).isNotNull();
        assertThat(context.getBean(DefaultValidatorAspect.class)).isNotNull();
        assertThat(context.getBean(RewriteAspect.class)).isNotNull();

        // Binds a request and an identity to this thread before submitting, so the task can show
        // whether both reached the pool thread.
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("vic", null));
        try {
            CompletableFuture<String> seen = new CompletableFuture<>();
            // Compares the request by reference, so "true" means the very same object reached the
            // worker.
            taskExecutor.execute(() -> seen.complete(SecurityContextHolder.getContext().getAuthentication().getName() + " "
                    + (((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest() == request)));
            // A bounded wait, so a task that never runs fails the test instead of hanging it.
            assertThat(seen.get(5, TimeUnit.SECONDS)).isEqualTo("vic true");

            // Once all 10 threads are busy and the 200-slot queue is full, a task runs on this
            // thread, which keeps its own request and identity afterwards.
            Thread caller = Thread.currentThread();
            // Set by whichever task finds itself on the caller thread; the loop stops as soon as
            // that happens.
            AtomicBoolean ranHere = new AtomicBoolean();
            CountDownLatch release = new CountDownLatch(1);
            try {
                // By the figures above, 210 blocked tasks fill the threads and the queue, and the
                // next one runs here, well under the 300 cap.
                for (int i = 0; i < 300 && !ranHere.get(); i++) {
                    taskExecutor.execute(() -> {
                        // The caller-run task returns at once, because awaiting the latch here
                        // would block the only thread that can release it.
                        if (Thread.currentThread() == caller) {
                            ranHere.set(true);
                            return;
                        }
                        // Tasks on pool threads park on the latch, so the pool stays saturated
                        // while the loop keeps submitting.
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag instead of swallowing it.
                            Thread.currentThread().interrupt();
                        }
                    });
                }
            } finally {
                // Releases every parked worker even if the loop throws, so no pool thread is left
                // blocked for later tests.
                release.countDown();
            }
            assertThat(ranHere).isTrue();
            assertThat(((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest()).isSameAs(request);
            assertThat(SecurityContextHolder.getContext().getAuthentication().getName()).isEqualTo("vic");
        } finally {
            // Removes the thread-bound request and identity so later tests on this thread start
            // clean.
            RequestContextHolder.resetRequestAttributes();
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void countsRequestsPerClientUpToTheCapacity() throws Exception {
        // Clears counts left by earlier requests in the shared context before counting.
        mvc.perform(delete("/actuator/ipCounter"));
        for (String ip : Arrays.asList("127.0.0.1", "127.0.0.1", "127.0.0.2", "127.0.0.3")) {
            // The post-processor sets the remote address, which is what the counter keys on.
            mvc.perform(get("/probe/default").with(r -> {
                r.setRemoteAddr(ip);
                return r;
            }));
        }
        JSONObject counts = JSON.parseObject(mvc.perform(get("/actuator/ipCounter")).andReturn().getResponse().getContentAsString());
        assertThat(counts.keySet()).containsExactlyInAnyOrder("127.0.0.1", "127.0.0.2");
        assertThat(counts.getJSONObject("127.0.0.1").getIntValue("count")).isEqualTo(2);
        // Each entry also records a maxCost value next to its count.
        assertThat(counts.getJSONObject("127.0.0.1").getLong("maxCost")).isNotNull();

        mvc.perform(delete("/actuator/ipCounter"));
        // After DELETE, the counter serializes as an empty JSON object.
        assertThat(mvc.perform(get("/actuator/ipCounter")).andReturn().getResponse().getContentAsString()).isEqualTo("{}");
    }

    public static class Upper implements ExportConverter<String, String> {
        @Override
        public String convert(String value) {
            return value.toUpperCase();
        }
    }

    @Data
    @AllArgsConstructor
    public static class Line {
        @Column(index = 2, label = "Quantity")
        private Integer qty;
        @Column(index = 1, label = "Name", converter = Upper.class)
        private String name;
        private String note;
    }

    @Test
    void exportsBeansToXlsx() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the workbook to memory so that POI can reopen it and read it back.
        context.getBean(ExcelExportUtils.class).exportList(Arrays.asList(new Line(3, "pen", "x"), new Line(7, "ink", "y")), out);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(0);
            assertThat(header.getCell(0).getStringCellValue()).isEqualTo("Name");
            assertThat(header.getCell(1).getStringCellValue()).isEqualTo("Quantity");
            // "pen" is written as "PEN" through Upper, and qty stays numeric, so 3 reads back as
            // 3.0.
            assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("PEN");
            assertThat(sheet.getRow(1).getCell(1).getNumericCellValue()).isEqualTo(3.0);
            assertThat(sheet.getRow(2).getCell(0).getStringCellValue()).isEqualTo("INK");
            // A header plus two data rows; nothing is written after the second item.
            assertThat(sheet.getRow(3)).isNull();
        }
    }

    @Test
    void validatesBeansAndUsesTheStandardMultipartResolver() {
        ValidateUtils validateUtils = context.getBean(ValidateUtils.class);
        // A null bean is rejected with ServiceException rather than passing.
        assertThatThrownBy(() -> validateUtils.validate(null)).isInstanceOf(ServiceException.class);
        // A blank name reports the @NotBlank message declared on ItemDTO.
        assertThatThrownBy(() -> validateUtils.validate(new ItemDTO())).isInstanceOf(ServiceException.class)
                .hasMessage("name is required");
        ItemDTO valid = new ItemDTO();
        valid.setName("ok");
        // A valid DTO returns without throwing.
        validateUtils.validate(valid);
        assertThat(context.getBean("multipartResolver")).isInstanceOf(StandardServletMultipartResolver.class);
    }
}
