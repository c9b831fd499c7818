package stubs.provider;

/**
 * Stand-in for another gear's Dubbo service, the one that lo-gw's DubboProxyClient calls.
 */
public interface TextService {

    String reverse(String text);
}
