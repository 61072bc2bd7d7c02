/*
 * Carries one WebSocket message: the target destination, a JSON payload string, the user and
 * client ids, and the "sw8" trace value, with Lombok generating accessors, a builder and
 * constructors.
 */
package com.dallalix.kidp.kd.websocket.vo;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * Function:KdWebSocketMessage.
 */

@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class KdWebSocketMsgDefaultVo extends KdWebSocketMsgAbsVo<String, String, String, String> {

    /**
     * 客户端id.
     */
    private String clientId;
    /**
     * 用户id.
     */
    private String userId;
    /**
     * 主题.
     */
    private String destination;
    /**
     * 内容 Json.
     */
    private String payload;
    /**
     * 追踪信息.
     */
    private String sw8;

    @Override
    public int getPayloadLength() {
        // Null, empty or whitespace-only payloads report length 0; any other payload reports its
        // character count, so "{}" gives 2.
        return StringUtils.isNotBlank(getPayload()) ? getPayload().length() : 0;
    }

    @Override
    public String toString() {
        // Lists only these five fields, leaving out anything held by the parent class.
        return "KdWebSocketMsgDefaultVo{userId=" + userId + ", clientId=" + clientId + ", destination=" + destination
            + ", payload=" + payload + ", sw8=" + sw8 + '}';
    }
}
