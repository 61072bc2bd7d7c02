/*
 * Startup modes; only DEFAULT lets secondary containers start automatically.
 */
package com.dallalix.kidp.base.kafka;

public enum StartupPolicyEnum {
    DEFAULT,
    DELAY,
    ASYNC,
    NONE;
}
