package com.baidu.hi.entity;

public class CallLogEntity {


}
