/*
 * The HTTP method a loader records; FShareLoader defaults to POST and shows it in toString.
 */
package com.baidu.hi.file.fileshare.loader;

public enum FShareMethodType {
    GET,
    POST
}
