/*
 * Chooses how a table's existing rows are handled during restore.
 */
package com.dallalix.kidp.base.data.common.backup;

/**
 * 恢复策略
 */
public enum RestorePolicy {
    REPLACE,
    DELETE_BEFORE_INSERT,
    TRUNCATE_BEFORE_INSERT
}
