/*
 * JPA converter that passes a Map attribute through unchanged in both directions. Null is returned
 * as null, and no copy is made.
 */
package com.dallalix.kidp.base.data.common.converter;

import java.util.Map;

import javax.persistence.AttributeConverter;

public class MapAttributeConverter implements AttributeConverter<Map, Map> {
	
	/**
     * 将实体属性值转换成数据库列值
     * 
     * @param attribute 实体属性值
     * @return
     */
    @Override
    public Map convertToDatabaseColumn(Map attribute) {

    	 
        // The same Map instance goes to the column, so later changes to it by the entity show up
        // in what is written.
        return attribute;
    }

    
    /**
     * 将数据库列值转转成实体属性值
     * 
     * @param dbData 数据库列值
     * @return
     */
    @Override
    public Map convertToEntityAttribute(Map dbData) {
       
        return dbData;
    }
}
