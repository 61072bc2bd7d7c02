/*
 * Supplies the current auditor id for Spring Data auditing. It returns the authenticated user's id
 * converted with String.valueOf, or "anonymous" when no authentication is current.
 */
package com.dallalix.kidp.base.web.audit;

import com.dallalix.ctsp.authz.entity.Authentication;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;

public class DefaultAuditorAware implements AuditorAware<String> {

    @Override
    public Optional<String> getCurrentAuditor() {
        Optional<Authentication> authentication = Authentication.current();
        if (authentication.isPresent()) {

            return Optional.of(String.valueOf(authentication.get().getUser().getId()));
        }
        return Optional.of("anonymous");
    }
}
