package com.dallalix.kidp.base.codegen;

/**
 * Maps a source system type name to a Java type name.
 */
public interface TypeMapping {


    /**
     * 类型映射
     *
     * @param type 系统类型
     * @return java类型
     */
    String mapType(String type);

}
