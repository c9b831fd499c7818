package cn.talreren.service;

/**
 * Stand-in for the LO box: a filter run before a LOS is called.
 */
public interface InboundServiceFilter {
}
