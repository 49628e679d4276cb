package com.baidu.hi.db;

// CORE-DATA skeleton
public class TaskSender {
}
