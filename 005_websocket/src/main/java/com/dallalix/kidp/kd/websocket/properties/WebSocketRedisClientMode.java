/*
 * Names the two Redis client libraries offered as choices: Jedis and Lettuce.
 */
package com.dallalix.kidp.kd.websocket.properties;

public enum WebSocketRedisClientMode {
    JEDIS, LETTUCE
}
