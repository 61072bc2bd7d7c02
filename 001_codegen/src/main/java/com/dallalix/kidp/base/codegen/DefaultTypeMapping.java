/*
 * Turns a column's JDBC type name into the Java type text written into generated fields. It tests
 * the upper-cased name against substrings and prefixes in a fixed order, and the first test that
 * matches decides the result.
 */
package com.dallalix.kidp.base.codegen;

/**
 * Maps a JDBC TYPE_NAME (MySQL, H2 and the like) to a Java type; unknown types map to String.
 */
public class DefaultTypeMapping implements TypeMapping {

    @Override
    public String mapType(String type) {
        // A null type becomes an empty name, which matches no test and so maps to String.
        String name = type == null ? "" : type.toUpperCase();
        if (name.contains("CHAR") || name.contains("TEXT") || name.contains("CLOB")) {
            return "String";
        } else if (name.startsWith("BIGINT")) {
            return "Long";
        } else if (name.contains("INT")) {
            return "Integer";
        } else if (name.startsWith("DECIMAL") || name.startsWith("NUMERIC")) {
            return "java.math.BigDecimal";
        } else if (name.startsWith("DOUBLE")) {
            return "Double";
        } else if (name.startsWith("FLOAT") || name.startsWith("REAL")) {
            return "Float";
        } else if (name.contains("DATE") || name.contains("TIME")) {
            return "java.util.Date";
        } else if (name.startsWith("BIT") || name.startsWith("BOOL")) {
            return "Boolean";
        } else if (name.contains("BLOB") || name.contains("BINARY")) {
            return "byte[]";
        }
        return "String";
    }
}
