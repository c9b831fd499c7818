package cn.talreren.protocol;

/**
 * Stand-in for the LO box: the protocols a LOS can be reached through.
 */
public enum Protocol {
    DUBBO, HTTP
}
