package com.dallalix.kidp.base.codegen.support;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A Maven project or module to generate: its coordinates and its base package.
 */
@Data
@Accessors(chain = true)
public class MavenProject {

    private String groupId;
    private String artifactId;
    private String version = "1.0.0-SNAPSHOT";
    private String packageName;

}
