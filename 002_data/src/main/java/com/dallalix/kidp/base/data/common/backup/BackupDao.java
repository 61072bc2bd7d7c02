/*
 * Gives backup and restore a thin JDBC layer over one JdbcTemplate. It can run a callback on a raw
 * connection, run one parameterized statement in a batch over many rows, or run plain SQL text.
 */
package com.dallalix.kidp.base.data.common.backup;

import java.sql.Connection;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * 支持备份导出数据库
 */
public class BackupDao {

    private JdbcTemplate jdbcTemplate;

    public BackupDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }


    /**
     * JdbcTemplate obtains the connection and releases it after the consumer returns, so the
     * consumer must not keep it; the connection returned from the callback is ignored.
     */
    public void executeInNative(Consumer<Connection> consumer) {
        jdbcTemplate.execute((ConnectionCallback<Connection>) con -> {
            consumer.accept(con);
            return con;
        });
    }

    /**
     * rollbackFor = Exception.class rolls back on checked exceptions as well as runtime ones. Each
     * element of params holds one row's bind values, in placeholder order.
     */
    @Transactional(rollbackFor = Exception.class)
    public void batchUpdateNative(String sql, List<Object[]> params) {
        jdbcTemplate.batchUpdate(sql, params);
    }

    public void executeSql(String sql) {
        jdbcTemplate.execute(sql);
    }
}
