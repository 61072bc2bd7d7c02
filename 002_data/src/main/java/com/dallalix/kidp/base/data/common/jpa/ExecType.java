/*
 * Selects whether a SQL call runs on the query path or the update path.
 */
package com.dallalix.kidp.base.data.common.jpa;

/**
 * 执行类型
 * 
 *
 */
public enum ExecType {
	SELECT, UPDATE
}
