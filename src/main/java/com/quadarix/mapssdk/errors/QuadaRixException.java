/*
 * Base unchecked exception of the SDK, carrying only a message.
 */
package com.quadarix.mapssdk.errors;

public class QuadaRixException extends RuntimeException {
    public QuadaRixException(String message) {
        super(message);
    }
}
