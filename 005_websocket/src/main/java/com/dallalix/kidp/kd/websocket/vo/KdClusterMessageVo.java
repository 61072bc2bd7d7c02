package com.dallalix.kidp.kd.websocket.vo;

import lombok.Data;

/**
 * A message passed between instances in cluster mode, as JSON; a blank userId means broadcast.
 */
@Data
public class KdClusterMessageVo {

    private String userId;

    private KdWebSocketMsgDefaultVo message;
}
