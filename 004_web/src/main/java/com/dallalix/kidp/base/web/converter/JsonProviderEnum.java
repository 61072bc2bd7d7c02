/*
 * Lists the supported JSON providers, each carrying the lowercase name used as the converter
 * lookup key.
 */
package com.dallalix.kidp.base.web.converter;

public enum JsonProviderEnum {
	// 支持的jsonProvider
	FASTJSON("fastjson"), JACKSON("jackson");

	private String name;

	JsonProviderEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
