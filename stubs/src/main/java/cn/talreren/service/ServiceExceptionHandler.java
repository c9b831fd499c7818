package cn.talreren.service;

import cn.talreren.exception.JumpException;

/**
 * Stand-in for the LO box: turns an exception thrown by a LOS into its response.
 */
public interface ServiceExceptionHandler {

    int getOrder();

    void handleException(ServiceRequest request, ServiceResponse serviceResponse, ServiceContext serviceContext, Exception exception)
            throws JumpException;
}
