/*
 * Contract turning a value of type V into type T.
 */
package com.dallalix.kidp.base.data.common.export;

public interface ExportConverter<V, T> {
	public T convert(V value);
}
