/*
 * Generates a multi-module Maven project into a temporary folder and creates a table in the test
 * context's data source. It then generates entity, DTO and controller sources for that table into
 * the project and runs Maven test-compile on the result in a child process. The order matters: the
 * project must exist before the generators write into its shop-data folder, and the table must
 * exist before CodeGenerator reads it. The final checks confirm that the controller compiled and
 * that no serviceImpl package was produced in the data module.
 */
package com.dallalix.kidp.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dallalix.kidp.base.codegen.CodeGenerator;
import com.dallalix.kidp.base.codegen.DefaultNameStrategy;
import com.dallalix.kidp.base.codegen.DefaultTypeMapping;
import com.dallalix.kidp.base.codegen.ProjectGenerator;
import com.dallalix.kidp.base.codegen.support.ControllerConfiguration;
import com.dallalix.kidp.base.codegen.support.DTOConfiguration;
import com.dallalix.kidp.base.codegen.support.FieldValidation;
import com.dallalix.kidp.base.codegen.support.MavenProject;
import com.dallalix.kidp.base.codegen.support.ValidationType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A generated project, with sources generated from a table in it, compiles against the installed
 * modules (the build's install phase has put them in the local repository before this module).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProjectGenerationTest {

    @Autowired
    private DataSource dataSource;

    /**
     * Every module shares groupId com.acme. As the paths checked below show, the artifactId names
     * the module folder and the package sets the source path: order-service with
     * com.acme.shop.order gives order-service/src/main/java/com/acme/shop/order.
     */
    private static MavenProject project(String artifactId, String packageName) {
        return new MavenProject().setGroupId("com.acme").setArtifactId(artifactId).setPackageName(packageName);
    }

    @Test
    void generatedProjectAndSourcesCompile(@TempDir Path dir) throws Exception {
        // A parent named shop with two service modules plus data, base and liquibase modules;
        // generate writes everything under dir/shop, the folder named after the parent artifactId.
        new ProjectGenerator().setOutputDir(dir.toString())
                .setProject(project("shop", "com.acme.shop"))
                .addModule(project("order-service", "com.acme.shop.order"))
                .addModule(project("user-service", "com.acme.shop.user"))
                .setDataModule(project("shop-data", "com.acme.shop.data"))
                .setBaseModule(project("shop-base", "com.acme.shop.base"))
                .setLiquibaseModule(project("shop-liquibase", "com.acme.shop.liquibase"))
                .generate();
        File root = dir.resolve("shop").toFile();
        // Spot checks, one per kind of module: a service module's Application class, the base
        // module's validation aspect and the liquibase module's initial changelog.
        assertThat(new File(root, "order-service/src/main/java/com/acme/shop/order/Application.java")).exists();
        assertThat(new File(root, "shop-base/src/main/java/com/acme/shop/base/intercepter/ValidatorAspect.java")).exists();
        assertThat(new File(root, "shop-liquibase/src/main/resources/config/liquibase/changelog/00000000000000_initial_schema.xml")).exists();

        // "if not exists" lets the statement run again on a data source that already holds the
        // table, as when another test in the same context created it.
        new JdbcTemplate(dataSource).execute("create table if not exists shop_order (id bigint auto_increment primary key, "
                + "order_no varchar(32), amount decimal(10, 2), created_by varchar(32), created_time timestamp, updated_by varchar(32), "
                + "updated_time timestamp, version bigint)");
        // The controller below names the entity com.acme.shop.data.entity.Order for table
        // shop_order, so this strategy must name entities without the "shop_" prefix for the
        // project to compile.
        CodeGenerator data = new CodeGenerator().setDataSource(dataSource).setBasePackage("com.acme.shop.data")
                .setSuperEntity("com.dallalix.kidp.base.data.common.entity.CompositeEntity")
                .setNameStrategy(new DefaultNameStrategy("shop_", "", new DefaultTypeMapping()))
                .setRootDir(new File(root, "shop-data"));
        // generate returns a text report; the assertion fails if the report contains the marker
        // string.
        assertThat(data.generate("SHOP_ORDER")).doesNotContain("异常");
        // The validation on orderNo, Size with "max = 32", matches the varchar(32) column created
        // above.
        DTOConfiguration dto = new DTOConfiguration().setName("OrderDTO").setTable("SHOP_ORDER").setSearch(true);
        dto.getValidationMap().put("orderNo", Collections.singletonList(new FieldValidation().setType(ValidationType.Size).setParams("max = 32")));
        data.generateDTO(dto);
        // The root dir points at shop-data, yet the check below finds the compiled controller
        // under order-service, so setServiceProjectName chooses the module the controller lands
        // in.
        new CodeGenerator().setWebBasePackage("com.acme.shop.order").setServiceProjectName("order-service")
                .setRootDir(new File(root, "shop-data"))
                .generateController(new ControllerConfiguration().setControllerName("OrderController").setMappingPath("orders")
                        .setEntityClass("com.acme.shop.data.entity.Order").setDtoClass("com.acme.shop.data.dto.OrderDTO")
                        .setVoClass("com.acme.shop.data.dto.OrderDTO"));

        File log = new File(root, "build.log");
        // -B runs Maven in batch mode and -q keeps it quiet; output and errors both go to
        // build.log in the project root.
        Process maven = new ProcessBuilder("mvn", "-B", "-q", "test-compile").directory(root)
                .redirectErrorStream(true).redirectOutput(log).start();
        // waitFor returns false after ten minutes, failing here before exitValue, which would
        // throw on a process that is still running.
        assertThat(maven.waitFor(10, TimeUnit.MINUTES)).isTrue();
        // The log text becomes the assertion description, so a failed build shows Maven's output.
        assertThat(maven.exitValue()).as(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)).isZero();
        assertThat(new File(root, "order-service/target/classes/com/acme/shop/order/controller/OrderController.class")).exists();
        // The data module must compile with no serviceImpl package, so the generation steps above
        // create none there.
        assertThat(new File(root, "shop-data/target/classes/com/acme/shop/data/serviceImpl")).doesNotExist();
    }
}
