/*
 * Plain holder for one push: group and agent, display text, and tap parameters.
 */
package com.baidu.hi.group.app.push;

public class AppPushLink {
   public long gid;
   public long agentId;
   public String title;
   public String content;
   public String linkType;
   public String url;
   public String args;
   public String data;
}
