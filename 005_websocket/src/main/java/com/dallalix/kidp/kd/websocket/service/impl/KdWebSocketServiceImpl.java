package com.dallalix.kidp.kd.websocket.service.impl;

/**
 * Function:KdWebsocketService Impl.
 */
public class KdWebSocketServiceImpl extends BaseKdWebSocketService {}
