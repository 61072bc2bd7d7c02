package com.dallalix.kidp.kd.websocket.service;

import com.dallalix.kidp.kd.websocket.vo.KdWebSocketMsgDefaultVo;

import java.util.List;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.util.CollectionUtils;

/**
 * Function:KdWebsocketService.
 */
public interface KdWebSocketService {

    /**
     * template.
     *
     * @return SimpMessagingTemplate
     */
    SimpMessagingTemplate getTemplate();

    /**
     * 广播消息.
     *
     * @param vo KdWebSocketMsgDefaultVo
     */
    void send(KdWebSocketMsgDefaultVo vo);

    /**
     * 用户消息.
     *
     * @param userId 用户 id
     * @param vo     KdWebSocketMsgDefaultVo
     */
    void send(String userId, KdWebSocketMsgDefaultVo vo);

    /**
     * 用户消息.
     *
     * @param userIds 用户 ids
     * @param vo      KdWebSocketMsgDefaultVo
     */
    default void send(List<String> userIds, KdWebSocketMsgDefaultVo vo) {
        // A null or empty list sends nothing. Each user gets a separate send, so each one decides
        // on its own between cluster publish and local delivery.
        if (!CollectionUtils.isEmpty(userIds)) {
            userIds.forEach(userId -> send(userId, vo));

        }
    }
}
