/*
 * Export converter that returns its input unchanged, null included.
 */
package com.dallalix.kidp.base.data.common.export;

public class DefaultExportConverter implements ExportConverter {

	@Override
	public Object convert(final Object value) {
		return value;
	}

}
