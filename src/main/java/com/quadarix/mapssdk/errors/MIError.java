/*
 * Immutable SDK error holding a code, a message, an HTTP status and, for combined errors, a list
 * of child errors. All public constructors pass through one private constructor; forms that have
 * no status or child list leave them at 0 and null.
 */
package com.quadarix.mapssdk.errors;

import java.util.List;

/**
 * An SDK error: a numeric code, a message, and for combined errors (code 1000) the errors it holds.
 * The (int, int) form carries an HTTP status, e.g. new MIError(100, 403) for a refused API key.
 */
public class MIError {
    public final int code;
    public final String message;
    public final int httpStatus;
    public final List<MIError> errors;

    public MIError(int code) {
        this(code, null, 0, null);
    }

    public MIError(int code, String message) {
        this(code, message, 0, null);
    }

    public MIError(int code, int httpStatus) {
        // For example, new MIError(100, 403) gets the message "HTTP status 403".
        this(code, "HTTP status " + httpStatus, httpStatus, null);
    }

    public MIError(int code, List<MIError> errors) {
        // The message counts the children and lists them with their toString, for example "2
        // errors: [MIError{code=1}, MIError{code=2}]".
        this(code, errors.size() + " errors: " + errors, 0, errors);
    }

    public MIError(MIError other) {
        // The copy shares the other error's list instead of copying it.
        this(other.code, other.message, other.httpStatus, other.errors);
    }

    private MIError(int code, String message, int httpStatus, List<MIError> errors) {
        this.code = code;
        this.message = message;
        this.httpStatus = httpStatus;
        this.errors = errors;
    }

    @Override
    public String toString() {
        // httpStatus and the children are left out unless the message already names them.
        return "MIError{code=" + code + (message != null ? ", message=" + message : "") + "}";
    }
}
