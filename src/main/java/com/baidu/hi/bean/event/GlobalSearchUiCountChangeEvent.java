package com.baidu.hi.bean.event;

/**
 * The number of results shown by the global search changed.
 */
public class GlobalSearchUiCountChangeEvent {
}
