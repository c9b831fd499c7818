/*
 * Checks LOGWExceptionHandler on responses prefilled with code "0" and with the exception as fail
 * cause. A LOGWException, given directly or up to 20 cause levels deep, sets its code, a formatted
 * message and a null fail cause. Any other exception, or a LOGWException 21 levels deep, leaves
 * the response as it was.
 */
package cn.talreren.gw.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.talreren.service.ServiceContext;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import org.junit.Test;

public class LOGWExceptionHandlerTest {

    /**
     * Wraps depth times in RuntimeException: depth 3 puts the given exception three getCause()
     * calls below the top, and depth 0 returns it unwrapped.
     */
    private static Exception wrapped(Exception exception, int depth) {
        for (int i = 0; i < depth; i++) {
            exception = new RuntimeException("level " + i, exception);
        }
        return exception;
    }

    private static ServiceResponse handle(Exception exception) throws Exception {
        ServiceResponse response = new ServiceResponse();
        // Prefilled so that the second test can tell that the handler wrote nothing.
        response.setResponseCode("0");
        response.setFailCause(exception);
        new LOGWExceptionHandler().handleException(new ServiceRequest("los"), response, new ServiceContext(), exception);
        return response;
    }

    @Test
    public void gatewayExceptionSetsCodeAndMessageDirectOrUpTo20CausesDeep() throws Exception {
        for (Exception exception : new Exception[] { new LOGWException("100100", "unreachable"),
                wrapped(new LOGWException("100100", "unreachable"), 3), wrapped(new LOGWException("100100", "unreachable"), 20) }) {
            ServiceResponse response = handle(exception);
            assertEquals("100100", response.getResponseCode());
            assertEquals("ErrorCode:<100100>,ErrorMessage:<unreachable>", response.getResponseMsg());
            assertNull(response.getFailCause());
        }
    }

    @Test
    public void otherExceptionsLeaveTheResponseAlone() throws Exception {
        // 21 levels is one past the deepest case the first test accepts, so the two tests pin the
        // search limit from both sides.
        for (Exception exception : new Exception[] { new IllegalStateException("other"), wrapped(new LOGWException("100000"), 21) }) {
            ServiceResponse response = handle(exception);
            assertEquals("0", response.getResponseCode());
            assertNull(response.getResponseMsg());
            assertEquals(exception, response.getFailCause());
        }
    }
}
