/*
 * Hibernate identifier generator that picks its strategy by dialect. On Oracle dialects it
 * configures and delegates to a SequenceStyleGenerator for single inserts, bulk insert select
 * fragments and sequence schema export. On other dialects it keeps the inherited identity
 * behaviour, where the key comes from the insert. configure decides the sequence name from the
 * table name or a Sequence annotation on the entity class. It must run before generate on Oracle,
 * because the inner generator is unusable until configured.
 */
package com.dallalix.kidp.base.data.common.id;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.MappingException;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.ExportableProducer;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.BulkInsertionCapableIdentifierGenerator;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.PostInsertIdentifierGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

/**
 * 复合标识符生成策略：Oracle 使用序列，其他数据库使用自增
 * 
 *
 */
public class CompositeIdentifierGenerator extends IdentityGenerator
	implements BulkInsertionCapableIdentifierGenerator, Configurable, ExportableProducer, PostInsertIdentifierGenerator {
	
	/**
	 * One inner sequence generator per instance; it is only configured and used when the dialect
	 * is Oracle.
	 */
	private SequenceStyleGenerator sequenceStyleGenerator = new SequenceStyleGenerator();
	
	/**
	 * 生成标识符方法
	 * @see org.hibernate.id.IdentityGenerator#generate(org.hibernate.engine.spi.SharedSessionContractImplementor, java.lang.Object)
	 */
	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) {
		// The dialect is read from the session factory on each call, so the choice matches the one
		// made in configure for the same factory.
		if (session.getFactory().getDialect() instanceof Oracle8iDialect) {
			return sequenceStyleGenerator.generate(session, object);
		}
		return super.generate(session, object);
	}
	
	/**
	 * 是否支持大的插入
	 * @see org.hibernate.id.BulkInsertionCapableIdentifierGenerator#supportsBulkInsertionIdentifierGeneration()
	 */
	@Override
	public boolean supportsBulkInsertionIdentifierGeneration() {
		// Reported as supported for both branches; the select fragment below comes from whichever
		// branch fits the dialect.
		return true;
	}

	/**
	 * 为大插入操作选择确定标识
	 * @see org.hibernate.id.BulkInsertionCapableIdentifierGenerator#determineBulkInsertionIdentifierGenerationSelectFragment(org.hibernate.dialect.Dialect)
	 */
	@Override
	public String determineBulkInsertionIdentifierGenerationSelectFragment(Dialect dialect) {
		// Oracle gets the sequence fragment; other dialects get the inherited identity answer.
		if (dialect instanceof Oracle8iDialect ) {
			return sequenceStyleGenerator.determineBulkInsertionIdentifierGenerationSelectFragment(dialect);
		}
		return super.determineBulkInsertionIdentifierGenerationSelectFragment(dialect);
	}

	/**
	 * 配置器
	 * @see org.hibernate.id.Configurable#configure(org.hibernate.type.Type, java.util.Properties, org.hibernate.service.ServiceRegistry)
	 */
	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
		JdbcEnvironment jdbcEnvironment = serviceRegistry.getService(JdbcEnvironment.class);
		Dialect dialect = jdbcEnvironment.getDialect();
		if (dialect instanceof Oracle8iDialect) {
			try {
				// The entity name must be a loadable class name, because the Sequence annotation
				// is read from that class.
				Class<?> entityClass = Class.forName(params.getProperty("entity_name"));
				// Default name is the upper-cased table name plus _SEQ; for example target_table
				// user_info gives USER_INFO_SEQ.
				String seqName = params.getProperty("target_table").toUpperCase().concat("_").concat("SEQ"); // 默认 序列
				// Sequence is inherited, so a subclass entity also picks up a sequence name
				// declared on its superclass.
				if (entityClass.isAnnotationPresent(Sequence.class)) {
					Sequence sequence = entityClass.getAnnotation(Sequence.class);
					if (StringUtils.isNotEmpty(sequence.value())) {
						seqName = sequence.value(); // 注解指定 序列
					}
				}
				// Stored in params before the inner generator is configured, so it reads this name
				// from the same properties.
				params.setProperty(SequenceStyleGenerator.SEQUENCE_PARAM, seqName);
			} catch (Exception e) {
				// A class that cannot be loaded or a missing target_table ends up here and stops
				// mapping with an unchecked exception.
				throw new RuntimeException(e);
			}
			sequenceStyleGenerator.configure(type, params, serviceRegistry);
		} else {
			// On other dialects only the sequence parameter is set to an empty string; the inner
			// generator stays unconfigured.
			params.setProperty(SequenceStyleGenerator.SEQUENCE_PARAM, "");
		}
	}

	/**
	 * 注册输出器
	 * @see org.hibernate.boot.model.relational.ExportableProducer#registerExportables(org.hibernate.boot.model.relational.Database)
	 */
	@Override
	public void registerExportables(Database database) {
		// Only Oracle gets a sequence registered for schema export; other dialects export nothing
		// from this generator.
		if (database.getDialect() instanceof Oracle8iDialect) {
			sequenceStyleGenerator.registerExportables(database);
		}
	}
	
}
