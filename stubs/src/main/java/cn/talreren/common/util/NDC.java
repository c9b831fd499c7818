package cn.talreren.common.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the LO box: a per-thread stack of diagnostic context values, such as request ids.
 */
public class NDC {

    private static final ThreadLocal<Deque<String>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static void push(String message) {
        STACK.get().push(message);
    }

    /**
     * Removes and returns the top value, or null when the stack is empty.
     */
    public static String pop() {
        return STACK.get().poll();
    }

    /**
     * Returns the top value without removing it, or null when the stack is empty.
     */
    public static String peek() {
        return STACK.get().peek();
    }

    public static int getDepth() {
        return STACK.get().size();
    }
}
