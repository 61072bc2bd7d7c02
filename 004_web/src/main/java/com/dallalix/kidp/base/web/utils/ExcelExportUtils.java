/*
 * Turns a list of beans into header and row maps for a template export. Fields marked with Column
 * on the first element's class, sorted by index, give each header its label and name. Each element
 * is read through a BeanMap, and every marked value is passed through that field's converter into
 * a row map. Both lists go into a Context as "headers" and "data" for the inherited export.
 */
package com.dallalix.kidp.base.web.utils;

import com.dallalix.kidp.base.data.common.export.Column;
import com.dallalix.kidp.base.data.common.export.ExportConverter;
import com.dallalix.kidp.base.web.support.Exportable;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.jxls.common.Context;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class ExcelExportUtils implements Exportable {

    public void exportList(List dataList, OutputStream out) throws IOException {
        this.exportList(DEFAULT_TEMPLATE, dataList, out);
    }

    public void exportList(String template, List dataList, OutputStream out) throws IOException {
        Context context = new Context();
        List<Field> exportField = new ArrayList<>();
        List<Map> header = new ArrayList<>();
        List<Map> data = new ArrayList<>();

        // An empty list yields empty headers and data, and the export still runs.
        for (Object obj : dataList) {
            //获取导出的字段和表头
            if (exportField.isEmpty()) {
                getExportableFields(exportField, obj);
                for (Field field : exportField) {
                    HashMap<String, Object> headerMap = new HashMap<>(16);
                    Column column = field.getAnnotation(Column.class);
                    headerMap.put("label", column.label());
                    headerMap.put("name", field.getName());
                    header.add(headerMap);
                }
            }
            // 使用 BeanMap 来获取对应 属性字段
            BeanMap sourceMap = new BeanMap(obj);
            HashMap<String, Object> hashMap = new HashMap<>(16);
            //转换模版需要导出的字段
            for (Field field : exportField) {
                Column column = field.getAnnotation(Column.class);
                // A new converter is created for every field of every row, through its no-argument
                // constructor.
                ExportConverter exportConverter = (ExportConverter) BeanUtils.instantiate(column.converter());
                hashMap.put(field.getName(), exportConverter.convert(sourceMap.get(field.getName())));
            }
            data.add(hashMap);
        }
        context.putVar("headers", header);
        context.putVar("data", data);
        this.export(template, context, out);
    }

    private void getExportableFields(List<Field> exportField, Object obj) {
        // Only declared fields are used, so Column fields inherited from a superclass are not
        // exported.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(Column.class)) {
                exportField.add(field);
            }
        }
        Collections.sort(exportField, (o1, o2) -> {
            Column column1 = o1.getAnnotation(Column.class);
            Column column2 = o2.getAnnotation(Column.class);
            // Ascending by index: indexes 2, 0, 1 give the order 0, 1, 2.
            return (column1.index() - column2.index());
        });
    }

}
