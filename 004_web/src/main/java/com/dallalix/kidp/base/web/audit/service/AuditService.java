package com.dallalix.kidp.base.web.audit.service;

/**
 * 审计发布服务，供业务操作发布业务审计信息 T:待审计实体类
 */
public interface AuditService<T> {

	/**
	 * 系统访问审计
	 * 
	 * @param message
	 *            消息
	 */
	void logAccess(String message);

	/**
	 * 新增数据审计
	 * 
	 * @param newData
	 *            新数据
	 * @param message
	 *            消息
	 */
	void logInsert(T newData, String message);

	/**
	 * 新增数据审计
	 * 
	 * @param newData 新数据
	 */
	default void logInsert(T newData) {
		// Overloads without a message pass an empty string, never null.
		logInsert(newData, "");
	}

	/**
	 * 更新数据审计
	 * 
	 * @param newData
	 *            新数据
	 * @param oldData
	 *            老数据
	 * @param message
	 *            消息
	 */
	void logUpdate(T newData, T oldData, String message);

	/**
	 * 更新数据审计
	 * 
	 * @param newData
	 *            新数据
	 * @param oldData
	 *            老数据
	 */
	default void logUpdate(T newData, T oldData) {
		logUpdate(newData, oldData, "");
	}

	/**
	 * 删除数据审计
	 * 
	 * @param oldData
	 *            老数据
	 * @param message
	 *            消息
	 */
	void logDelete(T oldData, String message);

	/**
	 * 删除数据审计
	 * 
	 * @param oldData
	 *            老数据
	 */
	default void logDelete(T oldData) {
		logDelete(oldData, "");
	}

	/**
	 * 新增数据审计
	 * 
	 * @param auditMeta
	 *            审计元信息
	 * @param newData
	 *            新数据
	 * @param message
	 *            消息
	 */
	void logInsert(Object auditMeta, T newData, String message);

	/**
	 * 新增数据审计
	 * 
	 * @param auditMeta
	 *            审计元信息
	 * @param newData
	 *            新数据
	 */
	default void logInsert(Object auditMeta, T newData) {
		// The auditMeta overloads take a separate object to describe the audited fields instead of
		// deriving that description from the data itself.
		logInsert(auditMeta, newData, "");
	}

	/**
	 * 更新数据审计
	 * 
	 * @param auditMeta
	 *            审计元信息
	 * @param newData
	 *            新数据
	 * @param oldData
	 *            老数据
	 * @param message
	 *            消息
	 */
	void logUpdate(Object auditMeta, T newData, T oldData, String message);

	/**
	 * 更新数据审计
	 * 
	 * @param auditMeta
	 *            审计元信息
	 * @param newData
	 *            新数据
	 * @param oldData
	 *            老数据
	 */
	default void logUpdate(Object auditMeta, T newData, T oldData) {
		logUpdate(auditMeta, newData, oldData, "");
	}

	/**
	 * 删除数据审计
	 * 
	 * @param auditMeta
	 *            审计元信息
	 * @param oldData
	 *            老数据
	 * @param message
	 *            消息
	 */
	void logDelete(Object auditMeta, T oldData, String message);

	/**
	 * 删除数据审计
	 * 
	 * @param auditMeta
	 *            审计元信息
	 * @param oldData
	 *            老数据
	 */
	default void logDelete(Object auditMeta, T oldData) {
		logDelete(auditMeta, oldData, "");
	}
}
