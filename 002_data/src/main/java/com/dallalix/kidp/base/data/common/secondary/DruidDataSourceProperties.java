package com.dallalix.kidp.base.data.common.secondary;

import java.util.Properties;

import lombok.Data;

@Data
public class DruidDataSourceProperties {

    /**
     * Login username of the database.
     */
    private String username;



    private String password;

    /**
     * Additional connection properties used to configure the pool.
     */
    private Properties connectProperties = new Properties();

    /**
     * Fully qualified name of the JDBC driver. Auto-detected based on the URL by default.
     */
    private String driverClassName;

    /**
     * JDBC url of the database.
     */
    private String url;

    /**
     * Druid相关配置
     */
    private DruidProperties druid = new DruidProperties();

    /**
     * Boxed types let an unset value stay null, distinct from zero or false.
     */
    @Data
    public static class DruidProperties {
        private Integer initialSize;
        private Integer maxActive;
        private Integer minIdle;
        private String validationQuery;
        private Boolean asyncInit;
        private Boolean testOnBorrow;
        private Boolean testOnReturn;
        private Boolean testWhileIdle;
        private String filters;
    }
}
