/*
 * Keeps a size-bounded in-memory map from group id and user id to GroupCard, shared through a
 * lazily created singleton. A read that misses returns null at once and queues a background lookup
 * in the group member database, which fills the map for later reads. Writes drop cards whose group
 * or user id is not positive, and they mark each stored card initialized. A separate pending list
 * lets callers park cards and later take them all in one drain, and clear empties both the map and
 * that list.
 */
package com.baidu.hi.group.cache;

import com.baidu.hi.cache.BoundedCache;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupCardCache {

    /**
     * Marked volatile so that the double-checked locking in getInstance cannot publish a partly
     * built instance.
     */
    private static volatile GroupCardCache instance;

    /**
     * Built with a bound of 1000 entries, and BoundedCache decides how entries leave when it is
     * full.
     */
    final BoundedCache<CacheKey, GroupCard> cache = new BoundedCache<CacheKey, GroupCard>(1000);
    
    /**
     * Guards compound steps on pendingCards, such as copy-then-clear, which the synchronized list
     * alone does not make atomic.
     */
    private final Object lock = new Object();
    
    private final List<GroupCard> pendingCards = Collections.synchronizedList(new ArrayList<GroupCard>());

    private GroupCardCache() {
    }

    public static GroupCardCache getInstance() {
        if (instance == null) {
            synchronized (GroupCardCache.class) {
                if (instance == null) {
                    instance = new GroupCardCache();
                }
            }
        }
        return instance;
    }

    /**
     * Composite key of group id and user id; as an inner class it also carries its owning cache,
     * which takes part in equals and hashCode.
     */
    private class CacheKey {
        final long groupId;

        final long imid;

        CacheKey(long group, long uid) {
            groupId = group;
            imid = uid;
        }

        @Override
        public int hashCode() {
            int result = 31 + getOwner().hashCode();
            result = 31 * result + (int) (groupId ^ (groupId >>> 32));
            result = 31 * result + (int) (imid ^ (imid >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;

            CacheKey other = (CacheKey) obj;
            if (!getOwner().equals(other.getOwner())) return false;
            if (groupId != other.groupId) return false;
            if (imid != other.imid) return false;
            return true;
        }

        private GroupCardCache getOwner() {
            return GroupCardCache.this;
        }

        @Override
        public String toString() {
            return "GroupFriendId [imid=" + imid + ", gid=" + groupId + "]";
        }
    }

    /**
     * Returns the cached card, or null after scheduling a database lookup that fills the cache.
     */
    public GroupCard getCard(final long group, final long uid) {
        final CacheKey key = new CacheKey(group, uid);
        GroupCard groupCard = cache.get(key);
        // The caller still gets null now, because the lookup runs on TaskExecutor and only a later
        // call for the same key can see its result. Each miss before the fill completes schedules
        // another lookup.
        if (groupCard == null) {
            TaskExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    GroupCard target = null;
                    if (GroupMemberDBUtil.getInstance() == null) {
                        LogUtil.e("GroupFriendCache", "Get DB helper fail.");
                        return;
                    }
                    if (GroupMemberDBUtil.getInstance() != null) {
                        // A null result leaves the key uncached, so the next getCard for it tries
                        // the database again.
                        target = GroupMemberDBUtil.getInstance().findRemark(group, uid);
                        if (target != null) {
                            cache.put(key, target);
                        } else {
                            LogUtil.i("GroupFriendCache", "Can not GroupCard from both cache and db by" + key.toString());
                        }
                    } else {
                        LogUtil.i("GroupFriendCache", "Can not GroupCard from both cache and db by" + key.toString()
                                + "db is null");
                    }
                }
            });
            groupCard = null;
        }

        return groupCard;
    }

    public void putCard(GroupCard card) {
        // Zero or negative ids are dropped silently, so such cards never reach the map.
        if (card == null || card.uid <=0 || card.gid <= 0) return;
        CacheKey key = new CacheKey(card.gid, card.uid);

        // The caller's own card object is flagged and stored, so the caller's instance is changed.
        card.initialized = true;
        cache.put(key, card);
    }
    
    public void putCards(List<GroupCard> cards) {
        if (cards == null ) return;
        
        for (GroupCard card : cards) {
            putCard(card);
        }
        
    }
    
    public void removeCard(final long group, final long imid) {
        // Uses the same rule as putCard, so removing with a non-positive id does nothing.
        if (imid <=0 || group <= 0) return;
        
        CacheKey key = new CacheKey(group, imid);
        cache.remove(key);
    }
    
    public void removeCards(final long group, List<Long> members) {
        if (members == null ) return;
        
        for (Long member : members) {
            removeCard(group, member);
        }
    }

    public void clear() {
        cache.clear();
        synchronized (lock) {
        	pendingCards.clear();
		}
    }
    
    
    public void addPendingCard(GroupCard card) {
    	if (card == null) return;
    	synchronized (lock) {
    		pendingCards.add(card);
		}
    }
    
    /**
     * Returns null rather than an empty list when nothing is pending. Copying and clearing under
     * the same lock means no card added by addPendingCard can land between the two steps and be
     * lost.
     */
    public List<GroupCard> drainPendingCards() {
    	synchronized (lock) {
    		if (!pendingCards.isEmpty()) {
    			List<GroupCard> list = new ArrayList<GroupCard>(pendingCards.subList(0, pendingCards.size()));
    			pendingCards.clear();
    			return list;
			} else {
				return null;
			}
		}
    }
    
}
