package com.dallalix.kidp.base.codegen;

import org.apache.commons.lang3.StringUtils;

/**
 * Names classes and fields from a snake_case schema: the table prefix is cut off, "t_user_info"
 * with prefix "t_" gives the table name UserInfo and the entity UserInfo plus the entity suffix;
 * the column "user_name" gives the field userName.
 */
public class DefaultNameStrategy implements NameStrategy {

    private final String tablePrefix;
    private final String entitySuffix;
    private final TypeMapping typeMapping;

    public DefaultNameStrategy(String tablePrefix, String entitySuffix, TypeMapping typeMapping) {
        this.tablePrefix = StringUtils.defaultString(tablePrefix);
        this.entitySuffix = StringUtils.defaultString(entitySuffix);
        this.typeMapping = typeMapping;
    }

    @Override
    public String type(String str) {
        return typeMapping.mapType(str);
    }

    @Override
    public String table(String str) {
        return StringUtils.capitalize(column(StringUtils.removeStartIgnoreCase(str, tablePrefix)));
    }

    @Override
    public String column(String str) {
        String[] parts = StringUtils.split(str.toLowerCase(), '_');
        StringBuilder name = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            name.append(StringUtils.capitalize(parts[i]));
        }
        return name.toString();
    }

    @Override
    public String entity(String str) {
        return table(str).concat(entitySuffix);
    }

    /**
     * The last part of a qualified name, as "com.a.BaseService" gives "BaseService".
     */
    @Override
    public String trimPackage(String str) {
        return StringUtils.substringAfterLast("." + str, ".");
    }
}
