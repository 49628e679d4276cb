/*
 * Drives paged downloads of a group's member cards from the server and sends the results to local
 * storage and the cache. requestCards, on TaskExecutor, marks every earlier download inactive,
 * records a fresh RequestState for the group and sends page 0. onResponse passes each reply to
 * handleCardsResponse, which saves the page, reports it to the callback and, on the more-pages
 * code, sends the next page. Saved cards pass through GroupCardStore into the database and then
 * back through saveCardsToCache into GroupCardCache. The other public methods forward to the
 * shared GroupCardCache.
 */
package com.baidu.hi.group.card2;

import android.support.v4.util.LongSparseArray;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.group.card.GetCardRequest;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.group.cache.GroupCardCache;
import com.baidu.hi.group.response.GetGroupCardsResponse;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class GroupCardManager implements CommandListener {

	private static volatile GroupCardManager instance;
	
	/**
	 * Progress of the current download, keyed by group id; an entry lives from requestCards until
	 * handleCardsResponse removes it.
	 */
	final LongSparseArray<RequestState> pendingRequests = new LongSparseArray<GroupCardManager.RequestState>();
	
	private GroupCardManager() {
	}

	public static GroupCardManager getInstance() {
		if (instance == null) {
			synchronized (GroupCardManager.class) {
				if (instance == null) {
					instance = new GroupCardManager();
				}
			}
		}
		return instance;
	}
	
	
	public interface GetCardsCallback {
		public void onSuccess(List<GroupCard> cards);
	}
	
	/**
	 * requestTimestamp is the caller's since-time, sent with every page. responseTimestamp keeps
	 * the first non-zero server timestamp. page is the number of the page last requested, counting
	 * from 0.
	 */
	class RequestState {
		
		long requestTimestamp;
		long responseTimestamp;
		int page;
		
		/**
		 * Cleared by cancelPendingRequests when a newer download starts, and checked only when a
		 * reply asks for more pages.
		 */
		boolean active = true;
		
		GetCardsCallback callback;
	}

	@Override
	public List<String> getCommandNames() {
		List<String> requestNames = new ArrayList<String>();
		requestNames.add(GetCardRequest.getCommandName());
		
		return requestNames;
	}



	@Override
	public void onResponse(BaseResponse response, BaseCommand3 request) {
		// Other response types are ignored, and the request is cast on the assumption that a
		// GetGroupCardsResponse always answers a GetCardRequest.
		if (response instanceof GetGroupCardsResponse){
			handleCardsResponse((GetGroupCardsResponse) response, (GetCardRequest) request);
		}
	}

	private void handleCardsResponse(GetGroupCardsResponse response, GetCardRequest request) {
		if (request == null) return ;
		
		switch (response.code) {
		case 200:
			LogUtil.i("GroupCard", "Receive get cards response. Timestamp " + response.timestamp);
			LogUtil.i("GroupCard", "Receive get cards response. Group " + request.gid + " have GroupCards " + response.list.size());
			
			saveReceivedCards(request.gid, response.list);
			
			// Cards are saved before the state is looked up, so a reply with no state still
			// updates storage.
			RequestState requestState = pendingRequests.get(request.gid);
			if (requestState == null) break;
			
			if (0 == requestState.responseTimestamp) {
				requestState.responseTimestamp = response.timestamp;
			}
			// Example: requestTimestamp is 100, page 0 returns code 210 with 150, and the last
			// page returns 200 with 160. responseTimestamp stays 150, and 150 is stored because it
			// exceeds 100. An equal or older timestamp is never written.
			if (requestState.responseTimestamp > requestState.requestTimestamp) {
				LogUtil.i("GroupCard", "Receive get cards response. Save timestamp " + requestState.responseTimestamp);
				GroupCardStore.updateCardTimestamp(request.gid, requestState.responseTimestamp);
			}
			
			if (requestState.callback != null && !response.list.isEmpty()) {
				requestState.callback.onSuccess(response.list);
			}
			pendingRequests.remove(request.gid);
			break;

		case 210:
			LogUtil.i("GroupCard", "Receive get cards response. Timestamp " + response.timestamp);
			LogUtil.i("GroupCard", "Receive get cards response. Group " + request.gid + " have GroupCards. " +response.list.size()+ ". And gona get more ...");
			
			saveReceivedCards(request.gid, response.list);
			
			requestState = pendingRequests.get(request.gid);
			if (requestState == null) break;
			
			// Paging stops here when there is no callback or the state is inactive, and the state
			// is removed from pendingRequests.
			if (requestState.callback == null || !requestState.active) {
				LogUtil.i("GroupCard", "Receive get cards response. Stop retrieving group cards since Callback is not existed or request has been cancelled.");
				pendingRequests.remove(request.gid);
				break;
			}
			
			if (!response.list.isEmpty()) {
				requestState.callback.onSuccess(response.list);
			}
			
			// The next page reuses the original requestTimestamp rather than the server's, so
			// every page asks for changes since the same point.
			requestState.page ++;
			if (0 == requestState.responseTimestamp) {
				requestState.responseTimestamp = response.timestamp;
			}
			sendCardRequest(request.gid, requestState.page, requestState.requestTimestamp);
			break;

		// Codes 220 and 281 and any unknown code end the download without touching the stored
		// timestamp or calling the callback.
		case 220:
			pendingRequests.remove(request.gid);
			LogUtil.i("GroupCard", "Receive get cards response. Timestamp " + response.timestamp);
			LogUtil.i("GroupCard", "Receive get cards response. Group " + request.gid + " do not have any new GroupCards.");
			break;
			
		case 281:
			pendingRequests.remove(request.gid);
			LogUtil.i("GroupCard", "Receive get cards response. Group " + request.gid + " do not have GroupCards.");
			break;
			
		default:
			pendingRequests.remove(request.gid);
			LogUtil.e("GroupCard", "Receive get cards response. But server error about unexpected response code. " + response.code);
			break;
		}
		
	}

	private void saveReceivedCards(long gid, List<GroupCard> list) {
		if (list != null && !list.isEmpty()) {
			for (GroupCard groupCard : list) {
				// Each card is stamped with the request's group id before saving, so database rows
				// and cache keys use that group.
				groupCard.gid = gid;
				LogUtil.i("GroupCard", "Card content: " + groupCard.toString());
			}
			
			GroupCardStore.saveCards(gid, list);
		}
	}

	@Override
	public void onTimeout(BaseCommand3 request) {
	}

	public void requestCards(final long gid, final long timestamp, final GetCardsCallback callback) {
		
		TaskExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				
				RequestState requestState = new RequestState();
				requestState.page = 0;
				requestState.requestTimestamp = timestamp;
				requestState.responseTimestamp = 0;
				requestState.callback = callback;
				// Any download still running, for this group or another, stops at its next
				// more-pages reply. put then replaces any entry already held for this gid.
				cancelPendingRequests();
				pendingRequests.put(gid, requestState);

				sendCardRequest(gid, requestState.page, requestState.requestTimestamp);
			}
		});
	}
	
	public void cacheCardsAsync(final List<GroupCard> cards) {
		TaskExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				if (cards == null || cards.isEmpty()) return;
				
				for (GroupCard card : cards) {
					
					if (card == null || card.gid <= 0 || card.uid <= 0) continue;
					cacheCard(card);
				}
			}
		});
	}

	void cacheCard(GroupCard card) {
		
	}

	void sendCardRequest(long gid, int page, long timestamp) {
		LogUtil.i("GroupCard", "Send Get card request. Group "+gid+" page " + page+" timestamp "+timestamp);
		
		// page size 300
		GetCardRequest request = new GetCardRequest(gid, page, 300, timestamp);
		NetworkManager.getInstance().send(request);
	}

	void cancelPendingRequests() {
		int count = pendingRequests.size();
		
		// This only flags states, and entries stay in the map until their replies remove them. An
		// index error on one entry is logged and the loop goes on.
		for (int i = 0; i < count; i++) {
			try {
				RequestState state = pendingRequests.valueAt(i);
				if (state != null) {
					state.active = false;
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				LogUtil.e("GroupCard", "Cancel request error.", ex);
			}
		}
	}

	/**
	 * Returns null on a cache miss, while GroupCardCache fills the entry in the background.
	 */
	public GroupCard getCard(long gid, long uid) {
		
		return GroupCardCache.getInstance().getCard(gid, uid);
	}

	/**
	 * Called by GroupCardStore.saveCards after the database write, which ends the path from server
	 * reply to cache.
	 */
	void saveCardsToCache(List<GroupCard> cards) {
		
		GroupCardCache.getInstance().putCards(cards);
	}
	
	public void removeCards(long gid, List<Long> uids) {
		GroupCardCache.getInstance().removeCards(gid, uids);
	}

	public void queueCard(GroupCard card) {
		GroupCardCache.getInstance().addPendingCard(card);
	}
	
	public List<GroupCard> drainPendingCards() {
		return GroupCardCache.getInstance().drainPendingCards();
	}
}
