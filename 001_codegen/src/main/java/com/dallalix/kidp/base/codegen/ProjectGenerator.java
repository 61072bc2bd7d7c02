/*
 * Renders Velocity templates from the classpath into a multi-module Maven project tree on disk.
 * Callers fill the generator through the chained setters and addModule, then call generate.
 * generate copies every bean property into one shared Velocity context, writes the root pom, then
 * renders each ordinary module, then the data, base and liquibase modules when they are set. Each
 * module gets its own directory under outputDir/<project artifactId>. Every helper creates its
 * directories before it merges templates into files, and FileWriter replaces any existing file of
 * the same name.
 */
package com.dallalix.kidp.base.codegen;

import com.dallalix.kidp.base.codegen.support.DataConfiguration;
import com.dallalix.kidp.base.codegen.support.MavenProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.BeanMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

public class ProjectGenerator {

    /**
     * Root project. Its artifactId names the top output directory, so generate throws
     * NullPointerException when this is unset.
     */
    private MavenProject project;
    /**
     * The data, base and liquibase modules are optional; generate skips any that is null.
     */
    private MavenProject dataModule;
    private MavenProject baseModule;
    private MavenProject liquibaseModule;
    /**
     * Ordinary modules, each rendered with the common module templates. setModules replaces this
     * list, so a null list makes generate throw.
     */
    private List<MavenProject> modules = new ArrayList<>();
    /**
     * Parent of the root directory. When it is null, new File(null, name) acts like new
     * File(name), so output lands relative to the working directory.
     */
    private String outputDir;
    /**
     * Reaches templates only as the dataConfig key of the BeanMap snapshot taken in generate.
     */
    private DataConfiguration dataConfig = new DataConfiguration();


    public void generate() throws IOException {
        // Binds the resource loader named file to ClasspathResourceLoader, so template paths such
        // as /project/pom.xml.vm are looked up on the classpath rather than the filesystem.
        VelocityEngine ve = new VelocityEngine();
        ve.addProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        ve.addProperty(VelocityEngine.INPUT_ENCODING, "UTF-8");
        ve.addProperty(VelocityEngine.OUTPUT_ENCODING, "UTF-8");



        // BeanMap gives one key per readable property, such as project, modules and dataConfig.
        // Copying it into a HashMap fixes the values at this moment, so setter calls made during
        // generation never reach the templates.
        final Context context = new VelocityContext(new HashMap<>(new BeanMap(this)));

        // mkdirs failures are ignored here; they surface later as a FileNotFoundException (an
        // IOException) when a FileWriter cannot open its file.
        File root = new File(outputDir, project.getArtifactId());
        root.mkdirs();

        // The root pom is written before any module, into the directory created above.
        generateMainProject(ve, context, root);
        for (MavenProject module : modules) {
            // Templates read the current ordinary module under the key module. The key is never
            // cleared, so with modules [a, b] the data, base and liquibase templates still see b
            // under it.
            context.put("module", module);
            // Module directories are direct children of root, named by artifactId. Two modules
            // with the same artifactId share a directory, and the later one overwrites the earlier
            // one's files.
            File moduleRoot = new File(root, module.getArtifactId());
            generateModule(ve, context, module, moduleRoot);
        }

        // These modules are passed only as parameters, not put under module, so their templates
        // must reach them through the dataModule, baseModule and liquibaseModule keys of the
        // snapshot.
        if (dataModule != null) {
            File moduleRoot = new File(root, dataModule.getArtifactId());
            generateDataModule(ve, context, dataModule, moduleRoot);
        }

        if (baseModule != null) {
            File moduleRoot = new File(root, baseModule.getArtifactId());
            generateBaseModule(ve, context, baseModule, moduleRoot);
        }

        if (liquibaseModule != null) {
            File moduleRoot = new File(root, liquibaseModule.getArtifactId());
            generateLiquibaseModule(ve, context, liquibaseModule, moduleRoot);
        }
    }

    /**
     * Makes only a resources tree, with no Java source folders. It writes the pom, then
     * config/liquibase/master_changelog.xml, then
     * config/liquibase/changelog/00000000000000_initial_schema.xml.
     */
    private void generateLiquibaseModule(VelocityEngine ve, Context context, MavenProject module, File moduleRoot) throws IOException {
        File moduleResources = new File(moduleRoot, "src/main/resources/");
        moduleResources.mkdirs();

        Template t = ve.getTemplate("/project/module/liquibase/pom.xml.vm", "UTF-8");
        // try-with-resources closes the writer even when merge throws; a failed merge leaves a
        // partial file behind.
        try (FileWriter writer = new FileWriter(new File(moduleRoot, "pom.xml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        File resourcesConfig = new File(moduleResources, "config/liquibase");
        File resourcesChangelog = new File(resourcesConfig, "changelog");


        // FileWriter does not create parent folders, so each directory must exist before its file
        // is opened.
        resourcesConfig.mkdirs();
        t = ve.getTemplate("/project/module/liquibase/master_changelog.xml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(resourcesConfig, "master_changelog.xml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }


        resourcesChangelog.mkdirs();
        t = ve.getTemplate("/project/module/liquibase/00000000000000_initial_schema.xml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(resourcesChangelog, "00000000000000_initial_schema.xml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }
    }

    /**
     * Builds main and test source and resource folders from the package name. It writes the pom,
     * META-INF/spring.factories, BaseConfiguration.java at the package root and
     * ValidatorAspect.java in the intercepter sub-package.
     */
    private void generateBaseModule(VelocityEngine ve, Context context, MavenProject module, File moduleRoot) throws IOException {
        // Dots become slashes, so package com.example.base maps to src/main/java/com/example/base.
        // A null package name makes StringUtils.replace return null, and concat(null) then throws
        // NullPointerException.
        File moduleSrc = new File(moduleRoot, "src/main/java/".concat(StringUtils.replace(module.getPackageName(), ".", "/")));
        File moduleTestSrc = new File(moduleRoot, "src/test/java/".concat(StringUtils.replace(module.getPackageName(), ".", "/")));
        File moduleResources = new File(moduleRoot, "src/main/resources/");
        File moduleTestResources = new File(moduleRoot, "src/test/resources/");

        moduleSrc.mkdirs();
        moduleTestSrc.mkdirs();
        moduleResources.mkdirs();
        moduleTestResources.mkdirs();


        Template t = ve.getTemplate("/project/module/base/pom.xml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleRoot, "pom.xml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        // spring.factories has to sit in META-INF under the main resources folder so that it lands
        // in the built jar.
        File resourcesMetaInf = new File(moduleResources, "META-INF");
        resourcesMetaInf.mkdirs();

        t = ve.getTemplate("/project/module/base/META-INF/spring.factories.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(resourcesMetaInf, "spring.factories"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        t = ve.getTemplate("/project/module/base/BaseConfiguration.java.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleSrc, "BaseConfiguration.java"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        // The template is looked up on the classpath, so fetching it before the intercepter folder
        // exists is harmless.
        t=ve.getTemplate("/project/module/base/ValidatorAspect.java.vm", "UTF-8");
        File validatePackage = new File(moduleSrc,"intercepter");
        validatePackage.mkdirs();
        try (FileWriter writer = new FileWriter(new File(validatePackage, "ValidatorAspect.java"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }


    }

    /**
     * Same folder layout as the base module. It writes the pom, META-INF/spring.factories and
     * DataConfiguration.java, and then three test-side files: application.yml, Application.java
     * and CodeGen.java.
     */
    private void generateDataModule(VelocityEngine ve, Context context, MavenProject module, File moduleRoot) throws IOException {
        File moduleSrc = new File(moduleRoot, "src/main/java/".concat(StringUtils.replace(module.getPackageName(), ".", "/")));
        File moduleTestSrc = new File(moduleRoot, "src/test/java/".concat(StringUtils.replace(module.getPackageName(), ".", "/")));
        File moduleResources = new File(moduleRoot, "src/main/resources/");
        File moduleTestResources = new File(moduleRoot, "src/test/resources/");

        moduleSrc.mkdirs();
        moduleTestSrc.mkdirs();
        moduleResources.mkdirs();
        moduleTestResources.mkdirs();


        Template t = ve.getTemplate("/project/module/data/pom.xml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleRoot, "pom.xml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        File resourcesMetaInf = new File(moduleResources, "META-INF");
        resourcesMetaInf.mkdirs();

        t = ve.getTemplate("/project/module/data/META-INF/spring.factories.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(resourcesMetaInf, "spring.factories"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        t = ve.getTemplate("/project/module/data/DataConfiguration.java.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleSrc, "DataConfiguration.java"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        // These three templates write to the test folders, not the main ones, so their output
        // stays out of the module's main sources.
        t = ve.getTemplate("/project/module/data/test/application.yml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleTestResources, "application.yml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        t = ve.getTemplate("/project/module/data/test/Application.java.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleTestSrc, "Application.java"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        t = ve.getTemplate("/project/module/data/test/CodeGen.java.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleTestSrc, "CodeGen.java"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }
    }

    /**
     * Renders one ordinary module: its pom, an Application.java at the package root and four YAML
     * resource files. Each template reads this module through the module key that generate sets
     * just before the call.
     */
    private void generateModule(VelocityEngine ve, Context context, MavenProject module, File moduleRoot) throws IOException {
        //项目模板

        File moduleSrc = new File(moduleRoot, "src/main/java/".concat(StringUtils.replace(module.getPackageName(), ".", "/")));
        File moduleTestSrc = new File(moduleRoot, "src/test/java/".concat(StringUtils.replace(module.getPackageName(), ".", "/")));
        File moduleResources = new File(moduleRoot, "src/main/resources/");
        File moduleTestResources = new File(moduleRoot, "src/test/resources/");

        moduleSrc.mkdirs();
        moduleTestSrc.mkdirs();
        moduleResources.mkdirs();
        moduleTestResources.mkdirs();


        // This module pom template is the same for every ordinary module; only the module value in
        // the context differs between calls.
        Template t = ve.getTemplate("/project/module/pom.xml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleRoot, "pom.xml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        //需要一个微服务的启动类
        t = ve.getTemplate("/project/module/Application.java.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleSrc, "Application.java"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }

        // The four files written next are application.yml, application-dev.yml,
        // application-docker.yml and bootstrap.yml, all in main resources.
        t = ve.getTemplate("/project/module/application.yml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleResources, "application.yml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }
        t = ve.getTemplate("/project/module/application-dev.yml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleResources, "application-dev.yml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }
        t = ve.getTemplate("/project/module/application-docker.yml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleResources, "application-docker.yml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }
        t = ve.getTemplate("/project/module/bootstrap.yml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(moduleResources, "bootstrap.yml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }
    }

    /**
     * Writes only the root pom.xml, into the root folder that generate has already created.
     */
    private void generateMainProject(VelocityEngine ve, Context context, File root) throws IOException {
        Template t = ve.getTemplate("/project/pom.xml.vm", "UTF-8");
        try (FileWriter writer = new FileWriter(new File(root, "pom.xml"), StandardCharsets.UTF_8)) {
            t.merge(context, writer);
        }
    }



    /**
     * Appends to the current list and returns this for chaining. If setModules supplied a list
     * that does not support add, this throws UnsupportedOperationException.
     */
    public ProjectGenerator addModule(MavenProject module) {
        this.modules.add(module);
        return this;
    }


    /**
     * These getters are what BeanMap reads in generate, so renaming one renames the key the
     * templates see.
     */
    public MavenProject getProject() {
        return project;
    }

    public MavenProject getDataModule() {
        return dataModule;
    }

    public MavenProject getBaseModule() {
        return baseModule;
    }

    public MavenProject getLiquibaseModule() {
        return liquibaseModule;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect the next generate.
     */
    public List<MavenProject> getModules() {
        return modules;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public DataConfiguration getDataConfig() {
        return dataConfig;
    }

    public ProjectGenerator setProject(final MavenProject project) {
        this.project = project;
        return this;
    }

    public ProjectGenerator setDataModule(final MavenProject dataModule) {
        this.dataModule = dataModule;
        return this;
    }

    public ProjectGenerator setBaseModule(final MavenProject baseModule) {
        this.baseModule = baseModule;
        return this;
    }

    public ProjectGenerator setLiquibaseModule(final MavenProject liquibaseModule) {
        this.liquibaseModule = liquibaseModule;
        return this;
    }

    /**
     * Stores the given reference as is; the list is shared with the caller from then on.
     */
    public ProjectGenerator setModules(final List<MavenProject> modules) {
        this.modules = modules;
        return this;
    }

    public ProjectGenerator setOutputDir(final String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    public ProjectGenerator setDataConfig(final DataConfiguration dataConfig) {
        this.dataConfig = dataConfig;
        return this;
    }

    /**
     * Compares all seven properties through their getters. A null property equals only a null
     * property, and canEqual lets a subclass refuse equality with this class.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProjectGenerator)) return false;
        final ProjectGenerator other = (ProjectGenerator) o;
        if (!other.canEqual(this)) return false;
        final Object this$project = this.getProject();
        final Object other$project = other.getProject();
        if (this$project == null ? other$project != null : !this$project.equals(other$project)) return false;
        final Object this$dataModule = this.getDataModule();
        final Object other$dataModule = other.getDataModule();
        if (this$dataModule == null ? other$dataModule != null : !this$dataModule.equals(other$dataModule))
            return false;
        final Object this$baseModule = this.getBaseModule();
        final Object other$baseModule = other.getBaseModule();
        if (this$baseModule == null ? other$baseModule != null : !this$baseModule.equals(other$baseModule))
            return false;
        final Object this$liquibaseModule = this.getLiquibaseModule();
        final Object other$liquibaseModule = other.getLiquibaseModule();
        if (this$liquibaseModule == null ? other$liquibaseModule != null : !this$liquibaseModule.equals(other$liquibaseModule))
            return false;
        final Object this$modules = this.getModules();
        final Object other$modules = other.getModules();
        if (this$modules == null ? other$modules != null : !this$modules.equals(other$modules)) return false;
        final Object this$outputDir = this.getOutputDir();
        final Object other$outputDir = other.getOutputDir();
        if (this$outputDir == null ? other$outputDir != null : !this$outputDir.equals(other$outputDir)) return false;
        final Object this$dataConfig = this.getDataConfig();
        final Object other$dataConfig = other.getDataConfig();
        if (this$dataConfig == null ? other$dataConfig != null : !this$dataConfig.equals(other$dataConfig))
            return false;
        return true;
    }

    /**
     * A subclass can override this so that its instances and plain ProjectGenerator instances
     * never compare equal in either direction.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ProjectGenerator;
    }

    /**
     * Folds each property into result with multiplier 59, counting null as 43. For instance, a
     * null project turns 1 into 1*59+43 = 102. int overflow wraps silently.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $project = this.getProject();
        result = result * PRIME + ($project == null ? 43 : $project.hashCode());
        final Object $dataModule = this.getDataModule();
        result = result * PRIME + ($dataModule == null ? 43 : $dataModule.hashCode());
        final Object $baseModule = this.getBaseModule();
        result = result * PRIME + ($baseModule == null ? 43 : $baseModule.hashCode());
        final Object $liquibaseModule = this.getLiquibaseModule();
        result = result * PRIME + ($liquibaseModule == null ? 43 : $liquibaseModule.hashCode());
        final Object $modules = this.getModules();
        result = result * PRIME + ($modules == null ? 43 : $modules.hashCode());
        final Object $outputDir = this.getOutputDir();
        result = result * PRIME + ($outputDir == null ? 43 : $outputDir.hashCode());
        final Object $dataConfig = this.getDataConfig();
        result = result * PRIME + ($dataConfig == null ? 43 : $dataConfig.hashCode());
        return result;
    }

    /**
     * Calls each property's toString, so the whole modules list is printed inline.
     */
    public String toString() {
        return "ProjectGenerator(project=" + this.getProject() + ", dataModule=" + this.getDataModule() + ", baseModule=" + this.getBaseModule() + ", liquibaseModule=" + this.getLiquibaseModule() + ", modules=" + this.getModules() + ", outputDir=" + this.getOutputDir() + ", dataConfig=" + this.getDataConfig() + ")";
    }
}
