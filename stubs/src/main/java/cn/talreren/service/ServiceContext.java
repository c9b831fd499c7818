package cn.talreren.service;

/**
 * Stand-in for the LO box: the context of one service call.
 */
public class ServiceContext {
}
