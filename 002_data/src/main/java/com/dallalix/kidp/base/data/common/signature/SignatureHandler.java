package com.dallalix.kidp.base.data.common.signature;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 签名处理器
 * 
 */
public interface SignatureHandler {
    /**
     * 当签名匹配时返回true，如果不匹配则返回false。<br/>
     * 注意！此方法不使用实体类中定义的excludeGlobal，因为该字段仅代表实体在持久化的时候应该忽略该字段，在查询并校验该数据时，忽略该字段在实际场景中没有任何意义。<br/>
     * @param target 待验证对象
     * @return 签名校验是否匹配
     */
    boolean match(Object target);

    /**
     * 验证不匹配时返回所有不匹配的字段数组，<br>
     * 返回值结构 key表示属性，若是java基础类型传别名；若是array，则下标；若是map，则key名。<br>
     * value: 0:库里的原始值 1:当前值
     * 
     * @param target 待验证对象
     * @return 不匹配明细
     */
    Map<String, String[]> diff(Object target);

    /**
     * 生成对象指定分组字段的签名
     * 
     * @param target 待签名对象
     * @param group 指定分组
     * @return json格式的签名
     * 
     */
    default String signInGroup(Object target, String group) {
        return JSONObject.toJSONString(JSONObject.parseObject(signObject(target)).getJSONObject(group));
    }

    /**
     * 生成对象的默认分组字段的签名
     * 
     * @param target 待签名对象
     * @return json格式的签名
     */
    default String signDefault(Object target) {
        return signInGroup(target, "default");
    }

    /**
     * 生成对象的签名
     * 
     * @param target 待签名对象
     * @return json格式的签名
     */
    String signObject(Object target);

    /**
     * 还原源对象, 非@Entity类型原样返回; @Entity类型proxy返回防修改对象, 对此对象的修改操作会抛出{@link SignatureException}
     * 
     * @param target 待冻结对象
     * @param <T>    泛型
     * @return 解析后的对象
     */
    <T> T frozen(T target);
}
