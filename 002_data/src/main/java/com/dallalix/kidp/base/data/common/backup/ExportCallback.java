/*
 * Receives one export in call order: init and then finish for each table, export for each row with
 * its 1-based progress and total, and complete once at the end.
 */
package com.dallalix.kidp.base.data.common.backup;

import java.util.List;
import java.util.Map;

public interface ExportCallback {

    default void init(String table, List<String> columns, List<String> pks) {
    }

    default void finish(String table) {
    }

    void export(String table, Map<String, Object> value,
                Long progress, Long total);

    default void complete() {
    }
}
