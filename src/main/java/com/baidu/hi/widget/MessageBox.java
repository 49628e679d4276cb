package com.baidu.hi.widget;

public class MessageBox {
}
