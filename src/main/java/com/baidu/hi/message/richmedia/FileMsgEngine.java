/*
 * Engine for the file type that accepts every version and adds no parsing to MsgEngine.
 */
package com.baidu.hi.message.richmedia;

/**
 * file 类型的消息体: 只带类型和版本, 内容由各自的消息项给出.
 */
public class FileMsgEngine extends MsgEngine {
    FileMsgEngine(String type, String version) {
        super(type, version);
    }

    @Override
    public boolean isVersionSupported() {
        return true;
    }
}
