/*
 * Exposes a POST endpoint that turns a request body of generation settings into generated source
 * text. The handler first trims the holder's string settings in place by reflection. It then
 * copies them into a new CodeGeneratorForHttp, together with the injected DataSource, the current
 * date, a name strategy and a fixed list of audit column names. It returns whatever generate
 * yields for the requested table. GenData is the request holder, and replaceBlankSpace accepts any
 * object but is given only that holder here. Each call builds its own generator, so only the
 * DataSource is shared between requests.
 */
package com.dallalix.kidp.base.codegen.controller;

import com.dallalix.kidp.base.codegen.CodeGeneratorForHttp;
import com.dallalix.kidp.base.codegen.DefaultNameStrategy;
import com.dallalix.kidp.base.codegen.DefaultTypeMapping;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CodeGenController {

  /**
   * Injected by Spring and handed to every generator built in codeGen; it is the only field here
   * that requests share.
   */
  @Autowired
  private DataSource dataSource;

  /**
   * Column names passed to the generator as escape columns. Each audit name appears once in upper
   * case and once in lower case, twelve entries in all.
   */
  public static final String[] DEFAULT_AUDIT_TABLE_FIELDS_NAME = new String[]{
      "CREATED_BY", "CREATED_TIME",
      "UPDATED_BY", "UPDATED_TIME",
      "VERSION", "ID",
      "created_by", "created_time",
      "updated_by", "updated_time",
      "version", "id"
  };

  /**
   * Handles POST /codegen/gen and answers as text/plain with the generator's output for
   * genData.getTableName(). Nothing is validated here: after trimming, null or empty settings are
   * passed on as they are.
   */
  @PostMapping(value = "/codegen/gen", produces = "text/plain")
  @ResponseBody
  public String codeGen(@RequestBody GenData genData) {
    // Trimming must happen before the builder chain below reads the getters. A value such as "
    // demo  " then reaches the generator as "demo", and an all-space value becomes an empty
    // string.
    replaceBlankSpace(genData);
    // Settings are chained fluently onto a new generator for this request. The base package is
    // passed both as the base and as the web base package, and the generateController flag drives
    // both the controller and the DTO setting. The date is formatted as year-month-day, with month
    // and day zero-padded.
    final CodeGeneratorForHttp codeGenerator = new CodeGeneratorForHttp()
        .setDataSource(dataSource)
        .setAuthor(genData.getAuthor())
        .setNow(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
        .setBasePackage(genData.getBasePackage())
        .setWebBasePackage(genData.getBasePackage())
        .setServiceProjectName(genData.getServiceProjectName())
        .setModule(genData.getModule())
        .setEntityPackage(genData.getEntityPackage())
        .setRepositoryPackage(genData.getRepositoryPackage())
        .setNameStrategy(new DefaultNameStrategy(genData.getTablePrefix(), genData.getEntitySuffix(), new DefaultTypeMapping()))
        .setSuperEntity(genData.getSuperEntity())
        .setSuperRepository(genData.getSuperRepository())
        .setSuperService(genData.getSuperService())
        .setSuperServiceImpl(genData.getSuperServiceImpl())
        .setEscapeColumns(DEFAULT_AUDIT_TABLE_FIELDS_NAME)
        .setGenerateController(genData.isGenerateController())
        .setGenerateDto(genData.isGenerateController())
        .setOverwritten(genData.isOverwritten());
    // The table name is the only setting passed to generate rather than to a setter; the result is
    // returned unchanged as the response body.
    return codeGenerator.generate(genData.getTableName());
  }

  /**
   * Request holder that the POST body is bound to, through its public no-argument constructor and
   * setters. It carries thirteen string settings and two flags, and fields left unset stay null or
   * false.
   */
  static class GenData {

    private String author;
    private String tableName;
    private String basePackage;
    private String serviceProjectName;
    private String module;
    private String entityPackage;
    private String repositoryPackage;
    private String tablePrefix;
    private String entitySuffix;
    private String superEntity;
    private String superRepository;
    private String superService;
    private String superServiceImpl;
    private boolean overwritten;
    private boolean generateController;

    public GenData() {
    }

    public String getAuthor() {
      return this.author;
    }

    public String getTableName() {
      return this.tableName;
    }

    public String getBasePackage() {
      return this.basePackage;
    }

    public String getServiceProjectName() {
      return this.serviceProjectName;
    }

    public String getModule() {
      return this.module;
    }

    public String getEntityPackage() {
      return this.entityPackage;
    }

    public String getRepositoryPackage() {
      return this.repositoryPackage;
    }

    public String getTablePrefix() {
      return this.tablePrefix;
    }

    public String getEntitySuffix() {
      return this.entitySuffix;
    }

    public String getSuperEntity() {
      return this.superEntity;
    }

    public String getSuperRepository() {
      return this.superRepository;
    }

    public String getSuperService() {
      return this.superService;
    }

    public String getSuperServiceImpl() {
      return this.superServiceImpl;
    }

    public boolean isOverwritten() {
      return this.overwritten;
    }

    public boolean isGenerateController() {
      return this.generateController;
    }

    public void setAuthor(final String author) {
      this.author = author;
    }

    public void setTableName(final String tableName) {
      this.tableName = tableName;
    }

    public void setBasePackage(final String basePackage) {
      this.basePackage = basePackage;
    }

    public void setServiceProjectName(final String serviceProjectName) {
      this.serviceProjectName = serviceProjectName;
    }

    public void setModule(final String module) {
      this.module = module;
    }

    public void setEntityPackage(final String entityPackage) {
      this.entityPackage = entityPackage;
    }

    public void setRepositoryPackage(final String repositoryPackage) {
      this.repositoryPackage = repositoryPackage;
    }

    public void setTablePrefix(final String tablePrefix) {
      this.tablePrefix = tablePrefix;
    }

    public void setEntitySuffix(final String entitySuffix) {
      this.entitySuffix = entitySuffix;
    }

    public void setSuperEntity(final String superEntity) {
      this.superEntity = superEntity;
    }

    public void setSuperRepository(final String superRepository) {
      this.superRepository = superRepository;
    }

    public void setSuperService(final String superService) {
      this.superService = superService;
    }

    public void setSuperServiceImpl(final String superServiceImpl) {
      this.superServiceImpl = superServiceImpl;
    }

    public void setOverwritten(final boolean overwritten) {
      this.overwritten = overwritten;
    }

    public void setGenerateController(final boolean generateController) {
      this.generateController = generateController;
    }

    @Override
    public boolean equals(final Object o) {
      // Checks identity first, then type, then canEqual on the other object, so a subclass that
      // overrides canEqual can refuse equality in both directions. The two flags are compared
      // before the strings. Each pair of strings counts as equal when both are null or when equals
      // holds.
      if (o == this) return true;
      if (!(o instanceof GenData)) return false;
      GenData other = (GenData) o;
      if (!other.canEqual(this)) return false;
      if (this.isOverwritten() != other.isOverwritten()) return false;
      if (this.isGenerateController() != other.isGenerateController()) return false;
      Object this$author = this.getAuthor();
      Object other$author = other.getAuthor();
      if (this$author == null ? other$author != null : !this$author.equals(other$author))
        return false;
      Object this$tableName = this.getTableName();
      Object other$tableName = other.getTableName();
      if (this$tableName == null ? other$tableName != null : !this$tableName.equals(other$tableName))
        return false;
      Object this$basePackage = this.getBasePackage();
      Object other$basePackage = other.getBasePackage();
      if (this$basePackage == null ? other$basePackage != null : !this$basePackage.equals(other$basePackage))
        return false;
      Object this$serviceProjectName = this.getServiceProjectName();
      Object other$serviceProjectName = other.getServiceProjectName();
      if (this$serviceProjectName == null ? other$serviceProjectName != null : !this$serviceProjectName.equals(other$serviceProjectName))
        return false;
      Object this$module = this.getModule();
      Object other$module = other.getModule();
      if (this$module == null ? other$module != null : !this$module.equals(other$module))
        return false;
      Object this$entityPackage = this.getEntityPackage();
      Object other$entityPackage = other.getEntityPackage();
      if (this$entityPackage == null ? other$entityPackage != null : !this$entityPackage.equals(other$entityPackage))
        return false;
      Object this$repositoryPackage = this.getRepositoryPackage();
      Object other$repositoryPackage = other.getRepositoryPackage();
      if (this$repositoryPackage == null ? other$repositoryPackage != null : !this$repositoryPackage.equals(other$repositoryPackage))
        return false;
      Object this$tablePrefix = this.getTablePrefix();
      Object other$tablePrefix = other.getTablePrefix();
      if (this$tablePrefix == null ? other$tablePrefix != null : !this$tablePrefix.equals(other$tablePrefix))
        return false;
      Object this$entitySuffix = this.getEntitySuffix();
      Object other$entitySuffix = other.getEntitySuffix();
      if (this$entitySuffix == null ? other$entitySuffix != null : !this$entitySuffix.equals(other$entitySuffix))
        return false;
      Object this$superEntity = this.getSuperEntity();
      Object other$superEntity = other.getSuperEntity();
      if (this$superEntity == null ? other$superEntity != null : !this$superEntity.equals(other$superEntity))
        return false;
      Object this$superRepository = this.getSuperRepository();
      Object other$superRepository = other.getSuperRepository();
      if (this$superRepository == null ? other$superRepository != null : !this$superRepository.equals(other$superRepository))
        return false;
      Object this$superService = this.getSuperService();
      Object other$superService = other.getSuperService();
      if (this$superService == null ? other$superService != null : !this$superService.equals(other$superService))
        return false;
      Object this$superServiceImpl = this.getSuperServiceImpl();
      Object other$superServiceImpl = other.getSuperServiceImpl();
      if (this$superServiceImpl == null ? other$superServiceImpl != null : !this$superServiceImpl.equals(other$superServiceImpl))
        return false;
      return true;
    }

    /**
     * Returns true for any GenData, subclasses included; equals calls it on the other object so
     * the relation stays symmetric.
     */
    protected boolean canEqual(final Object other) {
      return other instanceof GenData;
    }

    @Override
    public int hashCode() {
      // Each field is folded in as result * 59 + part, where a true flag adds 79, a false flag 97
      // and a null string 43. With every field null and both flags false: 1*59+97 = 156, then
      // 156*59+97 = 9301, then the null author gives 9301*59+43 = 548802, and so on. Int overflow
      // simply wraps. The fields used are exactly those compared in equals, so equal objects get
      // equal hashes.
      final int PRIME = 59;
      int result = 1;
      result = result * PRIME + (this.isOverwritten() ? 79 : 97);
      result = result * PRIME + (this.isGenerateController() ? 79 : 97);
      Object $author = this.getAuthor();
      result = result * PRIME + ($author == null ? 43 : $author.hashCode());
      Object $tableName = this.getTableName();
      result = result * PRIME + ($tableName == null ? 43 : $tableName.hashCode());
      Object $basePackage = this.getBasePackage();
      result = result * PRIME + ($basePackage == null ? 43 : $basePackage.hashCode());
      Object $serviceProjectName = this.getServiceProjectName();
      result = result * PRIME + ($serviceProjectName == null ? 43 : $serviceProjectName.hashCode());
      Object $module = this.getModule();
      result = result * PRIME + ($module == null ? 43 : $module.hashCode());
      Object $entityPackage = this.getEntityPackage();
      result = result * PRIME + ($entityPackage == null ? 43 : $entityPackage.hashCode());
      Object $repositoryPackage = this.getRepositoryPackage();
      result = result * PRIME + ($repositoryPackage == null ? 43 : $repositoryPackage.hashCode());
      Object $tablePrefix = this.getTablePrefix();
      result = result * PRIME + ($tablePrefix == null ? 43 : $tablePrefix.hashCode());
      Object $entitySuffix = this.getEntitySuffix();
      result = result * PRIME + ($entitySuffix == null ? 43 : $entitySuffix.hashCode());
      Object $superEntity = this.getSuperEntity();
      result = result * PRIME + ($superEntity == null ? 43 : $superEntity.hashCode());
      Object $superRepository = this.getSuperRepository();
      result = result * PRIME + ($superRepository == null ? 43 : $superRepository.hashCode());
      Object $superService = this.getSuperService();
      result = result * PRIME + ($superService == null ? 43 : $superService.hashCode());
      Object $superServiceImpl = this.getSuperServiceImpl();
      result = result * PRIME + ($superServiceImpl == null ? 43 : $superServiceImpl.hashCode());
      return result;
    }

    @Override
    public String toString() {
      // Lists every field, with the flags last; unset strings print as null.
      return "CodeGenController.GenData(" +
          "author=" + this.getAuthor() +
          ", tableName=" + this.getTableName() +
          ", basePackage=" + this.getBasePackage() +
          ", serviceProjectName=" + this.getServiceProjectName() +
          ", module=" + this.getModule() +
          ", entityPackage=" + this.getEntityPackage() +
          ", repositoryPackage=" + this.getRepositoryPackage() +
          ", tablePrefix=" + this.getTablePrefix() +
          ", entitySuffix=" + this.getEntitySuffix() +
          ", superEntity=" + this.getSuperEntity() +
          ", superRepository=" + this.getSuperRepository() +
          ", superService=" + this.getSuperService() +
          ", superServiceImpl=" + this.getSuperServiceImpl() +
          ", overwritten=" + this.isOverwritten() +
          ", generateController=" + this.isGenerateController() +
          ")";
    }
  }


  // Trims every declared String field of the given object in place.
  private static Object replaceBlankSpace(Object object) {
    // getDeclaredFields covers only fields declared on the object's own class, so String fields
    // inherited from a superclass are left as they are. For GenData, this covers all thirteen
    // string fields.
    Field[] fields = object.getClass().getDeclaredFields();
    for (Field field : fields) {
      if (field.getType().equals(String.class)) {
        // Required because the fields are private; without it, get and set would throw
        // IllegalAccessException.
        field.setAccessible(true);
        String string;
        try {
          string = (String) field.get(object);
          // Null and empty values skip trimming and are written back unchanged. Any other value
          // loses its leading and trailing whitespace and control characters through
          // StringUtils.trim.
          if (StringUtils.isNotEmpty(string)) {
            string = StringUtils.trim(string);
          }
          // The value is written back even when trimming changed nothing.
          field.set(object, string);
        } catch (IllegalAccessException e) {
          // If reading or writing one field fails, the stack trace is printed and the loop goes on
          // to the next field; this exception does not reach the caller.
          e.printStackTrace();
        }
      }
    }
    // Returns the same instance it received, now modified.
    return object;
  }
}
