// Stand-in for the maker's sign-in service client, which no registry serves. current() answers the
// user signed in through Spring Security's SecurityContextHolder: the principal when it is a
// User, else a User whose id, name and username are the authentication's name.
package com.dallalix.ctsp.authz.entity;

import java.util.Optional;

import lombok.Data;

import org.springframework.security.core.context.SecurityContextHolder;

@Data
public class Authentication {

    private User user;

    public static Optional<Authentication> current() {
        org.springframework.security.core.Authentication signedIn = SecurityContextHolder.getContext().getAuthentication();
        if (signedIn == null || !signedIn.isAuthenticated()) {
            return Optional.empty();
        }
        Authentication authentication = new Authentication();
        if (signedIn.getPrincipal() instanceof User) {
            authentication.setUser((User) signedIn.getPrincipal());
        } else {
            User user = new User();
            user.setId(signedIn.getName());
            user.setName(signedIn.getName());
            user.setUsername(signedIn.getName());
            authentication.setUser(user);
        }
        return Optional.of(authentication);
    }

    @Data
    public static class User {
        private String id;
        private String name;
        private String username;
        private String deptCode;
        private String deptName;
    }
}
