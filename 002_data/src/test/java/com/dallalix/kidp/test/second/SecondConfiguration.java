/*
 * A configuration whose only job is to carry @EntityScanSecondary with the value second.
 */
package com.dallalix.kidp.test.second;

import com.dallalix.kidp.base.data.common.secondary.EntityScanSecondary;

import org.springframework.context.annotation.Configuration;

@Configuration
@EntityScanSecondary("second")
public class SecondConfiguration {
}
