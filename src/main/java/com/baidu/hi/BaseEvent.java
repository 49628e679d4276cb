package com.baidu.hi;

/**
 * The base of the events posted on the application's event bus.
 */
public abstract class BaseEvent {
}
