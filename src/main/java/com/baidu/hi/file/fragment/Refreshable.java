/*
 * Contract for fragments that redraw on request through refresh.
 */
package com.baidu.hi.file.fragment;

public interface Refreshable {

    void refresh();
}
