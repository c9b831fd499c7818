/*
 * Unchecked exception that carries a gateway error code and an optional message. A private
 * sentinel string marks the message as unset, and getMessage uses it to choose between code-only
 * and code-plus-message text. LOGWExceptionHandler copies that text into the service response.
 */
package cn.talreren.gw.exception;

/**
 * lo-gw 异常
 */
public class LOGWException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel for a missing message. isErrorMessageSet compares with equals, so a caller who
	 * passes this exact text is treated as having set no message.
	 */
	private final static String ERROR_MESSAGE_NOT_SET = "LOGWException-[ERROR_MESSAGE_NOT_SET]";

	/**
	 * 异常返回码
	 */
	private String errorCode;

	/**
	 * 异常消息
	 */
	private String errorMessage = ERROR_MESSAGE_NOT_SET;

	public LOGWException(String errorCode) {
		this(errorCode, ERROR_MESSAGE_NOT_SET);
	}

	public LOGWException(String errorCode, Throwable cause) {
		this(errorCode, ERROR_MESSAGE_NOT_SET, cause);
	}

	public LOGWException(String errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMessage = errorMsg;
	}

	public LOGWException(String errorCode, String errorMsg, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
		this.errorMessage = errorMsg;
	}

	@Override
	public String getMessage() {
		if (isErrorMessageSet()) {
			return String.format("ErrorCode:<%s>,ErrorMessage:<%s>", errorCode, errorMessage);
		}
		return String.format("ErrorCode:<%s>", errorCode);
	}

	public boolean isErrorMessageSet() {
		return !(ERROR_MESSAGE_NOT_SET.equals(getErrorMessage()));
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
