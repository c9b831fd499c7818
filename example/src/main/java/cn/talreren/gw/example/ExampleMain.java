/*
 * Drives the example LOS beans from the command line. It loads the Spring context, which registers
 * each LOS with LOSMetadataCenter, then reads the arguments as name and parameter pairs and prints
 * one result per pair. call looks the LOS up, invokes its handler method by reflection, and on
 * failure runs the LOS's exception handlers over a fresh response, then prints the code, message
 * and cause they leave.
 */
package cn.talreren.gw.example;

import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;
import cn.talreren.service.ServiceContext;
import cn.talreren.service.ServiceExceptionHandler;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.lang.reflect.InvocationTargetException;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Plays the box's part: loads example-context.xml, then calls each LOS named on the command line
 * (service name, then its parameter) the way the box would, and closes the context.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml")) {
            // Needs both halves of a pair: with three arguments only the first pair is called and
            // the trailing name is ignored.
            for (int i = 0; i + 1 < args.length; i += 2) {
                System.out.println(args[i] + ": " + call(args[i], args[i + 1]));
            }
        }
    }

    private static String call(String serviceName, String param) throws Exception {
        LOSMetadata los = LOSMetadataCenter.getLos(serviceName);
        if (los == null) {
            return "unknown service";
        }
        try {
            return String.valueOf(los.getMethod().invoke(los.getBean(), new ExampleRequest(param)));
        } catch (InvocationTargetException e) {
            ServiceResponse response = new ServiceResponse();
            response.setFailCause(e.getCause());
            // Handlers may rewrite the response; a gateway handler, for example, sets code and
            // message and clears the fail cause.
            for (ServiceExceptionHandler handler : los.getExceptionHandlers()) {
                handler.handleException(new ServiceRequest(serviceName), response, new ServiceContext(), (Exception) e.getCause());
            }
            return "code " + response.getResponseCode() + ", message " + response.getResponseMsg() + ", fail cause " + response.getFailCause();
        }
    }
}
