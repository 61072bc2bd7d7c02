/*
 * Carries the failures of one checked method call to application listeners. data holds the objects
 * whose signatures differ, and differentData holds, at the same index, each object's map of
 * "group.key" to [stored, current] values. The source is the bean whose method was checked.
 */
package com.dallalix.kidp.base.data.common.signature;

import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * 签名校验事件,当校验失败时会抛出此事件,可以使用<em>EventListener</em>订阅,获取到校验失败的信息
 */
public class SignatureCheckEvent extends ApplicationEvent {

    private List data;

    private List<Map<String, String[]>> differentData;

    public SignatureCheckEvent(Object source, List data, List<Map<String, String[]>> differentData) {
        super(source);
        this.data = data;
        this.differentData = differentData;
    }

    public List getData() {
        return data;
    }

    public List<Map<String, String[]>> getDifferentData() {
        return differentData;
    }

    public void setData(final List data) {
        this.data = data;
    }

    public void setDifferentData(final List<Map<String, String[]>> differentData) {
        this.differentData = differentData;
    }
}
