/*
 * Velocity directive named replace; all rendering behavior is inherited unchanged from
 * InsertDirective.
 */
package com.dallalix.kidp.base.data.common.jpql.directive;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ReplaceDirective extends InsertDirective {
	@Override
	public String getName() {
		return "replace";
	}
}
