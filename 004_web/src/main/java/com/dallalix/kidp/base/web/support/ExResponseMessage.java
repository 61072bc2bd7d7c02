/*
 * Extends ResponseMessage with the elapsed time and the body's source class. It also converts a
 * message into a subclass tagged for FastJson or Jackson by copying bean properties, using
 * accessors that Lombok's @Data supplies.
 */
package com.dallalix.kidp.base.web.support;

import com.dallalix.ctsp.web.controller.message.ResponseMessage;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * 扩展的响应正文
 *
 * @param <T> data type
 */
@Data
public class ExResponseMessage<T> extends ResponseMessage<T> {

    private Long timeElapsed;

    private transient Class sourceClass;

    /**
     * Only properties the target type has are copied, so the timeElapsed and sourceClass of an
     * ExResponseMessage source are dropped.
     */
    public static <T> FastJsonResponseMessage<T> asFastJson(ResponseMessage<T> msg) {
        FastJsonResponseMessage<T> message = new FastJsonResponseMessage<>();
        BeanUtils.copyProperties(msg, message);
        return message;
    }

    public static <T> JacksonResponseMessage<T> asJackson(ResponseMessage<T> msg) {
        JacksonResponseMessage<T> message = new JacksonResponseMessage<>();
        BeanUtils.copyProperties(msg, message);
        return message;
    }

}
