/*
 * Hibernate dialect built on the MySQL dialect that maps two generic JDBC types to named column
 * types and Hibernate types. It also replaces pagination with its own limit handler that appends a
 * limit placeholder to the SQL.
 */
package com.dallalix.kidp.base.data.common.dialect;

import java.sql.Types;

import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.pagination.AbstractLimitHandler;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitHelper;
import org.hibernate.engine.spi.RowSelection;
import org.hibernate.type.SerializableType;
import org.hibernate.type.StandardBasicTypes;

public class ESDialect extends MySQLDialect {
	public ESDialect() {
		super();
		// Registers the JDBC types JAVA_OBJECT and OTHER, so columns of those types get Java
		// serializable and date handling.
		this.registerColumnType(Types.JAVA_OBJECT, "java");
		this.registerColumnType(Types.OTHER, "date");
		this.registerHibernateType(Types.JAVA_OBJECT,SerializableType.INSTANCE.getName());
		this.registerHibernateType(Types.OTHER, StandardBasicTypes.DATE.getName());
	}
	@Override
	public LimitHandler getLimitHandler() {
		return new AbstractLimitHandler(){

			@Override
			public String processSql(String sql, RowSelection selection) {
				boolean hasOffset = LimitHelper.hasFirstRow(selection);
				// With a first-row offset, for example a page starting at row 20, the result is
				// the SQL followed by the commented offset marker and then limit ?; without one it
				// is just limit ?.
				return sql + (hasOffset ? " /*offset ?*/ limit ?" : " limit ?");
			}
			
			@Override
			public boolean supportsLimit() {
				return true;
			}
		};
	}
}
