package com.dallalix.kidp.base.codegen.support;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A database table as load() reads it: exists stays false when the database has no such table.
 */
@Data
public class Table {

    private String name;
    private String remarks;
    private boolean exists;
    private List<TableColumn> columns = new ArrayList<>();

}
