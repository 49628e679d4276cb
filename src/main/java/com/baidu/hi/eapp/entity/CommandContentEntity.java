package com.baidu.hi.eapp.entity;

/** The content of a server-issued command (IssueCommandEntity): upload logs, set the log level. */
public abstract class CommandContentEntity {
}
