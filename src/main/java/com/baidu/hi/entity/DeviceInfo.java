/*
 * Plain holder for one device record: time, name, location, platform and status.
 */
package com.baidu.hi.entity;

public class DeviceInfo {

    public long time;
    public String device;
    public String location;
    public int platform;
    public int status;
}
