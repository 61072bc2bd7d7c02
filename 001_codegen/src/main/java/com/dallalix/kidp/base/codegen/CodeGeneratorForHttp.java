/*
 * Reads one database table's metadata over JDBC and renders Velocity templates into Java source
 * files for an entity, repository, service, service impl, DTO and controller under a src/main/java
 * tree. generate(tableName) calls load, builds a template context from this object's own bean
 * properties plus the table, then runs the entity, repository, service, DTO and controller steps
 * in that order. Each step works out its output folder, then writes the file or skips it if it
 * exists, and returns a status line. The controller step parses class names out of the entity and
 * DTO status lines, so those two steps must run first. dataSource and nameStrategy have no
 * defaults and must be set before any generation.
 */
package com.dallalix.kidp.base.codegen;

import com.dallalix.kidp.base.codegen.support.ControllerConfiguration;
import com.dallalix.kidp.base.codegen.support.DTOConfiguration;
import com.dallalix.kidp.base.codegen.support.Table;
import com.dallalix.kidp.base.codegen.support.TableColumn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.BeanMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

@Slf4j

@Accessors(chain = true)
@Data
public class CodeGeneratorForHttp {
    /**
     * Source of connections for load; it is borrowed twice at once while columns are scanned.
     */
    private DataSource dataSource;
    private String author;
    private String now;
    private String tablePrefix;
    /**
     * 包名相关设置
     */
    private String basePackage;

    // 生成代码所在包，为空时使用basePackage
    private String webBasePackage;

    /**
     * When non-empty, output goes to rootDir/serviceProjectName/src/main/java/<path> instead of
     * rootDir/src/main/java/<path>.
     */
    private String serviceProjectName;

    // 此模块名称，代码会生成在对应模块下面
    private String module;

    /**
     * 文件生成相关设置
     */
    private String superEntity;
    private String superRepository;

    // 是否覆盖文件
    private boolean overwritten;
    // 配置生成那些文件
    private boolean generateEntity = true;
    private boolean generateService = true;
    private boolean generateRepository = true;
    private boolean generateServiceImpl = true;
    private boolean generateController = false;
    private boolean generateDto = false;

    private String superService;
    private String superServiceImpl;

    private String superController;

    /**
     * Sub-package suffixes appended under the base path; dots become folders, so "service.impl"
     * gives service/impl.
     */
    private String entityPackage = "entity";
    private String dtoPackage = "dto";
    private String voPackage = "vo";
    private String servicePackage = "service";
    private String serviceImplPackage = "service.impl";
    private String controllerPackage = "controller";
    private String repositoryPackage = "repository";

    /**
     * Template names are looked up through the classpath loader set in getVelocityEngine, so they
     * are classpath-relative.
     */
    private String entityTemplate = "entity.vm";
    private String serviceTemplate = "service.vm";
    private String controllerTemplate = "controller.vm";
    private String repositoryTemplate = "repository.vm";
    private String serviceImplTemplate = "serviceImpl.vm";
    private String dtoTemplate = "dto.vm";

    /**
     * Maps a table name to the entity class name that every generated file name is built from.
     */
    private NameStrategy nameStrategy;

    private VelocityEngine engine;

    /**
     * An empty path; getCanonicalPath resolves it to the process working directory, which becomes
     * the project root.
     */
    private File rootDir = new File("");
    /**
     * Columns left out of the generated model. The list match is exact and case-sensitive, which
     * is why lower and upper case are both listed; a name such as "Id" is still kept.
     */
    private String[] escapeColumns = new String[] {"id", "created_by", "created_time", "updated_by", "updated_time",
            "version", "ID", "CREATED_BY", "CREATED_TIME", "UPDATED_BY", "UPDATED_TIME", "VERSION"};

    /**
     * Registers the classpath loader class under the file loader property and sets UTF-8 for input
     * and output, so templates are read from the classpath rather than from disk.
     */
    private VelocityEngine getVelocityEngine() {
        VelocityEngine engine = new VelocityEngine();
        engine.addProperty("file.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        engine.addProperty("input.encoding", "UTF-8");
        engine.addProperty("output.encoding", "UTF-8");
        return engine;
    }

    /**
     * Returns a Table with exists false and no columns when no table matches. tableName is passed
     * as a JDBC name pattern, and only the first returned row is read.
     */
    public Table load(String tableName) throws SQLException {
        try (Connection connection = dataSource.getConnection();
                ResultSet resultSet = connection.getMetaData().getTables(null, null, tableName, null)) {
            Table table = new Table();
            table.setName(tableName);
            if (resultSet.next()) {
                String remarks = resultSet.getString("REMARKS");
                table.setRemarks(StringUtils.trim(remarks));
                table.setExists(true);
                log.info("==>Scan Table {}", tableName);
                // 扫描所有列
                try (Connection colConnection = dataSource.getConnection();
                        ResultSet colSet = colConnection.getMetaData().getColumns(null, null, tableName, null)) {
                    // Column rows arrive in JDBC metadata order, which ends with ordinal position,
                    // so the column order follows the table definition.
                    while (colSet.next()) {
                        String col = colSet.getString("COLUMN_NAME");

                        // Skipped columns are simply not added, so templates never see them.
                        if (!Arrays.asList(escapeColumns).contains(col)) {
                            String type = colSet.getString("TYPE_NAME");
                            String colRemarks = colSet.getString("REMARKS");
                            log.info("==>{}:{}", col, type);
                            table.getColumns().add(new TableColumn(col, type, StringUtils.trim(colRemarks)));
                        }
                    }
                }
            }
            return table;
        }
    }

    /**
     * Returns a multi-line status text rather than throwing. A missing table or any exception,
     * including IO and SQL errors, becomes a message string.
     */
    public String generate(String tableName) {
        try {
            Table table = load(tableName);
            if (!table.isExists()) {
                log.error("table {} is not found in db", table.getName());
                return "表 " + table.getName() + " 不存在";
            }
            // The BeanMap is copied into a HashMap, so templates see a snapshot of properties such
            // as basePackage, module and author. This one context is shared by the entity,
            // repository, service and service impl steps, while the DTO and controller steps build
            // their own.
            Context context = new VelocityContext(new HashMap<>(new BeanMap(this)));
            context.put("table", table);
            // 需要生成的资源所在包
            String path = basePackage;
            // Example: basePackage "com.a" with module "user" gives "com.a.user", which becomes
            // "com/a/user" below.
            if (StringUtils.isNotEmpty(module)) {
                path = basePackage.concat(".").concat(module);
            }
            // 包名转成路径
            path = path.replace(".", "/");
            // 生成JavaBean
            File parentFile = new File(new File(rootDir.getCanonicalPath(), "src/main/java"), path);
            // The entity result must exist before the controller step, which parses the entity
            // class name from it.
            String entityResult = generateEntity(table, context, path, parentFile);
            // 生成Repository
            String repositoryResult = generateRepository(table, context, path, parentFile);
            // 生成Service
            String serviceResult = generateService(table, context, path, parentFile);
            // 生成默认DTO，DTO是根据数据库结构来写的，复杂的DTO需要根据情况自行修改
            DTOConfiguration dtoConfiguration = new DTOConfiguration();
            // The DTO template receives this configuration as $config, including this flag and the
            // name and table set later.
            dtoConfiguration.setSearch(true);
            String dtoResult = generateDTO(dtoConfiguration, table, path, parentFile);
            // 生成默认Controller
            ControllerConfiguration controllerConfiguration = new ControllerConfiguration();
            // Works whether the entity was written or skipped, since both status lines carry the
            // path. If a step is disabled its result is "", the parse returns null, and the
            // controller gets a null class name.
            controllerConfiguration.setEntityClass(getClassNameFromResult(entityResult));
            controllerConfiguration.setDtoClass(getClassNameFromResult(dtoResult));
            // The VO class is taken from the same DTO result, so it receives the DTO class name.
            controllerConfiguration.setVoClass(getClassNameFromResult(dtoResult));
            String entity = nameStrategy.entity(table.getName());
            char[] chars = entity.toCharArray();
            // Adding 32 turns an ASCII capital into its lower-case letter, e.g. "User" to "user".
            // It only does so when the first character is A to Z, and an empty name throws.
            chars[0] = (char) (chars[0] + 32);
            controllerConfiguration.setMappingPath(String.valueOf(chars));
            String controllerResult = generateController(controllerConfiguration, table, path, parentFile);
            // Disabled steps return "", so they still add empty lines between the CRLF-joined
            // results.
            return StringUtils.joinWith("\r\n", entityResult, repositoryResult, serviceResult, dtoResult,
                    controllerResult);
        } catch (Exception e) {
            log.error("generate excaption {}", e);
            return "生成代码异常，" + e.getMessage();
        }
    }

    /**
     * @Description:根据生成结果解析生成的类名
     */
    private String getClassNameFromResult(String result) {
        // Takes the text after src/main/java with either separator, drops ".java" and turns
        // separators into dots. Example:
        // "【JavaBean生成路径】/w/src/main/java/com/a/user/entity/User.java" gives
        // "com.a.user.entity.User". Returns null when neither marker is present, including for "".
        if (result.indexOf("src\\main\\java\\") != -1) {
            return result.substring(result.indexOf("src\\main\\java\\") + "src\\main\\java\\".length())
                    .replace(".java", "").replace("\\", ".");
        } else if (result.indexOf("src/main/java/") != -1) {
            return result.substring(result.indexOf("src/main/java/") + "src/main/java/".length()).replace(".java", "")
                    .replace("/", ".");
        }
        return null;
    }

    /**
     * path and parentFile are reassigned only locally; Java passes them by value, so the caller's
     * values are unchanged for later steps.
     */
    private String generateService(Table table, Context context, String path, File parentFile) throws IOException {
        Template template = engine.getTemplate(serviceTemplate, StandardCharsets.UTF_8.name());
        String result = "";
        if (generateService) {
            // webBasePackage replaces basePackage for the output path and folder, but module is
            // still appended as a sub-package.
            if (StringUtils.isNotEmpty(webBasePackage)) {
                path = webBasePackage;
                if (StringUtils.isNotEmpty(module)) {
                    path = webBasePackage.concat(".").concat(module);
                }
                path = path.replace(".", "/");
                parentFile = new File(new File(rootDir.getCanonicalPath(), "src/main/java"), path);
            }
            // Uses path as it stands after the webBasePackage override. Example: rootDir /w,
            // serviceProjectName "svc" and path "com/a/user" give /w/svc/src/main/java/com/a/user.
            if (StringUtils.isNotEmpty(serviceProjectName)) {
                parentFile = new File(new File(rootDir.getCanonicalPath(), serviceProjectName),
                        "/src/main/java".concat("/").concat(path));
                parentFile.mkdirs();
            }
            File serviceParent = new File(parentFile, servicePackage.replace(".", "/"));
            serviceParent.mkdirs();
            // The file name is the entity class name plus "Service.java", e.g. UserService.java.
            File serviceFile = new File(serviceParent, nameStrategy.entity(table.getName()).concat("Service.java"));
            // An existing file is skipped when overwritten is false, but the service impl step
            // below still runs.
            if (!overwritten && serviceFile.exists()) {
                log.info("file {} exist, skip to write service", serviceFile.getAbsolutePath());
                result = "【Service已存在，路径是】" + serviceFile.getAbsolutePath();
            } else {
                log.info("prepare to write service file {}", serviceFile.getAbsolutePath());
                result = "【Service生成路径】" + serviceFile.getAbsolutePath();
                // FileWriter truncates any existing file before the template is merged into it.
                try (FileWriter fileWriter = new FileWriter(serviceFile, StandardCharsets.UTF_8)) {
                    template.merge(context, fileWriter);
                }
            }
            // servieceImpl总是跟着Service走的
            String serviceImplResult = generateServiceImpl(table, context, parentFile);
            result = result + "\r\n" + serviceImplResult;
        }
        return result;
    }

    private String generateServiceImpl(Table table, Context context, File parentFile) throws IOException {
        // The template is fetched before the flag check, so it must be resolvable even when this
        // step is disabled; the same holds for the other steps.
        Template template = engine.getTemplate(serviceImplTemplate, StandardCharsets.UTF_8.name());
        String result = "";
        if (generateServiceImpl) {
            File serviceImplParent = new File(parentFile, serviceImplPackage.replace(".", "/"));
            serviceImplParent.mkdirs();
            File serviceImplFile =
                    new File(serviceImplParent, nameStrategy.entity(table.getName()).concat("ServiceImpl.java"));
            if (!overwritten && serviceImplFile.exists()) {
                log.info("file {} exist, skip to write service Impl", serviceImplFile.getAbsolutePath());
                result = "【SericeImpl已存在，路径是】" + serviceImplFile.getAbsolutePath();
            } else {
                log.info("prepare to write service Impl file {}", serviceImplFile.getAbsolutePath());
                result = "【SericeImpl生成路径】" + serviceImplFile.getAbsolutePath();
                try (FileWriter fileWriter = new FileWriter(serviceImplFile, StandardCharsets.UTF_8)) {
                    template.merge(context, fileWriter);
                }
            }
        }
        return result;
    }

    private String generateRepository(Table table, Context context, String path, File parentFile) throws IOException {
        Template template = engine.getTemplate(repositoryTemplate, StandardCharsets.UTF_8.name());
        String result = "";
        if (generateRepository) {
            if (StringUtils.isNotEmpty(webBasePackage)) {
                path = webBasePackage;
                if (StringUtils.isNotEmpty(module)) {
                    path = webBasePackage.concat(".").concat(module);
                }
                path = path.replace(".", "/");
                parentFile = new File(new File(rootDir.getCanonicalPath(), "src/main/java"), path);
            }
            if (StringUtils.isNotEmpty(serviceProjectName)) {
                parentFile = new File(new File(rootDir.getCanonicalPath(), serviceProjectName),
                        "/src/main/java".concat("/").concat(path));
                parentFile.mkdirs();
            }
            File repositoryParent = new File(parentFile, repositoryPackage.replace(".", "/"));
            repositoryParent.mkdirs();
            // The repository file uses the suffix "Dao.java", e.g. UserDao.java, whatever
            // repositoryPackage is.
            File repositoryFile = new File(repositoryParent, nameStrategy.entity(table.getName()).concat("Dao.java"));
            if (!overwritten && repositoryFile.exists()) {
                log.info("file {} exist, skip to write repository", repositoryFile.getAbsolutePath());
                result = "【Dao已存在，路径是】" + repositoryFile.getAbsolutePath();
            } else {
                log.info("prepare to write repository file {}", repositoryFile.getAbsolutePath());
                result = "【Dao生成路径】" + repositoryFile.getAbsolutePath();
                try (FileWriter fileWriter = new FileWriter(repositoryFile, StandardCharsets.UTF_8)) {
                    template.merge(context, fileWriter);
                }
            }
        }
        return result;
    }

    private String generateEntity(Table table, Context context, String path, File parentFile) throws IOException {
        Template template = engine.getTemplate(entityTemplate, StandardCharsets.UTF_8.name());
        String result = "";
        if (generateEntity) {
            if (StringUtils.isNotEmpty(webBasePackage)) {
                path = webBasePackage;
                if (StringUtils.isNotEmpty(module)) {
                    path = webBasePackage.concat(".").concat(module);
                }
                path = path.replace(".", "/");
                parentFile = new File(new File(rootDir.getCanonicalPath(), "src/main/java"), path);
            }
            if (StringUtils.isNotEmpty(serviceProjectName)) {
                parentFile = new File(new File(rootDir.getCanonicalPath(), serviceProjectName),
                        "/src/main/java".concat("/").concat(path));
                parentFile.mkdirs();
            }
            File entityParent = new File(parentFile, entityPackage.replace(".", "/"));
            entityParent.mkdirs();
            // The entity file is named exactly after nameStrategy.entity. Its path, returned in
            // the result, supplies the controller's entity class.
            File entityFile = new File(entityParent, nameStrategy.entity(table.getName()).concat(".java"));
            if (!overwritten && entityFile.exists()) {
                log.info("file {} exist, skip to write entity", entityFile.getAbsolutePath());
                result = "【JavaBean已存在，路径是】" + entityFile.getAbsolutePath();
            } else {
                log.info("prepare to write entity file {}", entityFile.getAbsolutePath());
                result = "【JavaBean生成路径】" + entityFile.getAbsolutePath();
                try (FileWriter fileWriter = new FileWriter(entityFile, StandardCharsets.UTF_8)) {
                    template.merge(context, fileWriter);
                }
            }
        }
        return result;
    }

    /**
     * Standalone DTO entry point that ignores generateDto, webBasePackage and serviceProjectName
     * and writes under basePackage/module. It uses the configuration's own name, which must be
     * non-null, and it reports problems by logging or throwing instead of returning text.
     */
    public void generateDTO(DTOConfiguration dtoConfiguration) throws IOException, SQLException {
        Table table = load(dtoConfiguration.getTable());
        if (!table.isExists()) {
            log.error("table {} is not found in db", table.getName());
            return;
        }
        Context context = new VelocityContext(new HashMap<>(new BeanMap(this)));
        context.put("table", table);
        context.put("config", dtoConfiguration);
        // 需要生成的资源所在包
        String path = basePackage;
        if (StringUtils.isNotEmpty(module)) {
            path = basePackage.concat(".").concat(module);
        }
        // 包名转成路径
        path = path.replace(".", "/");
        File parentFile = new File(new File(rootDir.getCanonicalPath(), "src/main/java"), path);
        generateDTO(context, dtoConfiguration, parentFile);
    }

    public String generateDTO(DTOConfiguration dtoConfiguration, Table table, String path, File parentFile)
            throws IOException, SQLException {
        // Returns "" when DTOs are off, which leaves the controller's DTO and VO class names null
        // in generate.
        if (generateDto) {
            // Overwrites any name and table already on the configuration, e.g. table "user" mapped
            // to "User" gives name "UserDTO".
            dtoConfiguration.setName(nameStrategy.entity(table.getName()) + "DTO");
            dtoConfiguration.setTable(table.getName());
            Context context = new VelocityContext(new HashMap<>(new BeanMap(this)));
            context.put("table", table);
            context.put("config", dtoConfiguration);
            // 需要生成的资源所在包
            if (StringUtils.isNotEmpty(webBasePackage)) {
                path = webBasePackage;
                if (StringUtils.isNotEmpty(module)) {
                    path = webBasePackage.concat(".").concat(module);
                }
                // 包名转成路径
                path = path.replace(".", "/");
                parentFile = new File(new File(rootDir.getCanonicalPath(), "src/main/java"), path);
            }
            if (StringUtils.isNotEmpty(serviceProjectName)) {
                parentFile = new File(new File(rootDir.getCanonicalPath(), serviceProjectName),
                        "/src/main/java".concat("/").concat(path));
                parentFile.mkdirs();
            }
            return generateDTO(context, dtoConfiguration, parentFile);
        }
        return "";
    }

    /**
     * Shared writer for both DTO entry points. The file name comes from
     * dtoConfiguration.getName(), and the log line reuses the word entity for the DTO skip case.
     */
    private String generateDTO(Context context, DTOConfiguration dtoConfiguration, File parentFile)
            throws IOException {
        String result = "";
        Template template = engine.getTemplate(dtoTemplate, StandardCharsets.UTF_8.name());
        File dtoParent = new File(parentFile, dtoPackage.replace(".", "/"));
        dtoParent.mkdirs();
        // Example: name "UserDTO" with dtoPackage "dto" gives <parent>/dto/UserDTO.java.
        File dtoFile = new File(dtoParent, dtoConfiguration.getName().concat(".java"));
        if (!overwritten && dtoFile.exists()) {
            log.info("file {} exist, skip to write entity", dtoFile.getAbsolutePath());
            result = "【DTO已存在，路径是】" + dtoFile.getAbsolutePath();
        } else {
            log.info("prepare to write dto file {}", dtoFile.getAbsolutePath());
            result = "【DTO生成路径】" + dtoFile.getAbsolutePath();
            try (FileWriter fileWriter = new FileWriter(dtoFile, StandardCharsets.UTF_8)) {
                template.merge(context, fileWriter);
            }

        }
        return result;
    }

    public String generateController(ControllerConfiguration controllerConfiguration, Table table, String path,
            File parentFile) throws IOException {
        String result = "";
        if (generateController) {
            // Set first so the controller file name and the template variable both use the entity
            // class name.
            controllerConfiguration.setControllerName(nameStrategy.entity(table.getName()));
            Map map = new HashMap<>(new BeanMap(this));
            // Controller configuration properties are put last, so they replace any generator
            // property that has the same key.
            map.putAll(new BeanMap(controllerConfiguration));
            Context context = new VelocityContext(map);
            context.put("table", table);
            if (StringUtils.isNotEmpty(webBasePackage)) {
                path = webBasePackage;
                if (StringUtils.isNotEmpty(module)) {
                    path = webBasePackage.concat(".").concat(module);
                }
                path = path.replace(".", "/");
                parentFile = new File(new File(rootDir.getCanonicalPath(), "src/main/java"), path);
            }
            if (StringUtils.isNotEmpty(serviceProjectName)) {
                parentFile = new File(new File(rootDir.getCanonicalPath(), serviceProjectName),
                        "/src/main/java".concat("/").concat(path));
                parentFile.mkdirs();
            }
            File controllerParent = new File(parentFile, controllerPackage.replace(".", "/"));
            controllerParent.mkdirs();
            Template template = engine.getTemplate(controllerTemplate, StandardCharsets.UTF_8.name());
            File controllerFile =
                    new File(controllerParent, controllerConfiguration.getControllerName().concat("Controller.java"));
            if (!overwritten && controllerFile.exists()) {
                log.info("file {} exist, skip to write controller", controllerFile.getAbsolutePath());
                result = "【Controller已存在，路径是】" + controllerFile.getAbsolutePath();
            } else {
                log.info("prepare to write controller file {}", controllerFile.getAbsolutePath());
                result = "【Controller生成路径】" + controllerFile.getAbsolutePath();
                try (FileWriter fileWriter = new FileWriter(controllerFile, StandardCharsets.UTF_8)) {
                    template.merge(context, fileWriter);
                }
            }
        }
        return result;
    }

    /**
     * Only the template engine is built here; every other setting comes from field defaults or the
     * chained setters.
     */
    public CodeGeneratorForHttp() {
        engine = getVelocityEngine();
    }
}
