package com.dallalix.kidp.base.web.support.code;

/**
 * 成功状态码 , 一般使用 status 来定义 {@code getCode} 则为 status 的字符串形式
 */
public interface SuccessCode extends StatusCode {

    /**
     * 成功验证返回 status 为 200
     *
     * @return 200
     */
    default int getStatus() {
        // With the inherited getCode, the code string becomes "200".
        return 200;
    }
}
