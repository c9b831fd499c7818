package cn.talreren.service;

/**
 * Stand-in for the LO box: a filter run after a LOS is called.
 */
public interface OutboundServiceFilter {
}
