/*
 * Unchecked exception for an API key the SDK treats as invalid.
 */
package com.quadarix.mapssdk.errors;

public class APIKeyInvalidException extends QuadaRixException {
    public APIKeyInvalidException(String message) {
        super(message);
    }
}
