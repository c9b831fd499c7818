/*
 * Error code strings for proxied HTTP calls that go unanswered or cannot reach their destination.
 */
package cn.talreren.gw.exception;

public abstract class ExpRetCodes {
    /**
     * 当前gateProxy发送请求后，第三方没有返回任何结果。
     */
    public static final String HTTP_NOT_RETURN_RESPONSE = "100000";

    /**
     * 当前gateProxy发送请求时，无法抵达
     */
    public static final String HTTP_DESTINATION_UNREACHABLE = "100100";

}
