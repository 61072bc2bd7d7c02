package com.dallalix.kidp.base.codegen.support;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A column: its name, its JDBC TYPE_NAME and its remarks.
 */
@Data
@AllArgsConstructor
public class TableColumn {

    private String name;
    private String type;
    private String remarks;

}
