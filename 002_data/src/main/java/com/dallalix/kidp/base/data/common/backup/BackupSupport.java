/*
 * Exports database tables row by row to an ExportCallback and streams a gzip-compressed,
 * line-based backup back into a LoaderCallback, using BackupDao for raw connections. backup counts
 * each table's rows, reads its column names, JDBC types and primary keys, and then calls the
 * callback's init, export for each row, and finish. complete is called once at the end of the run.
 * getResultValue turns each column value into a string, boolean, long, double or epoch
 * milliseconds, so rows serialize as plain JSON. restore only decompresses the stream and splits
 * it into lines, leaving their meaning to the callback.
 */
package com.dallalix.kidp.base.data.common.backup;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 备份支持类
 */
public class BackupSupport {

    private static final Logger log = LoggerFactory.getLogger(BackupSupport.class);

    private BackupDao backupDao;

    public BackupSupport(BackupDao backupDao) {
        this.backupDao = backupDao;
    }

    /**
     * Collects every table name the driver's metadata reports, with no catalog, schema or type
     * filter. The lambda runs before executeInNative returns, so the list is filled when it is
     * returned. On a metadata error the error is logged and the names gathered so far are
     * returned.
     */
    public List<String> listTable() {
        List<String> arrayList = new ArrayList<>();
        backupDao.executeInNative(connection -> {
            try (ResultSet resultSet = connection.getMetaData().getTables(null, null, null, null)) {
                while (resultSet.next()) {
                    arrayList.add(resultSet.getString("TABLE_NAME"));
                }
            } catch (Exception e) {
                log.error("error to get table info {}", e);
            }
        });
        return arrayList;
    }

    /**
     * Handles the table names in list order, one native connection per table. An exception inside
     * one table's work is caught and logged, and the loop goes on to the next table. The finally
     * block runs callback.complete() once, even when the loop itself throws.
     */
    public void backup(List<String> tables, ExportCallback callback) {

        try {
            tables.forEach(table -> {
                String sql = String.format("select * from %s", table);
                String countSql = String.format("select count(1) cnt from %s", table);
                backupDao.executeInNative(connection -> {
                    try {
                        // count is the 1-based position of the row passed to export, so the first
                        // row reports progress 1 of totalCount.
                        long count = 1L;
                        // totalCount stays 0 if the count query returns no row.
                        long totalCount = 0L;

                        // The count runs first, as its own query, so totalCount is known before
                        // the first export call.
                        try (PreparedStatement statement = connection.prepareStatement(countSql); ResultSet resultSet = statement.executeQuery()) {
                            if (resultSet.next()) {
                                // JDBC matches column labels without regard to case, so the
                                // lowercase alias cnt is found as CNT.
                                totalCount += resultSet.getLong("CNT");
                            }
                        }

                        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
                            // Column names and java.sql.Types codes are read once from the result
                            // metadata, in select order, and reused for every row. Index i-1 in
                            // these lists matches JDBC column i.
                            int columnCount = resultSet.getMetaData().getColumnCount();
                            ArrayList<String> columns = new ArrayList<>();
                            ArrayList<String> pks = new ArrayList<>();
                            ArrayList<Integer> types = new ArrayList<>();
                            for (int i = 1; i <= columnCount; i++) {
                                String name = resultSet.getMetaData().getColumnName(i);
                                Integer type = resultSet.getMetaData().getColumnType(i);
                                columns.add(name);
                                types.add(type);
                            }

                            // Primary-key columns are looked up by the bare table name, with no
                            // catalog or schema. If the table has no primary key, pks stays empty.
                            try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, table)) {
                                while (rs.next()) {
                                    String pk = rs.getString("COLUMN_NAME");
                                    pks.add(pk);
                                }
                            }

                            // init is called before any export so the callback can record this
                            // table's column order.
                            callback.init(table, columns, pks);

                            while (resultSet.next()) {
                                // Each row becomes a JSON object keyed by column name; if two
                                // columns share a name, the later value overwrites the earlier
                                // one.
                                JSONObject data = new JSONObject();
                                for (int i = 1; i <= columnCount; i++) {
                                    Object val = getResultValue(resultSet, types, i);
                                    data.put(columns.get(i - 1), val);
                                }
                                callback.export(table, data, count++, totalCount);
                            }
                            // finish is reached only after every row has been read; if an
                            // exception occurs first, finish is skipped and only the error is
                            // logged.
                            callback.finish(table);
                        }

                        log.info("{} total:{}", table, totalCount);
                    } catch (Exception e) {
                        log.error("error to backup table for {}", e);
                    }
                });
            });
        } finally {
            callback.complete();
        }

    }

    /**
     * Picks how to read column i from its JDBC type. Text types give String, BIT gives Boolean,
     * the integer types give Long, DECIMAL and FLOAT give Double, and DATE and TIMESTAMP give
     * epoch milliseconds. Every other type gives the driver's string form. JDBC returns 0 or false
     * for SQL NULL from getLong and getBoolean, so those branches produce 0 or false where the
     * decimal and date branches produce null.
     */
    private Object getResultValue(ResultSet resultSet, ArrayList<Integer> types, int i) throws SQLException {
        switch (types.get(i - 1)) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCHAR:
            case Types.NCLOB:
                return resultSet.getString(i);
            case Types.BIT:
                return resultSet.getBoolean(i);
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.TINYINT:
            case Types.SMALLINT:
                return resultSet.getLong(i);
            case Types.DECIMAL:
            case Types.FLOAT:
                // getBigDecimal is called once to test for null and again to convert the value to
                // a double.
                return resultSet.getBigDecimal(i) != null ? resultSet.getBigDecimal(i).doubleValue() : null;
            case Types.DATE:
            case Types.TIMESTAMP:
                // Stored as epoch milliseconds. JsonLoaderCallback turns these numbers back into
                // java.util.Date for DATE and TIMESTAMP columns.
                return resultSet.getTimestamp(i) != null ? resultSet.getTimestamp(i).getTime() : null;
            default:
                return resultSet.getString(i);
        }
    }

    /**
     * Reads the stream as gzip-compressed text in the platform default charset and passes each
     * line to callback.load. Closing the reader also closes the given stream. complete() runs in
     * the finally block even when decompression or a load throws, and the exception then
     * propagates to the caller.
     */
    public void restore(InputStream inputStream, LoaderCallback callback) throws Exception {

        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                callback.load(line);
            }
        } finally {
            callback.complete();
        }
    }
}
