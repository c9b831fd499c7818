/*
 * Wraps each outbound proxy call in gateway bookkeeping and hands the real work to a subclass's
 * doExecute. execute checks the lifecycle state, keeps a request id on the NDC stack, counts the
 * callout, applies throttles and brackets the call with access hooks. It writes one performance
 * log line whether the call succeeds or fails. execute0 calls doExecute directly, or through
 * LeakSafeCaller under the class loader of DubboProxyClient when the thread's context loader
 * differs, and unwraps gateway exceptions from what comes back.
 */
package cn.talreren.gw.proxy.client;

import cn.talreren.box.BoxRuntimeResourceController;
import cn.talreren.common.leak.prevention.LeakSafeCaller;
import cn.talreren.common.util.NDC;
import cn.talreren.common.util.RequestIdProvider;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.gw.ProxyLOS;
import cn.talreren.gw.ProxyLOSRequest;
import cn.talreren.gw.exception.LOGWException;
import cn.talreren.gw.proxy.LifecycleBeanSupport;
import cn.talreren.gw.proxy.ProxyClient;
import cn.talreren.gw.proxy.ProxyClientRequest;
import cn.talreren.gw.proxy.client.dubbo.DubboProxyClient;
import cn.talreren.service.ServiceConstant;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProxyClient<ReqType, Resp> extends LifecycleBeanSupport
        implements ProxyClient<ReqType, Resp> {

    private final Logger performanceLogger = LoggerFactory.getLogger("lo.performance.logger");

    @Override
    public Resp execute(ProxyClientRequest<ReqType> request) throws LOSException {
        // Checked before anything else, so a stopped client touches neither the NDC stack nor the
        // callout counters and writes no performance line.
        if (!isRunning()) {
            throw new LOSException(
                    String.format("ProxyClient is not running! Current state is <%s>", getState()));
        }
        Resp response = null;
        long startTime = System.nanoTime();
        // Only the outermost call pushes a request id, and only it pops one. Nested calls reuse
        // the id already on the stack.
        boolean outermost = NDC.getDepth() == 0;
        try {
            if (outermost) {
                NDC.push(RequestIdProvider.get());
            }
            try {
                // The count goes up before throttling, and the matching finally lowers it again
                // even when a throttle refuses.
                BoxRuntimeResourceController.incrementAndGetCalloutCount();
                // All three throttles must allow the call; the && chain stops at the first
                // refusal, so later throttles are not consulted.
                if (!(BoxRuntimeResourceController.throttlingGearCallout(request.getGearName())
                        && BoxRuntimeResourceController.throttlingCaller(request.getCallerName())
                        && BoxRuntimeResourceController.throttlingCallee(
                                request.getCalleeName()))) {
                    throw new LOSException("Throttle refused the request!");
                }
                try {
                    // This call sits inside the try, so afterAccessForCallout runs even if it
                    // throws; both hooks are skipped when a throttle refuses.
                    BoxRuntimeResourceController.onAccessForCallout(request.getGearName(),
                            request.getCallerName(), request.getCalleeName());
                    // Checked only after throttling and access accounting, so a request with no
                    // payload still counts as an access.
                    if (request.getProtocolRequest() == null) {
                        throw new LOSException(String.format(
                                "ProtocolRequest of ProxyClientRequest is null! ProxyClientRequest<%s>",
                                JSON.toJSONString(request)));
                    }

                    response = execute0(request);
                }finally {
                    BoxRuntimeResourceController.afterAccessForCallout(request.getGearName(), request.getCallerName(),
                            request.getCalleeName());
                }
            }finally {
                BoxRuntimeResourceController.decrementAndGetCalloutCount();
            }
        } finally {
            // Runs on success and on failure alike, so every call that passed the state check,
            // whether refused or thrown, gets a performance line.
            String rId = outermost ? NDC.pop() : NDC.peek();
            long endTime = System.nanoTime();
            // Nanoseconds divided by 1000 give whole microseconds: 2,500,700 ns logs as 2500.
            long cost = (endTime - startTime) / 1000;
            String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN,
                    ServiceConstant.CALLTYPE_OUT_SERVICE, request.getCalleeName(), cost, rId);
            performanceLogger.info(msg);
        }
        return response;
    }

    private Resp execute0(final ProxyClientRequest<ReqType> request) throws LOSException {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader boxClassLoader = DubboProxyClient.class.getClassLoader();
        if (!contextClassLoader.equals(boxClassLoader)) {
            Callable<Resp> callable = new Callable<Resp>() {

                @Override
                public Resp call() throws Exception {
                    return doExecute(request);
                }
            };
            try {
                // LeakSafeCaller receives the target loader, the current context loader and the
                // task; a failure comes back as a RuntimeException whose cause chain is searched
                // below.
                return (Resp) LeakSafeCaller.call(boxClassLoader, contextClassLoader, callable);
            } catch (RuntimeException e) {
                LOGWException gwExp;
                // LOGWException is looked for first, so it wins if both types are in the chain;
                // with neither, the original RuntimeException is rethrown.
                if ((gwExp = getCauseOfExceptionType(e, LOGWException.class)) != null) throw gwExp;
                LOSException losExp;
                if ((losExp = getCauseOfExceptionType(e, LOSException.class)) != null) throw losExp;
                throw e;
            }
        }
        return doExecute(request);
    }

    protected abstract Resp doExecute(ProxyClientRequest<ReqType> request) throws LOSException;

    /**
     * Walks the chain from t's direct cause downward and returns the first cause assignable to
     * expClass, or null; t itself is never tested.
     */
    private <T> T getCauseOfExceptionType(Throwable t, Class<T> expClass) {
        while (t.getCause() != null) {
            if (expClass.isAssignableFrom(t.getCause().getClass())) {
                return expClass.cast(t.getCause());
            }
            t = t.getCause();
        }
        return null;
    }

    @Override
    public void registerProxyLOS(ProxyLOS<ProxyLOSRequest<?>> proxy) throws LOException {}

    @Override
    public void unregisterProxyLOS(ProxyLOS<ProxyLOSRequest<?>> proxy) throws LOException {}

}
