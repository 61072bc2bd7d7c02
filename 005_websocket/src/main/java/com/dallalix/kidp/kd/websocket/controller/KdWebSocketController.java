/*
 * Routes STOMP frames from four application destinations to KdWebSocketService. Broadcast and
 * clientcast hand the whole message object to send(vo), while unicast and groupcast pass a user id
 * along with each message to send(userId, vo). Clientcast and groupcast check their input first,
 * so a rejected request sends nothing. Each handler answers with ResponseMessage.ok, carrying the
 * message payload except in groupcast, which returns an empty ok.
 */
package com.dallalix.kidp.kd.websocket.controller;

import com.dallalix.ctsp.web.controller.message.ResponseMessage;
import com.dallalix.kidp.kd.websocket.service.KdWebSocketService;
import com.dallalix.kidp.kd.websocket.vo.KdWebSocketMsgDefaultVo;

import java.util.List;

import javax.xml.bind.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;

@Controller
public class KdWebSocketController {

    private static final Logger log = LoggerFactory.getLogger(KdWebSocketController.class);

    @Autowired
    private KdWebSocketService webSocketService;

    @MessageMapping("/broadcast")
    public ResponseMessage broadcast(KdWebSocketMsgDefaultVo vo) throws Exception {
        log.debug("/web_socket/broadcast KdWebSocketMsgDefaultVo ... {} ", vo.toString());
        webSocketService.send(vo);
        return ResponseMessage.ok(vo.getPayload());
    }

    @MessageMapping("/unicast")
    public ResponseMessage unicast(KdWebSocketMsgDefaultVo vo) throws Exception {
        log.info("/web_socket/unicast test ... {} ", vo.toString());
        // The target user comes from the message's own userId field, not from the sending session.
        webSocketService.send(vo.getUserId(), vo);
        return ResponseMessage.ok(vo.getPayload());
    }

    @MessageMapping("/clientcast")
    public ResponseMessage clientcast(KdWebSocketMsgDefaultVo vo) throws Exception {
        log.info("/web_socket/unicast test ... {} ", vo.toString());
        // A null, empty or whitespace-only clientId is rejected with a ValidationException before
        // the service is called.
        if (StringUtils.isBlank(vo.getClientId())) {
            throw new ValidationException("clientId 必填");
        }
        webSocketService.send(vo);
        return ResponseMessage.ok(vo.getPayload());
    }

    /**
     * 批量给各目标用户发消息
     */
    @MessageMapping("/groupcast")
    public ResponseMessage groupcast(List<KdWebSocketMsgDefaultVo> vo) throws Exception {
        // Both a null list and an empty list are rejected here, so the loop below always has at
        // least one message.
        if (CollectionUtils.isEmpty(vo)) {
            throw new ValidationException("组播,至少填写一个目标发送");
        }
        // Messages are sent one at a time in list order; if one send throws, the later ones are
        // not sent and no ok response is returned.
        vo.forEach(one -> {
            webSocketService.send(one.getUserId(), one);
        });
        return ResponseMessage.ok();
    }
}
