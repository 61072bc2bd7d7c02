/*
 * Bundles JPA extension settings, a list of scan entries that starts empty, and Druid datasource
 * settings.
 */
package com.dallalix.kidp.base.data.common.secondary;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class JpaDatasourceProperties {

    private JpaExtProperties jpa = new JpaExtProperties();
    private List<String> scan=new ArrayList<>();
    private DruidDataSourceProperties datasource;
}
