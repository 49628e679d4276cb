/*
 * Result of a relay image upload, wrapping the chat information that the upload callback
 * delivered.
 */
package com.baidu.hi.file.relayimage.result;

import com.baidu.hi.entity.ChatInformation;

public class RelayImageUploadResult extends ChatInformationHolder {
    public RelayImageUploadResult(ChatInformation chatInformation) {
        super(chatInformation);
    }
}
