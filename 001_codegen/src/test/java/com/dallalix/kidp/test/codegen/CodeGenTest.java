/*
 * Checks the code generator end to end in three ways: through the HTTP endpoint of a random-port
 * Spring Boot app, by calling CodeGenerator directly into a temporary folder, and through the
 * naming and type rules alone. Both generating tests read T_ORDER from the test DataSource and
 * then read back the written Java sources. The HTTP test writes under the working directory's
 * src/main/java and nothing here removes those files, so its first call passes overwritten true
 * and earlier runs don't change its outcome.
 */
package com.dallalix.kidp.test.codegen;

import static org.assertj.core.api.Assertions.assertThat;

import com.dallalix.kidp.base.codegen.CodeGenerator;
import com.dallalix.kidp.base.codegen.DefaultNameStrategy;
import com.dallalix.kidp.base.codegen.DefaultTypeMapping;
import com.dallalix.kidp.base.codegen.support.ControllerConfiguration;
import com.dallalix.kidp.base.codegen.support.DTOConfiguration;
import com.dallalix.kidp.base.codegen.support.FieldMatcher;
import com.dallalix.kidp.base.codegen.support.FieldValidation;
import com.dallalix.kidp.base.codegen.support.QueryType;
import com.dallalix.kidp.base.codegen.support.SubMatcher;
import com.dallalix.kidp.base.codegen.support.ValidationType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CodeGenTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private DataSource dataSource;

    private String gen(String table, boolean overwritten) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String body = "{\"author\":\" ann \",\"tableName\":\" " + table + " \",\"basePackage\":\"com.acme.shop\",\"module\":\"sales\","
                + "\"entityPackage\":\"entity\",\"repositoryPackage\":\"dao\",\"tablePrefix\":\"t_\","
                + "\"superEntity\":\"com.dallalix.kidp.base.data.common.entity.CompositeEntity\","
                + "\"superRepository\":\"com.dallalix.kidp.base.data.common.repository.BaseJpaRepository\","
                + "\"superService\":\"com.dallalix.kidp.base.data.common.service.BaseService\","
                + "\"superServiceImpl\":\"com.dallalix.kidp.base.data.common.service.impl.BaseServiceImpl\","
                + "\"generateController\":true,\"overwritten\":" + overwritten + "}";
        return rest.postForObject("/codegen/gen", new HttpEntity<>(body, headers), String.class);
    }

    @Test
    void generatesSixFilesOverHttpAndKeepsExistingOnes() throws Exception {
        String first = gen("T_ORDER", true);
        // Six files, the six paths asserted below, and each line must carry the written-path
        // marker.
        String[] lines = first.split("\r\n");
        assertThat(lines).hasSize(6).allMatch(line -> line.contains("生成路径"));
        // Files land under the base package plus the module, com/acme/shop/sales. entityPackage
        // and repositoryPackage name the entity and dao folders, and the t_ prefix is cut from
        // T_ORDER to give Order.
        String root = new File("").getCanonicalPath() + "/src/main/java/com/acme/shop/sales/";
        assertThat(first).contains(root + "entity/Order.java", root + "dao/OrderDao.java", root + "service/OrderService.java",
                root + "service/impl/OrderServiceImpl.java", root + "dto/OrderDTO.java", root + "controller/OrderController.java");
        String entity = new String(Files.readAllBytes(new File(root + "entity/Order.java").toPath()), StandardCharsets.UTF_8);
        // version must be absent: AbstractEntity, which CompositeEntity extends, already maps it.
        assertThat(entity).contains("package com.acme.shop.sales.entity;", "@author ann", "订单",
                "public class Order extends com.dallalix.kidp.base.data.common.entity.CompositeEntity",
                "private String orderNo;", "private java.math.BigDecimal amount;", "private Boolean paid;",
                "private java.util.Date paidTime;").doesNotContain("version");
        String controller = new String(Files.readAllBytes(new File(root + "controller/OrderController.java").toPath()), StandardCharsets.UTF_8);
        // The request names no DTO or VO class, and the generated OrderDTO fills both of
        // BaseCrudController's last type arguments.
        assertThat(controller).contains("@RequestMapping(\"/order\")",
                "extends com.dallalix.kidp.base.web.controller.BaseCrudController<com.acme.shop.sales.entity.Order, com.acme.shop.sales.dto.OrderDTO, com.acme.shop.sales.dto.OrderDTO>");

        // With overwritten false, all six files already exist, so every line reports that instead.
        // A missing table gets a single message and no file lines, and repeated calls keep
        // answering the same way.
        assertThat(gen("T_ORDER", false).split("\r\n")).hasSize(6).allMatch(line -> line.contains("已存在"));
        assertThat(gen("NOPE", false)).isEqualTo("表 NOPE 不存在");
        for (int i = 0; i < 4; i++) {
            assertThat(gen("T_ORDER", false)).contains("已存在");
        }
    }

    @Test
    void codeGeneratorWritesEachKindOfFile(@TempDir Path dir) throws Exception {
        // An empty superEntity leaves the entity without a superclass, so it must declare its own
        // id. The name strategy uses the same t_ prefix and no entity suffix.
        CodeGenerator generator = new CodeGenerator().setDataSource(dataSource).setAuthor("bo").setBasePackage("com.acme")
                .setWebBasePackage("com.acme").setModule("crm").setSuperEntity("").setTablePrefix("t_").setRootDir(dir.toFile())
                .setNameStrategy(new DefaultNameStrategy("t_", "", new DefaultTypeMapping()));
        // Four files, entity, repository, service and service impl, as checked below; generate
        // writes no DTO or controller here.
        assertThat(generator.generate("T_ORDER").split("\r\n")).hasSize(4);

        // Only the listed fields go into the search DTO, so paid must not appear.
        DTOConfiguration search = new DTOConfiguration().setName("OrderSearch").setTable("T_ORDER").setSearch(true)
                .setFields(Arrays.asList("orderNo", "amount"));
        search.getValidationMap().put("orderNo", Collections.singletonList(
                new FieldValidation().setType(ValidationType.Size).setParams("max = 32").setMessage("too long")));
        // joinedUsingAnd true must render as subMatcherType = LogicType.and, and the sub-matcher's
        // type, name and field as SpecificationMatcher.SubMatcher attributes.
        search.getMatcherMap().put("orderNo", new FieldMatcher().setType(QueryType.starts).setJoinedUsingAnd(true)
                .setSubMatchers(Collections.singletonList(new SubMatcher().setType(QueryType.ne).setName("amount").setField("amount"))));
        generator.generateDTO(search);
        // Given the loaded table and no field list, the form takes the table's columns, paid among
        // them; without setSearch it doesn't extend SearchDTO.
        generator.generateDTO(new DTOConfiguration().setName("OrderForm"), generator.load("T_ORDER"));
        generator.generateController(new ControllerConfiguration().setControllerName("OrderController").setMappingPath("orders")
                .setEntityClass("com.acme.crm.entity.Order").setDtoClass("com.acme.crm.dto.OrderForm").setVoClass("com.acme.crm.dto.OrderSearch"));

        Path crm = dir.resolve("src/main/java/com/acme/crm");
        assertThat(new String(Files.readAllBytes(crm.resolve("entity/Order.java")), StandardCharsets.UTF_8))
                .contains("public class Order {", "private Long id;");
        assertThat(crm.resolve("repository/OrderDao.java")).exists();
        assertThat(crm.resolve("service/OrderService.java")).exists();
        assertThat(crm.resolve("service/impl/OrderServiceImpl.java")).exists();
        assertThat(new String(Files.readAllBytes(crm.resolve("controller/OrderController.java")), StandardCharsets.UTF_8))
                .contains("public class OrderController extends com.dallalix.kidp.base.web.controller.BaseCrudController<com.acme.crm.entity.Order, com.acme.crm.dto.OrderForm, com.acme.crm.dto.OrderSearch>");
        // setModule returns the generator, so the call chains. With an empty module, the
        // controller package is the base package plus controller, with no module segment.
        generator.setModule("").generateController(new ControllerConfiguration().setControllerName("PlainController")
                .setMappingPath("plain").setEntityClass("E").setDtoClass("D").setVoClass("V"));
        assertThat(new String(Files.readAllBytes(dir.resolve("src/main/java/com/acme/controller/PlainController.java")),
                StandardCharsets.UTF_8)).contains("package com.acme.controller;");
        String searchDto = new String(Files.readAllBytes(crm.resolve("dto/OrderSearch.java")), StandardCharsets.UTF_8);
        assertThat(searchDto).contains("extends SearchDTO implements IdAware<Long>, AnnotatedSpecificationQuerySupport<Order>",
                "@javax.validation.constraints.Size(max = 32, message = \"too long\")",
                "@SpecificationMatcher(matcher = QueryType.starts, subMatcherType = LogicType.and, subMatcher = {@SpecificationMatcher.SubMatcher(matcher = QueryType.ne, name = \"amount\", field = \"amount\")})",
                "private String orderNo;", "private java.math.BigDecimal amount;").doesNotContain("paid");
        String form = new String(Files.readAllBytes(crm.resolve("dto/OrderForm.java")), StandardCharsets.UTF_8);
        assertThat(form).contains("public class OrderForm implements IdAware<Long> {", "private Boolean paid;").doesNotContain("SearchDTO");

        // services go under the web base package, also without a service project
        generator.setBasePackage("com.acme.data").generate("T_ORDER");
        // The module is still empty from the PlainController call, which is why no crm folder
        // appears in these paths.
        assertThat(dir.resolve("src/main/java/com/acme/service/OrderService.java")).exists();
        assertThat(dir.resolve("src/main/java/com/acme/service/impl/OrderServiceImpl.java")).exists();
    }

    @Test
    void namesAndTypesFollowTheSchema() {
        DefaultNameStrategy names = new DefaultNameStrategy("t_", "Entity", new DefaultTypeMapping());
        // Prefix removal ignores case; then user_info becomes userInfo and is capitalized.
        assertThat(names.table("t_user_info")).isEqualTo("UserInfo");
        assertThat(names.entity("T_USER_INFO")).isEqualTo("UserInfoEntity");
        assertThat(names.column("CREATED_BY")).isEqualTo("createdBy");
        assertThat(names.trimPackage("com.acme.BaseService")).isEqualTo("BaseService");
        // With no dot, the dot that trimPackage prepends still gives substringAfterLast something
        // to find.
        assertThat(names.trimPackage("BaseService")).isEqualTo("BaseService");
        DefaultTypeMapping types = new DefaultTypeMapping();
        // The order of checks decides these. CHARACTER VARYING hits the CHAR test, BIGINT UNSIGNED
        // is caught before the broader INT test, DATETIME and TIMESTAMP share the date test, and
        // GEOMETRY matches nothing and falls to String.
        assertThat(Arrays.asList("VARCHAR", "CHARACTER VARYING", "BIGINT UNSIGNED", "INT", "TINYINT", "DECIMAL", "NUMERIC",
                "DOUBLE PRECISION", "REAL", "DATETIME", "TIMESTAMP", "BIT", "BOOLEAN", "LONGBLOB", "GEOMETRY"))
                .extracting(types::mapType).containsExactly("String", "String", "Long", "Integer", "Integer",
                        "java.math.BigDecimal", "java.math.BigDecimal", "Double", "Float", "java.util.Date", "java.util.Date",
                        "Boolean", "Boolean", "byte[]", "String");
    }
}
