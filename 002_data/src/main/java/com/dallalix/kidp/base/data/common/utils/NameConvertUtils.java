/*
 * Converts a camel-case field name to an underscore-separated column name, keeping each part's
 * original case.
 */
package com.dallalix.kidp.base.data.common.utils;

import org.apache.commons.lang3.StringUtils;

public class NameConvertUtils {
    public static String toColumnName(String field) {
        // For example "userId2Name" splits into user, Id, 2, Name and becomes "user_Id2_Name".
        String[] values = StringUtils.splitByCharacterTypeCamelCase(field);
        StringBuilder sb = new StringBuilder();
        boolean start = true;

        for (String val : values) {
            // digit runs stay attached to the preceding part without an underscore
            if (val.matches("[0-9]+")) {
                sb.append(val);
            } else if (!start) {
                sb.append("_").append(val);
            } else {
                sb.append(val);
            }
            start = false;
        }

        return sb.toString();
    }
}
