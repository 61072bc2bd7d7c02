package com.dallalix.kidp.kd.websocket.vo;

/**
 * A STOMP message to send: the client it is for, the user, the destination and the payload, typed
 * by the subclass.
 *
 * @param <C> client id type
 * @param <U> user id type
 * @param <D> destination type
 * @param <P> payload type
 */
public abstract class KdWebSocketMsgAbsVo<C, U, D, P> {

    public abstract C getClientId();

    public abstract U getUserId();

    public abstract D getDestination();

    public abstract P getPayload();

    public abstract int getPayloadLength();
}
