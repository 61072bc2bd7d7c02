/*
 * Writes a gzip-compressed text backup. For each table it writes one JSON object line holding the
 * table, columns and keys, then one JSON array line for each row, with the values in column order.
 * JsonLoaderCallback reads this format back and tells the two kinds of line apart by object versus
 * array.
 */
package com.dallalix.kidp.base.data.common.backup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Json输出
 */
public class JsonExportCallback implements ExportCallback {

    private PrintWriter printWriter;
    private List<String> columns;

    /**
     * The file is opened here but is flushed and closed only in complete(), so complete() must be
     * called for the gzip data to be written out.
     */
    public JsonExportCallback(String file) throws Exception {
        printWriter = new PrintWriter(new GZIPOutputStream(new FileOutputStream(file)));
    }

    public void init(String table, List<String> columns, List<String> pks) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("table", table);
        jsonObject.put("columns", columns);
        jsonObject.put("keys", pks);
        // Saved so that export writes values by position, in the same order as the header line.
        this.columns = columns;
        printWriter.println(jsonObject);
    }

    public void export(String table, Map<String, Object> value,
                       Long progress, Long total) {
        JSONArray jsonArray = new JSONArray();
        for (String str : columns) {
            // A column that is missing from the map is written as JSON null at its position.
            jsonArray.add(value.get(str));
        }
        printWriter.println(jsonArray.toJSONString());
    }

    @Override
    public void finish(String table) {
    }

    @Override
    public void complete() {
        printWriter.close();
    }
}
