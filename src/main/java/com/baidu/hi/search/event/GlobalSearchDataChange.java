package com.baidu.hi.search.event;

/** The recent search records have changed. */
public class GlobalSearchDataChange {
}
