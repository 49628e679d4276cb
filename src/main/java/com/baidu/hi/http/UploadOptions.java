package com.baidu.hi.http;

/**
 * Options a caller hands to a file upload; the upload task keeps them with its state.
 */
public class UploadOptions {
}
