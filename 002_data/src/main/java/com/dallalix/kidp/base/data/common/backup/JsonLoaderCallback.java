/*
 * Restores rows from the line format that JsonExportCallback writes and inserts them in batches
 * through BackupDao. A JSON object line starts a new table. The previous table's pending batch is
 * flushed, the names are checked against database metadata, the restore policy may empty the
 * table, and the live column types are read. Each JSON array line becomes one row of bind values
 * and is queued in BatchOperate, whose consumer builds the INSERT between the beforeCommitted and
 * afterCommitted hooks. The fields hold the current table's state, so a header line must come
 * before its data lines, and lines are handled in file order.
 */
package com.dallalix.kidp.base.data.common.backup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.dallalix.kidp.base.data.common.utils.BatchOperate;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持json数据加载
 */
public class JsonLoaderCallback implements LoaderCallback {

    private static final Logger log = LoggerFactory.getLogger(JsonLoaderCallback.class);
    protected BackupDao backupDao;
    protected BatchOperate<Object[]> batchOperate;
    protected String table;
    /**
     * Column names of the current table in header order; every params array uses the same order.
     */
    protected List<String> columns = new ArrayList<>();
    protected List<String> pks = new ArrayList<>();
    /**
     * JDBC types indexed like columns, read from the live table rather than from the file.
     */
    protected int[] columnTypes;
    /**
     * Rows queued for the current table; reset to zero on each header.
     */
    protected long tableTotal;
    /**
     * Rows queued across all tables; never reset, and also used to tell whether any earlier table
     * had rows.
     */
    protected long processTotal;
    protected RestorePolicy restorePolicy;
    /**
     * Number of lines passed to load, headers included, returned by getRow.
     */
    protected int row;

    public JsonLoaderCallback(BackupDao backupDao, RestorePolicy restorePolicy) {
        this.backupDao = backupDao;
        this.restorePolicy = restorePolicy;
        this.batchOperate = new BatchOperate<>();
        // BatchOperate calls this with a batch of rows. The INSERT is rebuilt from the current
        // table and columns on every call, so a batch must be flushed before those fields change,
        // which onMetadataRow does. For columns a,b in table t the SQL is insert into t(a,b)
        // values (?,?).
        this.batchOperate.setConsumer((integer, params) -> {
            String sql = String
                    .format("insert into %s(%s) values (%s)", table, String.join(",", columns),
                            StringUtils.repeat("?", ",", columns.size()));
            beforeCommitted(table, params);
            backupDao.batchUpdateNative(sql, params);
            afterCommitted(table, params);
        });
    }

    @Override
    public void load(String data) {
        // Counts every line, whether header or data.
        row++;
        Object object = JSON.parse(data);
        // An object line is a header; any other line is cast to JSONArray and handled as data.
        if (object instanceof JSONObject) {
            onMetadataRow((JSONObject) object);
        } else {
            onDataRow((JSONArray) object);
        }
    }

    private void onDataRow(JSONArray jsonArray) {
        Object[] params = new Object[columns.size()];

        for (int i = 0; i < columns.size(); i++) {
            switch (columnTypes[i]) {
                case Types.TIMESTAMP:
                case Types.DATE:
                    // Exported DATE and TIMESTAMP values are epoch-millisecond numbers and become
                    // java.util.Date here; a null value stays null.
                    params[i] = jsonArray.get(i) == null ? null : new Date((Long) jsonArray.get(i));
                    break;
                default:
                    params[i] = jsonArray.get(i);
            }
        }
        // Both counters move only when a row is queued, not when its batch is committed.
        tableTotal += 1;
        processTotal += 1;
        this.batchOperate.addBatch(params);
    }

    private void onMetadataRow(JSONObject object) {
        // On the first header processTotal is still 0, so no flush and no afterTableLoaded happen;
        // later headers flush the previous table's rows here, before the fields below are
        // overwritten.
        if (processTotal > 0) {
            this.batchOperate.executeBatch();
            //加载后
            afterTableLoaded(table);
        }
        table = object.getString("table");
        columns.clear();
        pks.clear();
        tableTotal = 0L;
        // These names come from the file, so checkIdentifiers runs before any SQL is built from
        // them.
        object.getJSONArray("columns").forEach(o -> columns.add(o.toString()));
        object.getJSONArray("keys").forEach(o -> pks.add(o.toString()));
        checkIdentifiers();
        //加载前
        beforeTableLoaded(table);

        // Selects the file's columns from the live table only to read their JDBC types from the
        // result metadata. Any SQL error is rethrown unchecked, which stops the restore.
        backupDao.executeInNative(con -> {
            try {
                int[] types = new int[columns.size()];
                String sql = String.format("select %s from %s", String.join(",", columns), table);
                try (PreparedStatement statement = con.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
                    // types follows the select list, so types[i-1] matches columns.get(i-1).
                    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                        types[i - 1] = resultSet.getMetaData().getColumnType(i);
                    }
                }
                this.columnTypes = types;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }


    /**
     * Finds the table by matching its name without regard to case among all tables the driver
     * lists, and keeps the database's own spelling. Then every file column and key must match a
     * column of that table, again ignoring case. Any mismatch throws IllegalArgumentException and
     * stops the restore before the name is used in SQL.
     */
    private void checkIdentifiers() {
        backupDao.executeInNative(con -> {
            try {
                DatabaseMetaData metaData = con.getMetaData();
                String tableName = null;
                try (ResultSet rs = metaData.getTables(null, null, null, null)) {
                    while (rs.next()) {
                        String name = rs.getString("TABLE_NAME");
                        if (table != null && table.equalsIgnoreCase(name)) {
                            tableName = name;
                            break;
                        }
                    }
                }
                if (tableName == null) {
                    throw new IllegalArgumentException("Unknown table: " + table);
                }
                List<String> tableColumns = new ArrayList<>();
                try (ResultSet rs = metaData.getColumns(null, null, tableName, null)) {
                    while (rs.next()) {
                        // Checks the exact table name again because getColumns treats its argument
                        // as a pattern, in which _ and % can match other tables.
                        if (tableName.equals(rs.getString("TABLE_NAME"))) {
                            tableColumns.add(rs.getString("COLUMN_NAME"));
                        }
                    }
                }
                List<String> names = new ArrayList<>(columns);
                names.addAll(pks);
                for (String name : names) {
                    if (tableColumns.stream().noneMatch(name::equalsIgnoreCase)) {
                        throw new IllegalArgumentException("Unknown column: " + name);
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void beforeTableLoaded(String table) {
        if (restorePolicy.equals(RestorePolicy.DELETE_BEFORE_INSERT)) {
            String sql = String.format("delete from %s", this.table);
            backupDao.executeSql(sql);
        }
        if (restorePolicy.equals(RestorePolicy.TRUNCATE_BEFORE_INSERT)) {
            String sql = String.format("truncate table %s", this.table);
            backupDao.executeSql(sql);
        }
    }

    @Override
    public void afterTableLoaded(String table) {
        // Logs tableTotal, which is only accurate while the fields still describe this table.
        log.info("Loaded {}:{}", table, tableTotal);
    }

    @Override
    public void complete() {
        this.batchOperate.executeBatch();
        //加载后
        afterTableLoaded(table);
        log.info("Total loaded:{}", processTotal);
    }

    /**
     * Rebuilds column-name maps from bind arrays using the current columns, so it gives correct
     * keys only for rows of the current table.
     */
    protected List<Map<String,Object>> getCurrentDataList(List<Object[]> params){
        List<Map<String,Object>> dataList = new ArrayList<>();
        for (int i = 0; i <params.size() ; i++) {
            Map<String,Object> map = Maps.newHashMap();
            for (int j = 0; j < columns.size(); j++) {
               map.put(columns.get(j),params.get(i)[j]);
            }
            dataList.add(map);
        }
        return dataList;
    }

    @Override
    public void afterCommitted(String table, List<Object[]> params) {

    }

    @Override
    public void beforeCommitted(String table, List<Object[]> params) {
        if (restorePolicy.equals(RestorePolicy.REPLACE)) {
            if (pks.size() > 0) {
                List<Object[]> pkParam = new ArrayList<>();
                String sql = String.format("delete from %s where %s", this.table,
                        String.join(" and ", pks.stream().map(str -> str.concat("=?"))
                                .collect(Collectors.toList())));
                for (int i = 0; i < params.size(); i++) {
                    Object[] param = new Object[pks.size()];
                    for (int j = 0; j < pks.size(); j++) {
                        int index = columns.indexOf(pks.get(j));
                        param[j] = params.get(i)[index];
                    }
                    pkParam.add(param);
                }
                // Runs as its own batchUpdateNative call, separate from the insert that follows
                // it.
                backupDao.batchUpdateNative(sql, pkParam);
            }
        }
    }

    public int getRow() {
        return row;
    }
}
