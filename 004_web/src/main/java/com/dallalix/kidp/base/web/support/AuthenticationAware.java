/*
 * Gives implementers the current authentication, or null when none is present.
 */
package com.dallalix.kidp.base.web.support;

import com.dallalix.ctsp.authz.entity.Authentication;

public interface AuthenticationAware {
    default Authentication getCurrentAuthentication() {
        return Authentication.current().orElseGet(() -> null);
    }
}
