package cn.talreren.service;

/**
 * Stand-in for the LO box: the response of one service call.
 */
public class ServiceResponse {

    private String responseCode;
    private String responseMsg;
    private Throwable failCause;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public Throwable getFailCause() {
        return failCause;
    }

    public void setFailCause(Throwable failCause) {
        this.failCause = failCause;
    }
}
