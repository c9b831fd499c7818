package cn.talreren.exception;

/**
 * Stand-in for the LO box: the checked exception of a failed service call.
 */
public class LOSException extends LOException {
    private static final long serialVersionUID = 1L;

    public LOSException(String message) {
        super(message);
    }

    public LOSException(String message, Throwable cause) {
        super(message, cause);
    }
}
