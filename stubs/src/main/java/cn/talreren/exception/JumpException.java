package cn.talreren.exception;

/**
 * Stand-in for the LO box: thrown by an exception handler to skip the handlers after it.
 */
public class JumpException extends Exception {
    private static final long serialVersionUID = 1L;
}
