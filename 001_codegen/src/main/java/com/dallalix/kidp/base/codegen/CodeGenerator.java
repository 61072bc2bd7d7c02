/*
 * Generates Java source files for a database table by reading its JDBC metadata and merging
 * classpath Velocity templates. load builds a Table from the table and column metadata and drops
 * the audit columns. generate then writes entity, repository, service and service-impl files under
 * rootDir/src/main/java, and the service layer can be moved to webBasePackage or a sibling
 * project. Every template context starts from this generator's own properties, read through a
 * BeanMap, so the chained Lombok setters set both output paths and template variables. DTO and
 * controller generation are separate entry points driven by their own configuration beans, and
 * existing files are kept unless overwritten is true.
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

import org.apache.commons.collections.BeanMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码生成器.
 *
 */
@Data
@Accessors(chain=true)
public class CodeGenerator {

  private static final Logger log = LoggerFactory.getLogger(CodeGenerator.class);

  /**
   * Must be set before load or generate; each load borrows up to two connections from it, held
   * open at the same time.
   */
  private DataSource dataSource;
  private String author;
  private String now;
  private String tablePrefix;

  private String basePackage;
  private String webBasePackage;
  private String serviceProjectName;
  private String module;
  private String superEntity;
  private String superRepository;

  /**
   * When false, any target file that already exists is left as is and only reported.
   */
  private boolean overwritten;

  //生成配置
  private boolean generateEntity = true;
  private boolean generateService = true;
  private boolean generateRepository = true;
  private boolean generateServiceImpl = true;
  /**
   * Defaults to false, unlike the other generate flags; generate itself never reads it.
   */
  private boolean generateController;

  //父类
  private String superService;
  private String superServiceImpl;
  private String superController;

  /**
   * Sub-package names under the base (or module) path; dots become directory separators when the
   * files are placed.
   */
  private String entityPackage = "entity";
  private String dtoPackage = "dto";
  private String voPackage = "vo";
  private String servicePackage = "service";
  private String serviceImplPackage = "service.impl";
  private String controllerPackage = "controller";
  private String repositoryPackage = "repository";

  //模板
  private String entityTemplate = "entity.vm";
  private String serviceTemplate = "service.vm";
  private String controllerTemplate = "controller.vm";
  private String repositoryTemplate = "repository.vm";
  private String serviceImplTemplate = "serviceImpl.vm";
  private String dtoTemplate = "dto.vm";

  /**
   * Its entity(tableName) result is the class-name stem for the entity, Dao, Service and
   * ServiceImpl files, so it must be set before generate.
   */
  private NameStrategy nameStrategy;

  /**
   * Defaults to the process working directory.
   */
  private File rootDir = new File(".");

  //默认过滤 id created_by created_time updated_by updated_time version (大小写两种)
  private String[] escapeColumns = {"id", "created_by", "created_time", "updated_by", "updated_time", "version", "ID", "CREATED_BY", "CREATED_TIME", "UPDATED_BY", "UPDATED_TIME", "VERSION"};

  /**
   * Returns a Table whose exists flag is false and whose column list is empty when getTables finds
   * no row. tableName is passed as a JDBC name pattern, so '_' and '%' in it act as wildcards, and
   * only the first matching row's remarks are used.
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
        // The column scan passes the same name pattern, so with wildcards it can collect columns
        // from more than one matching table.
        try (Connection colConnection = dataSource.getConnection();
            ResultSet colSet = colConnection.getMetaData().getColumns(null, null, tableName, null)) {
          while (colSet.next()) {
            String col = colSet.getString("COLUMN_NAME");
            //escape columns
            if (Arrays.asList(escapeColumns).contains(col)) {
              continue;
            }
            String type = colSet.getString("TYPE_NAME");
            String colRemarks = colSet.getString("REMARKS");
            log.info("==>{}:{}", col, type);
            // StringUtils.trim returns null for null remarks, so a column without a comment
            // carries null.
            table.getColumns().add(new TableColumn(col, type, StringUtils.trim(colRemarks)));
          }
        }
      }
      return table;
    }
  }

  /**
   * Never throws: a missing table or any exception becomes a message string, and on success the
   * result holds one line per step written or skipped.
   */
  public String generate(String tableName) {
    try {
      Table table = load(tableName);
      if (!table.isExists()) {
        log.error("table {} is not found in db", table.getName());
        return "表 " + table.getName() + " 不存在";
      }
      VelocityEngine velocityEngine = getVelocityEngine();
      // The BeanMap exposes every getter of this generator (basePackage, author, tablePrefix and
      // so on) as a template variable, and the HashMap copy takes a snapshot of those values.
      Context context = new VelocityContext(new HashMap<>(new BeanMap(this))); // NOSONAR
      context.put("table", table);

      // Example: basePackage "com.a" and module "sys" give "com/a/sys", so with rootDir "." the
      // base directory is ./src/main/java/com/a/sys.
      String path = basePackage;
      if (StringUtils.isNotEmpty(module)) {
        path = basePackage.concat(".").concat(module);
      }
      path = path.replace(".", "/");

      File parentFile = new File(new File(rootDir, "src/main/java"), path);

      // Steps run in this order. A step whose flag is off returns "", and joinWith still places a
      // separator around it, which leaves an empty line in the result.
      String entityRet = generateEntity(table,velocityEngine,context,parentFile);
      String repositoryRet = generateRepository(table,velocityEngine,context,parentFile);
      String serviceRet = generateService(table,velocityEngine,context,path,parentFile);
      return StringUtils.joinWith("\r\n",entityRet,repositoryRet,serviceRet);
    } catch (Exception e) {
      log.error("generate excaption {}", e);
      return "生成代码异常，" + e.getMessage();
    }
  }

  /**
   * A fresh engine per call, loading templates from the classpath with UTF-8 input and output.
   */
  private VelocityEngine getVelocityEngine() {
    VelocityEngine velocityEngine = new VelocityEngine();
    velocityEngine.addProperty("file.resource.loader.class",
        "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
    velocityEngine.addProperty("input.encoding", "UTF-8");
    velocityEngine.addProperty("output.encoding", "UTF-8");
    return velocityEngine;
  }

  private String generateService(Table table, VelocityEngine velocityEngine, Context context, String path,
      File parentFile) throws IOException {

    // The template is loaded before the flag is checked, so a missing service template fails the
    // whole generate call even when generateService is false.
    Template template = velocityEngine.getTemplate(serviceTemplate, "UTF-8");
    String serviceRet = "";
    if (generateService) {
      //服务层优先使用 webBasePackage
      if (StringUtils.isNotEmpty(webBasePackage)) {
        // The path argument is replaced here. Example: webBasePackage "com.web" with module "sys"
        // gives com/web/sys under rootDir/src/main/java.
        path = webBasePackage;
        if (StringUtils.isNotEmpty(module)) {
          path = webBasePackage.concat(".").concat(module);
        }
        path = path.replace(".", "/");
        parentFile = new File(new File(rootDir, "src/main/java"), path);
      }
      // Places the service in a sibling project. Example: rootDir ".", serviceProjectName "svc"
      // and path "com/a" give ./../svc/src/main/java/com/a.
      if (StringUtils.isNotEmpty(serviceProjectName)) {
        parentFile = new File(new File(rootDir, "../" + serviceProjectName),"/src/main/java".concat("/").concat(path));
        parentFile.mkdirs();
      }
      File serviceLocation = new File(parentFile, servicePackage.replace(".", "/"));
      serviceLocation.mkdirs();
      // The file name is the naming strategy's stem plus "Service.java".
      File serviceFile = new File(serviceLocation, nameStrategy.entity(table.getName()).concat("Service.java"));
      if (!overwritten && serviceFile.exists()) {
        log.info("file {} exist, skip to write service", serviceFile.getAbsolutePath());
        serviceRet = "【Service已存在，路径是】"+ serviceFile.getAbsolutePath();
      } else {
        log.info("prepare to write service file {}", serviceFile.getAbsolutePath());
        serviceRet = "【Service生成路径】"+ serviceFile.getAbsolutePath();
        try (FileWriter fileWriter = new FileWriter(serviceFile, StandardCharsets.UTF_8);) {
          template.merge(context, fileWriter);
        }
      }
      //generate serviceImpl:
      String serviceImplRet = generateServiceImpl(table,velocityEngine,context,parentFile);
      serviceRet = serviceRet + "\r\n" + serviceImplRet;
    }
    return serviceRet;
  }

  private String generateServiceImpl(Table table,VelocityEngine velocityEngine,Context context,File parentFile) throws IOException {
    String serviceImplRet = "";
    // As with the service, the template is loaded even when generateServiceImpl is false.
    Template template = velocityEngine.getTemplate(serviceImplTemplate, "UTF-8");
    if (generateServiceImpl) {
      //generate serviceImpl:
      File serviceImplLocation = new File(parentFile, serviceImplPackage.replace(".", "/"));
      serviceImplLocation.mkdirs();
      File serviceImplFile = new File(serviceImplLocation,
          nameStrategy.entity(table.getName()).concat("ServiceImpl.java"));
      if (!overwritten && serviceImplFile.exists()) {
        log.info("file {} exist, skip to write service Impl", serviceImplFile.getAbsolutePath());
        serviceImplRet = "【SericeImpl已存在，路径是】"+ serviceImplFile.getAbsolutePath();
      } else {
        log.info("prepare to write service Impl file {}", serviceImplFile.getAbsolutePath());
        serviceImplRet = "【SericeImpl生成路径】"+ serviceImplFile.getAbsolutePath();
        try (FileWriter fileWriter = new FileWriter(serviceImplFile, StandardCharsets.UTF_8);) {
          template.merge(context, fileWriter);
        }
      }
    }
    return serviceImplRet;
  }

  private String generateRepository(Table table, VelocityEngine velocityEngine, Context context,
      File parentFile) throws IOException {
    String repositoryRet = "";
    Template template = velocityEngine.getTemplate(repositoryTemplate, "UTF-8");
    if (generateRepository) {
      File repositoryLocation = new File(parentFile, repositoryPackage.replace(".", "/"));
      repositoryLocation.mkdirs();
      // The repository template is written to a file ending in "Dao.java", not "Repository.java".
      File repositoryFile = new File(repositoryLocation, nameStrategy.entity(table.getName()).concat("Dao.java"));
      if (!overwritten && repositoryFile.exists()) {
        log.info("file {} exist, skip to write repository", repositoryFile.getAbsolutePath());
        repositoryRet = "【Dao已存在，路径是】"+ repositoryFile.getAbsolutePath();
      } else {
        log.info("prepare to write repository file {}", repositoryFile.getAbsolutePath());
        repositoryRet = "【Dao生成路径】"+ repositoryFile.getAbsolutePath();
        try (FileWriter fileWriter = new FileWriter(repositoryFile, StandardCharsets.UTF_8);) {
          template.merge(context, fileWriter);
        }
      }
    }
    return repositoryRet;
  }

  private String generateEntity(Table table, VelocityEngine velocityEngine, Context context,
      File parentFile) throws IOException {
    String entityRet = "";
    Template template = velocityEngine.getTemplate(entityTemplate, "UTF-8");
    if (generateEntity) {
      File entityLocation = new File(parentFile, entityPackage.replace(".", "/"));
      entityLocation.mkdirs();
      // The entity file is the bare stem plus ".java", with no suffix.
      File entityFile = new File(entityLocation, nameStrategy.entity(table.getName()).concat(".java"));
      if (!overwritten && entityFile.exists()) {
        log.info("file {} exist, skip to write entity", entityFile.getAbsolutePath());
        entityRet = "【JavaBean已存在，路径是】"+ entityFile.getAbsolutePath();
      } else {
        log.info("prepare to write entity file {}", entityFile.getAbsolutePath());
        entityRet = "【JavaBean生成路径】"+ entityFile.getAbsolutePath();
        try (FileWriter fileWriter = new FileWriter(entityFile, StandardCharsets.UTF_8);) {
          template.merge(context, fileWriter);
        }
      }
    } 
    return entityRet;
  }

  /**
   * Loads the table named in the configuration and returns quietly when it does not exist. The
   * configuration is also put into the context as "config", next to "table".
   */
  public void generateDTO(DTOConfiguration dtoConfiguration) throws IOException, SQLException {
    Table table = load(dtoConfiguration.getTable());
    if (!table.isExists()) {
      log.error("table {} is not found in db", table.getName());
      return;
    }
    VelocityEngine velocityEngine = getVelocityEngine();
    Context context = new VelocityContext(new HashMap<>(new BeanMap(this))); // NOSONAR
    context.put("table", table);
    context.put("config", dtoConfiguration);

    String path = basePackage;
    if (StringUtils.isNotEmpty(module)) {
      path = basePackage.concat(".").concat(module);
    }
    path = path.replace(".", "/");

    File parentFile = new File(new File(rootDir, "src/main/java"), path);

    generateDTO(velocityEngine, context, dtoConfiguration, parentFile);
  }

    /**
     * 生成DTO.
     *
     * @param dtoConfiguration DTO模板Bean.
     * @param table            表实体.
     * @throws IOException  IOException.
     * @throws SQLException SQLException.
     */
    public void generateDTO(DTOConfiguration dtoConfiguration, Table table)
            throws IOException, SQLException {
        VelocityEngine velocityEngine = getVelocityEngine();
        // The configuration's table name is overwritten with the given table's name so that
        // "config" and "table" agree. No database lookup is made, so the table's exists flag is
        // not checked here.
        dtoConfiguration.setTable(table.getName());
        Context context = new VelocityContext(new HashMap<>(new BeanMap(this))); // NOSONAR
        context.put("table", table);
        context.put("config", dtoConfiguration);

        String path = basePackage;
        if (StringUtils.isNotEmpty(module)) {
            path = basePackage.concat(".").concat(module);
        }
        path = path.replace(".", "/");

        File parentFile = new File(new File(rootDir, "src/main/java"), path);

        generateDTO(velocityEngine, context, dtoConfiguration, parentFile);
    }

  /**
   * Shared by both public generateDTO variants. The output file is named after
   * dtoConfiguration.getName() inside the dto sub-package.
   */
  private void generateDTO(VelocityEngine velocityEngine, Context context, DTOConfiguration dtoConfiguration,
      File parentFile) throws IOException {
    Template template = velocityEngine.getTemplate(dtoTemplate, "UTF-8");
    File dtoLocation = new File(parentFile, dtoPackage.replace(".", "/"));
    dtoLocation.mkdirs();
    File dtoFile = new File(dtoLocation, dtoConfiguration.getName().concat(".java"));
    // Unlike the other generators, nothing is returned, so a skipped file shows up only in the
    // log.
    if (!overwritten && dtoFile.exists()) {
      log.info("file {} exist, skip to write entity", dtoFile.getAbsolutePath());
    } else {
      log.info("prepare to write dto file {}", dtoFile.getAbsolutePath());
      try (FileWriter fileWriter = new FileWriter(dtoFile, StandardCharsets.UTF_8);) {
        template.merge(context, fileWriter);
      }
    }
  }

  /**
   * 生成控制器.
   *
   * @param controllerConfiguration 控制器参数
   * @throws IOException 输出异常
   */
  public void generateController(ControllerConfiguration controllerConfiguration) throws IOException {
    VelocityEngine velocityEngine = getVelocityEngine();
    // The controller configuration's properties are added after the generator's, so a property
    // with the same name in the configuration replaces the generator's value. No "table" variable
    // is put in this context.
    Map map = new HashMap<>(new BeanMap(this));
    map.putAll(new BeanMap(controllerConfiguration));
    Context context = new VelocityContext(map); // NOSONAR
    // The controller goes into the controller package, under the module when one is set.
    String path = webBasePackage;
    if (StringUtils.isNotEmpty(module)) {
      path = webBasePackage.concat(".").concat(module);
    }
    // The controller package is part of the path itself, so parentFile is the final directory
    // rather than a base.
    path = path.concat(".").concat(controllerPackage);
    path = path.replace(".", "/");
    File parentFile = new File(new File(rootDir, "src/main/java"), path);
    // Same sibling-project layout as the service. Example: serviceProjectName "svc" with path
    // "com/web/controller" resolves under ../svc/src/main/java/com/web/controller.
    if (StringUtils.isNotEmpty(serviceProjectName)) {
      parentFile = new File(new File(rootDir, "../" + serviceProjectName),
          "/src/main/java/".concat("/").concat(path));
    }
    parentFile.mkdirs();

    Template template = velocityEngine.getTemplate(controllerTemplate, "UTF-8");
    // The file name comes from the configuration's controller name, not from a table name.
    File controllerFile = new File(parentFile, controllerConfiguration.getControllerName().concat(".java"));
    if (!overwritten && controllerFile.exists()) {
      log.info("file {} exist, skip to write controller", controllerFile.getAbsolutePath());
    } else {
      log.info("prepare to write controller file {}", controllerFile.getAbsolutePath());
      try (FileWriter fileWriter = new FileWriter(controllerFile, StandardCharsets.UTF_8);) {
        template.merge(context, fileWriter);
      }
    }
  }
}
