/*
 * Shared lists of audit field names: the entity property names, and the table column names in
 * upper and lower case, which also include id.
 */
package com.dallalix.kidp.base.data;

public class DataConstant {

        public static final String[] DEFAULT_AUDIT_FIELDS_NAME = new String[] { "createdBy", "createdTime",
                        "updatedBy", "updatedTime", "version" };
        public static final String[] DEFAULT_AUDIT_TABLE_FIELDS_NAME = new String[] { "CREATED_BY", "CREATED_TIME",
                        "UPDATED_BY", "UPDATED_TIME", "VERSION", "ID", "created_by", "created_time", "updated_by",
                        "updated_time", "version", "id" };

}
