/*
 * Plain unit tests without Spring of four small helpers: the ES dialect's limit clause, which
 * MySQL errors the Druid exception sorter counts as fatal, field-to-column naming, and the batch
 * helper's flushing.
 */
package com.dallalix.kidp.test.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.dallalix.kidp.base.data.common.dialect.ESDialect;
import com.dallalix.kidp.base.data.common.druid.MySqlFlywayExceptionSorter;
import com.dallalix.kidp.base.data.common.utils.BatchOperate;
import com.dallalix.kidp.base.data.common.utils.NameConvertUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.engine.spi.RowSelection;
import org.junit.jupiter.api.Test;

class SmallPartsTest {

    @Test
    void esDialectKeepsTheOffsetInAComment() {
        RowSelection selection = new RowSelection();
        selection.setFirstRow(20);
        selection.setMaxRows(10);
        // With first row 20 and ten rows, the offset is kept only inside a comment and limit stays
        // a bound parameter; with no first row, no comment is added.
        assertThat(new ESDialect().getLimitHandler().processSql("select a from t", selection))
                .isEqualTo("select a from t /*offset ?*/ limit ?");
        assertThat(new ESDialect().getLimitHandler().processSql("select a from t", new RowSelection()))
                .isEqualTo("select a from t limit ?");
    }

    @Test
    void flywayVariableQueryErrorDoesNotDropTheConnection() {
        MySqlFlywayExceptionSorter sorter = new MySqlFlywayExceptionSorter();
        // The permission error on the user_variables_by_thread table is not fatal, so the pooled
        // connection is kept; a communications link failure is fatal.
        assertThat(sorter.isExceptionFatal(new SQLException(
                "SELECT command denied to user 'u'@'h' for table 'user_variables_by_thread'", "42000", 1142))).isFalse();
        assertThat(sorter.isExceptionFatal(new SQLException("Communications link failure", "08S01", 0))).isTrue();
    }

    @Test
    void namesColumnsFromFields() {
        // An underscore goes before each upper-case letter and the case is kept: userName2Id
        // becomes user_Name2_Id.
        assertThat(NameConvertUtils.toColumnName("userName2Id")).isEqualTo("user_Name2_Id");
    }

    @Test
    void batchOperateFlushesFullBatchesThenTheRest() {
        List<String> pages = new ArrayList<>();
        BatchOperate<Integer> batch = new BatchOperate<>();
        batch.setBatchSize(2);
        batch.setConsumer((page, items) -> pages.add(page + ":" + items));
        // With a batch size of 2, adding 1 to 5 hands pages 1 and 2 to the consumer as each one
        // fills. Item 5 waits until executeBatch sends it as page 3, and the total counts all five
        // items.
        for (int i = 1; i <= 5; i++) {
            batch.addBatch(i);
        }
        assertThat(pages).containsExactly("1:[1, 2]", "2:[3, 4]");
        batch.executeBatch();
        assertThat(pages).containsExactly("1:[1, 2]", "2:[3, 4]", "3:[5]");
        assertThat(batch.getTotal()).isEqualTo(5);
    }
}
