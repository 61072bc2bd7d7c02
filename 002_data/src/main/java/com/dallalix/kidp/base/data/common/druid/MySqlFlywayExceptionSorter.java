/*
 * Druid exception sorter for MySQL that reports one specific error as not fatal: error code 1142
 * whose message ends with the user_variables_by_thread table. Every other error goes to the
 * inherited MySQL check.
 */
package com.dallalix.kidp.base.data.common.druid;

import com.alibaba.druid.pool.vendor.MySqlExceptionSorter;

import java.sql.SQLException;

/**
 * flyway 执行异常排序处理，避免flway通过查询变量observe异常
 * 
 *
 */
public class MySqlFlywayExceptionSorter extends MySqlExceptionSorter {

	public MySqlFlywayExceptionSorter() {
		super();
	}
	
	/**
	 * 过滤异常
	 * @see com.alibaba.druid.pool.vendor.MySqlExceptionSorter#isExceptionFatal(java.sql.SQLException)
	 */
	@Override
	public boolean isExceptionFatal(SQLException e) {
		final int errorCode = e.getErrorCode();
		final String message = e.getMessage();
		// Returning false tells Druid not to treat the connection as broken, so it is not
		// discarded for this error.
		if (errorCode == 1142 && message.endsWith("for table 'user_variables_by_thread'")) {
			return false;
		} else {
			return super.isExceptionFatal(e);
		}
	}

}
