/*
 * Gives MINA one ImageEncoder and one ImageDecoder, both built in the constructor and returned for
 * every session. Sharing them works because the decoder keeps per-connection state in session
 * attributes rather than in its own fields.
 */
package com.baidu.hi.image;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 字节与数据包的翻译工厂
 */
class PacketCodecFactory implements ProtocolCodecFactory {
    private final ImageDecoder decoder;
    private final ImageEncoder encoder;

    public PacketCodecFactory() {
        encoder = new ImageEncoder();
        decoder = new ImageDecoder();
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

}
