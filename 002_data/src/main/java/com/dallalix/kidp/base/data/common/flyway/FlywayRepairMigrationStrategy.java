/*
 * Migration strategy that always runs Flyway repair and then migrate on the same instance, so
 * history repair precedes migration.
 */
package com.dallalix.kidp.base.data.common.flyway;

import org.flywaydb.core.Flyway;
import org.springframework.boot.autoconfigure.flyway.FlywayMigrationStrategy;

/**
 * flyway 执行校验错误自动修复迁移脚本
 * 
 *
 */
public class FlywayRepairMigrationStrategy implements FlywayMigrationStrategy {
	
	@Override
	public void migrate(final Flyway flyway) {
		flyway.repair();
		flyway.migrate();
	}

}
