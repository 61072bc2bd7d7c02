/*
 * Holds connection settings for a JDBC database, an Elasticsearch cluster and Redis, each preset
 * to a local default. Lombok generates getters, and setters that return the object so calls chain.
 */
package com.dallalix.kidp.base.codegen.support;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DataConfiguration {

    private String jdbcURL = "jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=utf8&serverTimezone=UTC&useSSL=false&useInformationSchema=true";
    private String jdbcUsername = "root";
    private String jdbcPassword = "root";
    private String elasticSearchNodes = "localhost:9300";
    private String elasticSearchClusterName = "elasticsearch";
    /**
     * The Redis database index and port are kept as strings, like the host and password.
     */
    private String redisDatabase = "0";
    private String redisPassword = "";
    private String redisHost = "localhost";
    private String redisPort = "6379";

}
