package cn.talreren.gw.proxy.client.dubbo;

/**
 * Registry settings of DubboProxyClient, handed to Dubbo's RegistryConfig. A null value means
 * "not set", leaving Dubbo's own default.
 */
public class DubboRegistryConfig {

    /**
     * The tests give a bare host here and set the port apart.
     */
    private String address;
    private String username;
    private String password;
    private Integer port;
    private String protocol;
    private Integer timeout;
    private Integer session;
    private String file;
    /**
     * This and the three flags below are boxed, so null, false and true stay distinct; a primitive
     * would turn every unset flag into false.
     */
    private Boolean check;
    private Boolean dynamic;
    private Boolean register;
    private Boolean subscribe;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getSession() {
        return session;
    }

    public void setSession(Integer session) {
        this.session = session;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Boolean getCheck() {
        return check;
    }

    public void setCheck(Boolean check) {
        this.check = check;
    }

    public Boolean getDynamic() {
        return dynamic;
    }

    public void setDynamic(Boolean dynamic) {
        this.dynamic = dynamic;
    }

    public Boolean getRegister() {
        return register;
    }

    public void setRegister(Boolean register) {
        this.register = register;
    }

    public Boolean getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(Boolean subscribe) {
        this.subscribe = subscribe;
    }
}
