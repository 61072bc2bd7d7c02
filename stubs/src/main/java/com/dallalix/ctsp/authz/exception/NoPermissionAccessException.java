// Stand-in for the maker's authorization library class of this name, which no registry serves.
package com.dallalix.ctsp.authz.exception;

public class NoPermissionAccessException extends RuntimeException {

    public NoPermissionAccessException(String message) {
        super(message);
    }
}
