/*
 * Writes group cards and the group's card sync timestamp through the database helpers. saveCards
 * merges incoming cards into the group's stored members by user id, updating matched rows and
 * inserting the rest in two batches. It then puts the cards into the cache through
 * GroupCardManager.
 */
package com.baidu.hi.group.card2;

import android.content.ContentValues;

import com.baidu.hi.db.GroupDBUtil;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

class GroupCardStore {

	static boolean updateCardTimestamp(long gid, long timestamp) {
		
		LogUtil.i("GroupCard", "updateCardTimestamp: " + gid + ", timestamp " + timestamp);
		
		ContentValues cv = new ContentValues();
		cv.put("card_timestamp", timestamp);
		// The timestamp goes into the card_timestamp column of the group row whose _id equals gid,
		// and the helper's result is returned.
		return GroupDBUtil.getInstance().update(cv, "_id=?", new String[] { String.valueOf(gid) });
	}

	static void saveCards(long gid, List<GroupCard> cards) {
		if (cards == null || cards.isEmpty()) return;

		List<GroupMember> membersUpdate = new ArrayList<GroupMember>();
		List<GroupMember> membersAdd = new ArrayList<GroupMember>();
		
		List<GroupMember> groupMembers = GroupMemberDBUtil.getInstance().listAllMembers(gid);
		
		for (GroupCard card : cards) {
			boolean updated = false;

			if (groupMembers != null && !groupMembers.isEmpty()) {
				for (GroupMember groupMember : groupMembers) {
					// Members match when orderTag equals the card's uid, and the card's name, not
					// its remark, becomes the member's remark. The search is linear, so its cost
					// grows with the number of cards times the number of members.
					if (groupMember.orderTag == card.uid) {
						groupMember.remark = card.name;
						membersUpdate.add(groupMember);
						updated = true;
						break;
					}
				}
			}

			if (!updated) {
				GroupMember gm = new GroupMember();
				gm.remark = card.name;
				gm.groupId = card.gid;
				gm.orderTag = card.uid;
				membersAdd.add(gm);
			}
		}
		
		if (!membersUpdate.isEmpty())
			GroupMemberDBUtil.getInstance().updateMembers(membersUpdate);
		if (!membersAdd.isEmpty())
			GroupMemberDBUtil.getInstance().insertMembers(membersAdd);
		
		// Caching happens only after both database batches, so the cache never holds a card before
		// its row is written.
		GroupCardManager.getInstance().saveCardsToCache(cards);
		
	}
}
