/*
 * Component-scans the websocket config and properties packages into the context.
 */
package com.dallalix.kidp.kd.websocket;

import org.springframework.context.annotation.ComponentScan;

@ComponentScan(basePackages = {"com.dallalix.kidp.kd.websocket.config", "com.dallalix.kidp.kd.websocket.properties"})
public class KdWebSocketAutoConfiguration {
}
