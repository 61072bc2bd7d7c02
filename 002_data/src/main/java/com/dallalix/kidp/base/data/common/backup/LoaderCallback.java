/*
 * Receives restore input one line at a time through load. complete ends the run, and the other
 * hooks let an implementation act around each table and each committed batch.
 */
package com.dallalix.kidp.base.data.common.backup;

import java.util.List;

public interface LoaderCallback {

    void load(String data);

    default void complete() {

    }

    default void afterTableLoaded(String table) {

    }

    default void beforeTableLoaded(String table) {

    }

    default void afterCommitted(String table, List<Object[]> params) {

    }

    default void beforeCommitted(String table, List<Object[]> params) {

    }
}
