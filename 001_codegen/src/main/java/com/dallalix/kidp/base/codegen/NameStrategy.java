package com.dallalix.kidp.base.codegen;

/**
 * Turns source names into generated names: one method each for types, tables, columns and
 * entities, plus trimming package suffixes.
 */
public interface NameStrategy {


    /**
     * 类型命名
     *
     * @param str 字符串
     * @return 新字符串
     */
    String type(String str);


    /**
     * 表命名
     *
     * @param str 字符串
     * @return 新字符串
     */
    String table(String str);


    /**
     * 列命名
     *
     * @param str 字符串
     * @return 新字符串
     */
    String column(String str);

    /**
     * 实体命名
     *
     * @param str 字符串
     * @return 新字符串
     */
    String entity(String str);


    /**
     * 包名后缀
     *
     * @param str 字符串
     * @return 新字符串
     */
    String trimPackage(String str);
}
