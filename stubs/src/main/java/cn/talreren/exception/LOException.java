package cn.talreren.exception;

/**
 * Stand-in for the LO box: the box's checked exception.
 */
public class LOException extends Exception {
    private static final long serialVersionUID = 1L;

    public LOException(String message) {
        super(message);
    }

    public LOException(String message, Throwable cause) {
        super(message, cause);
    }
}
