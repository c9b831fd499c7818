/*
 * Turns an LOGWException into the service response's code and message, clears the response's fail
 * cause and logs the exception with the service name. Any other exception is handled only when an
 * LOGWException sits among its first 20 causes.
 */
package cn.talreren.gw.exception;

import cn.talreren.exception.JumpException;
import cn.talreren.service.ServiceContext;
import cn.talreren.service.ServiceExceptionHandler;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LOGWExceptionHandler implements ServiceExceptionHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private static final int MAX_ITERATION = 20;

	@Override
	public int getOrder() {
		return Integer.MIN_VALUE;
	}

	@Override
	public void handleException(ServiceRequest request, ServiceResponse serviceResponse, ServiceContext serviceContext, Exception exception) throws JumpException {

		if (!(exception instanceof LOGWException)) {
			// 在异常的cause链中查找LOGWException
			Throwable t = exception;
			// Checks at most MAX_ITERATION causes (causes 1 through 20), so a cause chain that
			// loops back on itself cannot spin forever.
			for (int i = 0; (t = t.getCause()) != null && i < MAX_ITERATION; i++) {
				if (t instanceof LOGWException) {
					handleException(request, serviceResponse, t);
					return;
				}
			}
			// With no LOGWException in range, the response is left untouched.
			return;
		}
		handleException(request, serviceResponse, exception);
	}

	private void handleException(ServiceRequest request, ServiceResponse serviceResponse, Throwable exception) {
		LOGWException gwExp = (LOGWException) exception;
		serviceResponse.setResponseCode(gwExp.getErrorCode());
		serviceResponse.setResponseMsg(gwExp.getMessage());
		serviceResponse.setFailCause(null);
		logger.error("ProxyLOS<" + request.getServiceName() + "> throws LOGWException", exception);
	}

}
