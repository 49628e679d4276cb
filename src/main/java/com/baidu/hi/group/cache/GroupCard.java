/*
 * Holds one group member's card: group and user id, display name, remark, and a flag set once the
 * card is cached.
 */
package com.baidu.hi.group.cache;

public class GroupCard {

	public long gid;
	
	public long uid;

	public String name;
	
	public String remark;
	
	public boolean initialized = false;

	@Override
	public String toString() {
		return "GroupCard [gid=" + gid + ", uid=" + uid + ", name=" + name + ", remark=" + remark + ", initialized=" + initialized + "]";
	}
}
