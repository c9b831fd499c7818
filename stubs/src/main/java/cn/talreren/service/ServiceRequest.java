package cn.talreren.service;

/**
 * Stand-in for the LO box: the request of one service call.
 */
public class ServiceRequest {

    private final String serviceName;

    public ServiceRequest(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
