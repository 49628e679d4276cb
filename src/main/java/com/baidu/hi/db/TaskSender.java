package com.baidu.hi.db;

public class TaskSender {
}
