/*
 * Unchecked exception for signature failures, built from either a cause or a message.
 */
package com.dallalix.kidp.base.data.common.signature;

public class SignatureException extends RuntimeException {
    public SignatureException(Exception e) {
        super(e);
    }

    public SignatureException(String e) {
        super(e);
    }
}
