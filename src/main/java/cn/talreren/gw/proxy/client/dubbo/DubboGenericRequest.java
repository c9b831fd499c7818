/*
 * Immutable holder for one Dubbo generic call: the method name, the parameter type names and the
 * arguments, which GenericService.$invoke receives as given and matches by position; the arrays
 * are stored without copying.
 */
package cn.talreren.gw.proxy.client.dubbo;

public class DubboGenericRequest {

    private final String method;
    private final String[] parameterTypes;
    private final Object[] args;

    public DubboGenericRequest(String method, String[] parameterTypes, Object[] args) {
        this.method = method;
        this.parameterTypes = parameterTypes;
        this.args = args;
    }

    public String getMethod() {
        return method;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArgs() {
        return args;
    }
}
