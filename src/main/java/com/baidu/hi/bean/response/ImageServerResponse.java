/*
 * Gives the address of an image server from a response with code 200. A text body supplies it
 * through the server element's attributes, and a binary body through fixed byte offsets. Both
 * parsers fill ip and ports, but only the text path sets token, portsValue and times. getPort
 * picks one port at random, and isValid needs a non-empty ip and a port. Any other code or content
 * type leaves every field unset.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.utils.ByteUtils;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

/**
 * 图片服务器的返回信息.
 */
public class ImageServerResponse extends BaseResponse {

    /**
     * 服务器的IP.
     */
    private String ip;

    /**
     * 服务器的端口列表，取端口时随机选择一个.
     */
    private int[] ports;

    /**
     * 服务器返回的 token.
     */
    private String token;

    /**
     * 端口列表的原始字符串.
     */
    private String portsValue;

    /**
     * 服务器返回的 times 值.
     */
    private int times;

    public ImageServerResponse(final BaseResponse response) {
        super(response);
        //写入该消息的LogId
        setLogId(response.getLogId());
        if (200 == code) {
            if ("text".equals(contentType)) {
                xml = response.getXml();
                parseText();
            } else if ("binary".equals(contentType)) {
                binaryContent = response.getBinaryContent();
                parseBinary();
            }
        }
    }

    private void parseText() {
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if ("server".equals(parser.getName())) {
                        token = parser.getAttributeValue(null, "token");
                        ip = parser.getAttributeValue(null, "ip");
                        portsValue = parser.getAttributeValue(null, "ports");
                        String[] portValues = null;
                        if (!TextUtils.isEmpty(portsValue)) {
                            // A comma list such as "8000,8001" gives the array [8000, 8001].
                            // Spaces are not trimmed, so "8000, 8001" fails in parseInt.
                            portValues = portsValue.split(",");
                        }
                        if (portValues != null) {
                            ports = new int[portValues.length];
                            for (int i = 0; i < portValues.length; i++) {
                                ports[i] = Integer.parseInt(portValues[i]);
                            }
                        }
                        // A missing or non-numeric times value throws and is caught below. In that
                        // case ip, ports and token are already set, but times stays 0.
                        times = Integer.parseInt(parser.getAttributeValue(null, "times"));
                    }
                    break;
                default:
                    break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("ImageSrvResponse", "processTextResponse", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    private void parseBinary() {
        try {
            final byte[] ipBytes = new byte[4];
            final byte[] portBytes = new byte[2];

            // Bytes 4 to 7 are taken as the IPv4 address and bytes 8 and 9 as the port. Content
            // shorter than 10 bytes throws, is logged, and leaves ip and ports null.
            System.arraycopy(binaryContent, 4, ipBytes, 0, 4);
            System.arraycopy(binaryContent, 8, portBytes, 0, 2);

            final int port = ByteUtils.bytesToInt(portBytes);
            // getByAddress with four bytes yields an IPv4 address, returned here as dotted text.
            ip = InetAddress.getByAddress(ipBytes).getHostAddress();
            ports = new int[1];
            ports[0] = port;
        } catch (Exception e) {
            LogUtil.e("ImageSrvResponse", "processBinaryResponse", e);
        }
    }

    /**
     * Getter method for property <tt>ip</tt>.
     *
     * @return property value of ip
     */
    public String getIp() {
        return ip;
    }

    public int[] getPorts() {
        return ports;
    }

    public int getPort() {
        int port = -1;
        if (getPorts() != null && getPorts().length > 0) {
            // A new random index is drawn on each call, so two calls on a two-port list may return
            // different ports. A result of -1 means there are no ports.
            int position = new Random().nextInt(getPorts().length);
            port = getPorts()[position];
        }

        return port;
    }

    public int getTimes() {
        return times;
    }

    public String getPortsValue() {
        return portsValue;
    }

    public boolean isValid() {
        // This also draws a random port, but only whether it is above -1 matters here.
        return !TextUtils.isEmpty(getIp()) && getPort() > -1;
    }

    @Override
    public String toString() {
        return "ImageSrvResponse{" +
                "ip='" + ip + '\'' +
                ", ports=" + Arrays.toString(ports) +
                ", portsValue='" + portsValue + '\'' +
                ", token='" + token + '\'' +
                ", times=" + times +
                '}';
    }
}
