package com.baidu.hi.email.store;

/**
 * An attachment of a mail, as the attachment list hands it to its views.
 */
public class HiEmailAttachment {
}
