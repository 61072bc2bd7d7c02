/*
 * JPA converter between a fastjson JSONObject entity attribute and a Map column value. Writing
 * hands the JSONObject back as the Map, since JSONObject implements Map. Reading rebuilds a
 * JSONObject from the stored map, and null stays null.
 */
package com.dallalix.kidp.base.data.common.converter;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.persistence.AttributeConverter;

public class JSONObjectAttributeConverter implements AttributeConverter<JSONObject, Map> {
	
	/**
     * 将实体属性值转换成数据库列值
     * 
     * @param attribute 实体属性值
     * @return
     */
    @Override
    public Map convertToDatabaseColumn(JSONObject attribute) {
        return attribute;
    }
 
    
    /**
     * 将数据库列值转转成实体属性值
     * 
     * @param dbData 数据库列值
     * @return
     */
    @Override
    public JSONObject convertToEntityAttribute(Map dbData) {
        if (dbData == null) {
            return null;
        }
        // Serializing to JSON text and parsing it again yields a new JSONObject, so nested maps
        // and lists come back as fastjson objects.
        return JSONObject.parseObject(JSONObject.toJSONString(dbData));
    }
}
