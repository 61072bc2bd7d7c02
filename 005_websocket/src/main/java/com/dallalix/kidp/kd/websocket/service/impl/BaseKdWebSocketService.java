/*
 * Delivers messages over STOMP through the injected messaging template, either to every subscriber
 * of a destination or to one user's session. Each message is first wrapped with its optional user
 * id and offered to an overridable cluster hook. When the hook returns true the local send is
 * skipped; otherwise the template sends the message here. Both send paths attach the message's
 * trace value as an "sw8" header.
 */
package com.dallalix.kidp.kd.websocket.service.impl;

import com.dallalix.kidp.kd.websocket.service.KdWebSocketService;
import com.dallalix.kidp.kd.websocket.vo.KdClusterMessageVo;
import com.dallalix.kidp.kd.websocket.vo.KdWebSocketMsgDefaultVo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;

abstract public class BaseKdWebSocketService implements KdWebSocketService {

    private static final Logger log = LoggerFactory.getLogger(BaseKdWebSocketService.class);

    @Autowired
    private SimpMessagingTemplate template;

    @Override
    public SimpMessagingTemplate getTemplate() {
        return template;
    }

    @Override
    public void send(KdWebSocketMsgDefaultVo vo) {
        KdClusterMessageVo clusterMessage = new KdClusterMessageVo();
        clusterMessage.setMessage(vo);
        Map<String, Object> headers = new HashMap<>();
        headers.put("sw8", vo.getSw8());
        // A true result skips local delivery entirely; the base hook returns false, so without an
        // override every message is sent through the local template.
        if (!sendToCluster(clusterMessage)) {
            getTemplate().convertAndSend(vo.getDestination(), vo.getPayload(), headers);
        }
    }

    @Override
    public void send(String userId, KdWebSocketMsgDefaultVo vo) {
        KdClusterMessageVo clusterMessage = new KdClusterMessageVo();
        clusterMessage.setMessage(vo);
        clusterMessage.setUserId(userId);
        Map<String, Object> headers = new HashMap<>();
        headers.put("sw8", vo.getSw8());
        if (!sendToCluster(clusterMessage)) {
            log.debug("convertAndSendToUser userId:{}, destination:{}, payload:{}, headers:{} ", userId, vo.getDestination(),
                vo.getPayload(), headers);
            // The template resolves the user-specific destination from the user id, and the header
            // map carries only the trace value.
            getTemplate().convertAndSendToUser(userId, vo.getDestination(), vo.getPayload(), headers);
        }
    }

    /**
     * Publishes the message to the cluster; returns false to fall back to local delivery.
     */
    protected boolean sendToCluster(KdClusterMessageVo clusterMessage) {
        return false;
    }
}
