/*
 * Drives message recall, message deletion, conversation clearing, read-receipt reporting and
 * forwarding selection, and keeps local message tables in step with server replies and notifies.
 * One shared instance sends each request, remembers its seq in a seq-keyed collection, and later
 * matches the reply or timeout that NetworkManager routes back through onResponse or onTimeout.
 * Offline changes are pulled as paged operation lists: a 210 reply applies the page and asks for
 * the next one, while a 200 reply applies the last page, stores the reply's timestamp and hands
 * the next pull to RequestScheduler. Local changes go to one of three message tables, chosen by
 * chat type 2 (group), 6 (topic) or anything else (single). The UI learns of results through
 * UIEvent ids and event-bus posts.
 */
package com.baidu.hi.logic;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.ClearConversationCommand;
import com.baidu.hi.bean.command.MsgDeleteCommand;
import com.baidu.hi.bean.command.MsgReceiptAckCommand;
import com.baidu.hi.bean.command.MsgReceiptDetailCommand;
import com.baidu.hi.bean.command.MsgRecallCommand;
import com.baidu.hi.bean.command.OpListCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ClearConversationNotifyResponse;
import com.baidu.hi.bean.response.ClearConversationResponse;
import com.baidu.hi.bean.response.MsgDeleteNotifyResponse;
import com.baidu.hi.bean.response.MsgDeleteResponse;
import com.baidu.hi.bean.response.MsgReceiptAckResponse;
import com.baidu.hi.bean.response.MsgReceiptDetailResponse;
import com.baidu.hi.bean.response.OpListResponse;
import com.baidu.hi.bean.response.RecallAckResponse;
import com.baidu.hi.bean.response.RecallNotifyResponse;
import com.baidu.hi.bean.response.ReceiptParser;
import com.baidu.hi.codec.ByteEncoder;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.event.MessageEventCenter;
import com.baidu.hi.common.message.MessageBuffer;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.CloudFileInfo;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MsgAckEntity;
import com.baidu.hi.entity.MsgBatchSelectInfo;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.media.AudioPlayer;
import com.baidu.hi.message.MessageTimeInfo;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.receipt.ReceiptDetailData;
import com.baidu.hi.receipt.ReceiptDetailPersonData;
import com.baidu.hi.receipt.ReceiptLog;
import com.baidu.hi.receipt.ReceiptMsgDetailGettedEvent;
import com.baidu.hi.receipt.ReceiptMsgLocalDetailGettedEvent;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.LoadingDialogUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.video.otto.OnVideoEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers itself as the CommandListener for every send that passes this, so replies and timeouts
 * for those seqs come back here. All pending-request state lives in plain collections on the one
 * shared instance, and none of them is guarded by a lock.
 */
public class MessageLogic implements CommandListener{

	private static final String TAG = "MessageLogic";

	/**
	 * Log tag shared by the delete, clear-conversation and deleted-list paths, so they can be
	 * filtered apart from recall and receipt logging.
	 */
	private static final String MESSAGE_DELETE = "MESSAGE_DELETE";

	/**
	 * Log tag for batch selection, used by addBatchSelectMsg and removeBatchSelectMsg.
	 */
	private static final String MESSAGE_SELECT = "MESSAGE_SELECT";
    
	/** 正在进行批量选择时的上下文信息对象 */
	private MsgBatchSelectInfo batchSelection;
	
	/** 等待回包的离线操作列表请求, 元素为seq */
	private final List<Integer> pendingOpListSeqs = new ArrayList<Integer>();
	
	/** 等待处理的删除消息的网络请求, 元素为seq */
	private final List<Integer> pendingDeleteSeqs = new ArrayList<Integer>();
	
	/** 回执消息请求对应的消息id，键是发送序列seq */
	private final SparseArray<Long> receiptAckChatIds = new SparseArray<Long>();
	
	/** 回执消息已读发送包的消息id列表，键是发送序列seq，值是msgKeyOne */
	private final SparseArray<Long> receiptAckMsgKeys = new SparseArray<Long>();
	
	/** 回执消息已读发送包的IM消息实体列表，键是发送序列seq，值是IM消息实体 */
	private final SparseArray<ChatInformation> receiptAckMessages = new SparseArray<ChatInformation>();
	
	/** 消息序列号 */
	private final AtomicInteger seqCounter = new AtomicInteger(0);
	
	/** 待处理的网络请求标记 */
	private final SparseBooleanArray pendingSeqFlags = new SparseBooleanArray();
	
	/** 已收到后台A包的消息撤回请求的序列号 */
	private final Set<Integer> recalledSeqs = new HashSet<Integer>();

	/** 可选择的转发消息最大数量，默认10个 */
	private static int maxSelectCount = 10;
	
	/** 已经选择过的转发消息 */
	private final List<ChatInformation> selectedMessages = new ArrayList<ChatInformation>();

    /**
     * Volatile so the double-checked locking in getInstance cannot publish a reference to a
     * half-built object to another thread.
     */
    private static volatile MessageLogic instance;

	/** 发起撤回时的上下文 */
	Context mContext;
	
	/** 用于获取离线消息撤回的监听器 */
	private RecallRefreshListener recallListener;
	
	/** 用于获取离线消息删除的监听器 */
	private DeletedMsgRefreshListener deletedListener;
	
	/** 获取离线回执消息的监听器 */
	private ReceiptRefreshListener receiptListener;
	
	/** 撤回不支持的提示框是否已弹出 */
	boolean recallDialogShown = false;

	/** 为false时撤回语音消息需要停止正在播放的语音 */
	private boolean realtimeSyncEnabled = true;
	
	/** 回执消息更新开关 */
	private boolean receiptSyncEnabled = true;

	/** 回执消息上报请求的会话类型，键是发送序列seq */
	private final SparseIntArray receiptAckTypes = new SparseIntArray();
	
	/** 已发送的回执上报实体列表 */
	private final List<MsgAckEntity> sentReceiptAcks = new ArrayList<MsgAckEntity>();
	
	/** 回执消息详情获取事件 */
	private ReceiptMsgDetailGettedEvent receiptDetailEvent;
	
	/** 本地回执消息详情获取事件 */
	ReceiptMsgLocalDetailGettedEvent localReceiptDetailEvent;
	
	/**
	 * 构造函数
	 */
    private MessageLogic() {
    }

	/**
	 * 清空回执上报的缓存数据
	 */
	public void clear(){
		// Drops the seq-keyed receipt caches and the list of sent acks. A reply for a dropped seq
		// then fails the indexOfKey checks and is ignored, and a message whose ack entity was
		// dropped can be reported again. receiptAckTypes and pendingSeqFlags are left as they are.
		receiptAckChatIds.clear();
		receiptAckMessages.clear();
		sentReceiptAcks.clear();
		receiptAckMsgKeys.clear();
	}

    /**
     * 得到单实例
     * @return 单实例
     */
    public static MessageLogic getInstance() {
        // First check without the lock keeps later calls cheap; the second check inside the lock
        // stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (MessageLogic.class) {
                if (instance == null) {
                    instance = new MessageLogic();
                }
            }
        }
        return instance;
    }

	/**
	 * 创建本地消息的时间信息
	 * 
	 * @param currentTimeMillis
	 *            当前时间
	 * @return 消息时间信息
	 */
	public MessageTimeInfo createLocalMessage(long currentTimeMillis) {
		// Builds the id, seq and time for a message created on this device before the server has
		// assigned anything.
		MessageTimeInfo messageTimeInfo = new MessageTimeInfo();
		// Keeps only the low 32 bits of the clock, so 0x1_0000_0005 becomes 5; two calls more than
		// about 49.7 days apart can therefore give the same low value.
		messageTimeInfo.setMsgId(currentTimeMillis & 0xFFFFFFFFL);
		// getAndIncrement hands out 0, 1, 2 and so on, unique for the life of the process even
		// under concurrent calls; the counter is never reset or persisted.
		messageTimeInfo.setSeq(seqCounter.getAndIncrement());
		messageTimeInfo.setTime(currentTimeMillis);
		return messageTimeInfo;
	}

	/**
	 * 检查消息是否可以被撤回
	 * @param chatInformation
	 *            消息内容实体
	 * @return 是否可被撤回
	 */
	private boolean checkRecallable(ChatInformation chatInformation) {
		// Checks run in order and stop at the first failure, so an offline user sees only the
		// network toast even if the message was also unsent.
		boolean result = true;
		// Both the app-level online flag and system connectivity must hold; either one false
		// counts as no network.
		if(!(HiApplication.isOnline() && NetworkUtil.isConnected())){
			// 无网络
			ToastUtil.showToast(R.string.recall_network_error);
			result = false;
		}else if(chatInformation.getSentStatus() != 1){
			// 消息没有发出
			ToastUtil.showToast(R.string.chat_send_fail);
			result = false;
		}
		return result;
	}

	/**
	 * 获取消息详情
	 * @param baseMsgId 本地索引
	 * @param chatType 会话类型
	 * @return 消息
	 */
	private ChatMessage getMessageChat(long baseMsgId, int chatType) {
		// Looks a message up by its local row id (not its server key). Types 1 and 4 share the
		// single-chat table, 2 is group, 6 is topic, and any other type gives null.
		ChatMessage message = null;
		switch (chatType) {
			case 1:
			case 4:
				message = MessageDBUtil.forCurrentUser().get(baseMsgId);
				break;
			case 2:
				message = GroupMessageDBUtil.getInstance().get(baseMsgId);
				break;
			case 6:
				message = TopicMessageDBUtil.getInstance().get(baseMsgId);
				break;
			default:
				break;
		}
		return message;
	}

	/**
	 * 请求后台撤回消息
	 * @param chatInformation
	 *            撤回消息内容
	 * @param context
	 *            用于显示加载提示的上下文
	 */
	public void recallMessage(ChatInformation chatInformation, Context context) {
		// Runs entirely on the caller's thread: validation, database lookup, send and showing the
		// loading dialog.
		LogUtil.i(TAG, "recall::发起撤回");
		// Kept so the tip dialog shown in onResponse, which arrives later, has a context to build
		// it with; it is overwritten by every recall and is not cleared afterwards.
		mContext = context;
		// 是否是可撤回消息
		if (checkRecallable(chatInformation)) {
			LogUtil.d(TAG, "DEBUGRECALLMSG::recall: " + chatInformation);

			// 获取消息
			ChatMessage messageChatFromDB = getMessageChat(chatInformation.msgId, chatInformation.msgType);
			// When the caller did not know the peer, it is filled from the stored row: for type 1
			// the sender uid becomes oppositeUid, for every other type the group id becomes
			// oppositeOwner.
			if (chatInformation.getChatId() == 0 && messageChatFromDB != null) {
				if (chatInformation.msgType == 1)
					chatInformation.oppositeUid = messageChatFromDB.getFromUid();
				else
					chatInformation.oppositeOwner = messageChatFromDB.getGroupId();
			}
			// sMsgId2 and msgKeyOne are copied from the stored row only when the caller left them
			// at 0, so non-zero values supplied by the caller win.
			if (messageChatFromDB != null && chatInformation.sMsgId2 == 0) {
				chatInformation.sMsgId2 = messageChatFromDB.getsMsgId2();
			}
			if (messageChatFromDB != null && chatInformation.getMsgKeyOne() == 0) {
				chatInformation.setMsgKeyOne(messageChatFromDB.getMsgKeyOne());
			}
			LogUtil.d(TAG, "DEBUGRECALLMSG::recall modified: " + chatInformation);
			// The command is built after the fields above are filled, so it carries the repaired
			// ids.
			MsgRecallCommand msgRecallCommand = new MsgRecallCommand(chatInformation);

			// 发送R包撤回消息
			int seq = NetworkManager.getInstance().send(msgRecallCommand, this);
			// A true flag makes onTimeout dismiss the loading dialog and show the weak-network
			// toast for this seq.
			pendingSeqFlags.put(seq, true);

			// 菊花
			String msg = context.getResources().getString(R.string.recalling);
			// The dialog is dismissed by onResponse when the recall A packet arrives or by
			// onTimeout when the send fails.
			LoadingDialogUtil.show(context, msg);
		}
	}

	/**
	 * 获取撤回功能提示是否为第一次使用的标记，并将其置为已使用
	 * @return 撤回功能提示是否为第一次使用
	 * */
	private boolean isRecallTipFirstUse() {
		// Reads the stored first-use flag and writes false straight away, so at most one call ever
		// returns true; builds whose versionCode is not 89 always get false and leave the flag
		// untouched.
		PackageManager pm = HiApplication.context.getPackageManager();
		String pkgName = HiApplication.context.getPackageName();
		PackageInfo pi = null;
		try {
			// The flag argument is passed through unchanged; only versionCode from the result is
			// read. A lookup failure leaves pi null, which takes the false branch.
			pi = pm.getPackageInfo(pkgName, 16384);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null && pi.versionCode == 89) {
			// Default true means a fresh install reports first use on its first call.
			boolean firstUse = PreferenceUtil.getBoolean("msg_recall_first_use", true);
			PreferenceUtil.putBoolean("msg_recall_first_use", false);
			return firstUse;
		} else {
			return false;
		}
	}

	@Override
	public List<String> getCommandNames() {
		// Only responses and notifies with these keys reach onResponse and onTimeout.
		List<String> keyList = new ArrayList<String>();
		keyList.add(MsgRecallCommand.getKey());
		keyList.add(MsgRecallCommand.getNotifyKey());
		keyList.add(MsgDeleteCommand.getKey());
		keyList.add(MsgDeleteCommand.getNotifyKey());
		keyList.add(ClearConversationCommand.getKey());
		keyList.add(ClearConversationCommand.getNotifyKey());
		keyList.add(MsgReceiptAckCommand.getKey());
		keyList.add(MsgReceiptAckCommand.getNotifyKey());
		keyList.add(MsgReceiptDetailCommand.getKey());
		// Detail and operation-list requests register only their reply key; they have no notify
		// key here.
		keyList.add(OpListCommand.getKey());
		return keyList;
	}

	@Override
	public void onTimeout(BaseCommand3 baseCommand) {
		// Each request type with a flag follows the same pattern: act only if the seq was flagged
		// true, then forget the seq so a late reply or a second timeout does nothing more. An
		// operation-list timeout only shows a toast.
		if (baseCommand instanceof ClearConversationCommand) {
			// 会话清空S包未发送成功
			if (pendingSeqFlags.indexOfKey(baseCommand.seq) >= 0) {
				// Every send in this class stores true, so this branch runs for each timed-out
				// tracked request.
				if (pendingSeqFlags.get(baseCommand.seq)) {
					LoadingDialogUtil.dismiss();
					ToastUtil.showToast(R.string.recall_weak_network);
				}
				// Deleting the flag here means a reply that still arrives later is handled without
				// the loading dialog being dismissed twice.
				pendingSeqFlags.delete(baseCommand.seq);
			}
		}else if (baseCommand instanceof MsgDeleteCommand) {
			// 单条消息删除发送失败
			if (pendingSeqFlags.indexOfKey(baseCommand.seq) >= 0) {
				if (pendingSeqFlags.get(baseCommand.seq)) {
					LoadingDialogUtil.dismiss();
					ToastUtil.showToast(R.string.recall_weak_network);
				}
				pendingSeqFlags.delete(baseCommand.seq);
			}
		} else
		if (baseCommand instanceof MsgRecallCommand) {
			// 消息撤回发送失败
			if (pendingSeqFlags.indexOfKey(baseCommand.seq) >= 0) {
				if (pendingSeqFlags.get(baseCommand.seq)) {
					LoadingDialogUtil.dismiss();
					ToastUtil.showToast(R.string.recall_weak_network);
				}
				pendingSeqFlags.delete(baseCommand.seq);
			}
		} else
		if (baseCommand instanceof MsgReceiptAckCommand) {
			// 回执上报未成功发送成功
			if (pendingSeqFlags.indexOfKey(baseCommand.seq) >= 0) {
				if (pendingSeqFlags.get(baseCommand.seq)) {
					// Removing the entity from sentReceiptAcks lets sendReceiptMsgReadAck report
					// this message again instead of treating the retry as a duplicate.
					MsgReceiptAckCommand sendCommand = (MsgReceiptAckCommand) baseCommand;
					sentReceiptAcks.remove(sendCommand.getMessageEntity());
					Bundle data = new Bundle();
					data.putLong("chat_id", ((MsgReceiptAckCommand) baseCommand).getChatInformation().getChatId());
					data.putInt("chat_type", sendCommand.getChatInformation().getMsgType());
					data.putLong("_id", sendCommand.getChatInformation().getMsgId());
					data.putLong("base_msg_id", sendCommand.getChatInformation().getMsgKeyOne());
					data.putInt("sent_status", -4);
					// The stored sent_status becomes -4, the same value the failure branch of
					// processMsgReceiptAckResponse writes, and the bundle event tells the open
					// chat to redraw that row.
					updateReceiptMsg(sendCommand.getChatInformation().getMsgType(), sendCommand.getChatInformation()
							.getMsgId(), "sent_status", String.valueOf(-4));
					UIEvent.getInstance().sendBundleEvent(131105, data);
				}
				pendingSeqFlags.delete(baseCommand.seq);
			}
		} else if (baseCommand instanceof OpListCommand) {
			// 离线消息列表S包未发送成功
			ToastUtil.showToast(R.string.chat_net_fail);
		}
	}

	@Override
	public void onResponse(BaseResponse baseResponse, BaseCommand3 command) {
		// Recall A packet: its seq is both unflagged and remembered, because the matching N packet
		// arrives later with the same seq and decides from that whether to show the tip dialog.
		if (baseResponse instanceof RecallAckResponse) {
			// 后台响应A包
			RecallAckResponse recallAckResponse = (RecallAckResponse) baseResponse;
			// Clearing the flag first means a timeout racing with this reply will not show the
			// weak-network toast.
			pendingSeqFlags.delete(recallAckResponse.seq);
			recalledSeqs.add(recallAckResponse.seq);
			LoadingDialogUtil.dismiss();
			LogUtil.d(TAG, "DEBUGRECALLMSG::recall received from server A: " + recallAckResponse.getSummary()
					+ " code: " + recallAckResponse.code);

			// 对应错误码弹框
			switch (recallAckResponse.code) {
			/* success 200*/
				case 200:
					LogUtil.i(TAG, "onReceivedMessage::撤回成功");
					break;
			/* cannt login 400 */
				case 400:
					ToastUtil.showToast(R.string.recall_cannt_login);
					LogUtil.i(TAG, "onReceivedMessage::撤回失败");
					break;
			/* protocol error 404 */
				case 404:
					// 获取动态配置
					PreferenceUtil.MsgCancelConfig config = PreferenceUtil.getMsgCancelConfig();
					// The dynamic limit is divided by 60 with integer division: 300 gives 5 and
					// the toast names 5, while any value from 0 to 59 gives 0 and the fixed
					// message is used instead.
					if (config != null) {
						int timeDuration = config.timeLimit / 60;
						if (timeDuration == 0) {
							ToastUtil.showToast(R.string.recall_protocol_error);
							LogUtil.i(TAG, "onReceivedMessage::recall msg in 5 minutes 1");
						} else {
							LogUtil.i(TAG, "onReceivedMessage::recall msg in " + timeDuration + " minutes 2");
							ToastUtil.showToast(HiApplication.getInstance().getResources()
									.getString(R.string.recall_protocol_error_dynamic_config, timeDuration + ""));
						}
					} else {
						// No stored config falls back to the same fixed message as a zero result.
						ToastUtil.showToast(R.string.recall_protocol_error);
						LogUtil.i(TAG, "onReceivedMessage::recall msg in 5 minutes 3");
					}
					break;
				default:
					break;
			}
		} else if (baseResponse instanceof RecallNotifyResponse) {
			// 消息撤回通知
			LogUtil.d(TAG, "DEBUGRECALLMSG::recall received from server N: " + ((RecallNotifyResponse) baseResponse).getDebugInfo() + " code: "
					+ baseResponse.code);
			LogUtil.i(TAG, "onReceivedMessage::撤回N包");

			// 弹框判断是否需要弹框
			if (recalledSeqs.contains(baseResponse.seq)) {
				// The tip dialog is shown only for recalls this client started and only on the one
				// call where isRecallTipFirstUse returns true; the check consumes that first use
				// whether or not the dialog is built.
				if (mContext != null && isRecallTipFirstUse()) {
					final Resources resources = mContext.getResources();
					// Dialog creation must run on the UI thread, while this callback may not;
					// recallDialogShown is set there once the dialog is actually shown.
					HiApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Dialog dialog = DialogManager.getInstance().createAlertDialog(mContext,
									resources.getString(R.string.title_dialog_title),
									resources.getString(R.string.recall_not_support));
							if (dialog != null) {
								dialog.setCanceledOnTouchOutside(false);
								dialog.show();
								recallDialogShown = true;
							}
						}
					});
				}
				// The seq is forgotten whether or not a dialog was shown, so each recall's tip
				// decision happens once.
				recalledSeqs.remove(baseResponse.seq);
			}

			// While false, deleteAudioFile also stops the player when the recalled voice file is
			// the one playing; the flag goes back to true when a recall operation-list reply
			// arrives.
			realtimeSyncEnabled = false;
			// 开始消息更新
			RecallNotifyResponse recallNotifyResponse = (RecallNotifyResponse) baseResponse;
			recallMsg(recallNotifyResponse);
		} else if (baseResponse instanceof MsgDeleteResponse) {
			// 消息删除回包
			LoadingDialogUtil.dismiss();//菊花
			// The loading dialog is dismissed before the seq check, so even an untracked delete
			// reply closes it.
			MsgDeleteResponse msgDeleteResponse = ((MsgDeleteResponse) baseResponse);
			long logId = msgDeleteResponse.getLogId();// 全流程日志id
			pendingSeqFlags.delete(msgDeleteResponse.seq);
			// Only replies whose seq a send method registered are handled, and removing it makes a
			// duplicate reply a no-op. remove(Object) is used here, so the seq must be boxed.
			if (pendingDeleteSeqs.remove(msgDeleteResponse.seq)) {
				LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到消息删除A包 code: " + msgDeleteResponse.code + " logId: " + logId);
				switch (msgDeleteResponse.code) {
					case 200:
						// 删除成功
						LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到删除成功A包(200)");
						break;
					case 281:
						// 删除失败
						LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到删除失败A包(281)");
						// On 281 the entries the server lists in failedDeletes are removed from
						// the local tables; the toast shows if the server count differs from that
						// list's size or the local removal failed, e.g. count 3 with 2 entries
						// listed shows it.
						boolean deleteMsgResult = deleteMsg(msgDeleteResponse.failedDeletes);
						if (msgDeleteResponse.count != msgDeleteResponse.failedDeletes.size() || !deleteMsgResult) {
							ToastUtil.showToast(R.string.msg_delete_failed);
						}
						break;
					case 500:
						// 服务器错误
						LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到删除失败A包(500)");
						// 500 is handled the same way as 281.
						boolean serverResult = deleteMsg(msgDeleteResponse.failedDeletes);
						if (msgDeleteResponse.count != msgDeleteResponse.failedDeletes.size() || !serverResult) {
							ToastUtil.showToast(R.string.msg_delete_failed);
						}
						break;
					default:
						ToastUtil.showToast(R.string.msg_delete_failed);
						LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到删除失败A包:" + msgDeleteResponse.code);
						break;
				}
			}

		} else if (baseResponse instanceof MsgDeleteNotifyResponse) {
			// 消息删除N包
			LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到删除N包");
			MsgDeleteNotifyResponse msgDeleteNotifyResponse = (MsgDeleteNotifyResponse) baseResponse;
			// Another device deleted messages; the same local removal runs with no toast and no
			// seq check, since notifies carry no pending request.
			deleteMsg(msgDeleteNotifyResponse.deletes);
		} else if (baseResponse instanceof ClearConversationResponse) {
			// 会话清空A包
			LoadingDialogUtil.dismiss();//菊花
			// Clear-conversation replies share pendingDeleteSeqs with message deletion, so seqs
			// from both kinds of request live in one list.
			ClearConversationResponse clearConversationResponse = (ClearConversationResponse) baseResponse;
			pendingSeqFlags.delete(clearConversationResponse.seq);
			if (pendingDeleteSeqs.remove(clearConversationResponse.seq)) {
				LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到清空会话A包: " + " code: " + clearConversationResponse.code);
				switch (clearConversationResponse.code) {
					case 200:
						// 删除成功
						LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到清空会话成功A包(200)");
						ToastUtil.showToast(R.string.conv_delete_success);
						break;
					case 281:
						// 删除失败
						LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到清空会话失败A包(281)");
						ToastUtil.showToast(R.string.conv_delete_fail);

						// Conversations the server lists as failed are cleared locally up to their
						// stored key, the same way a clear notify is applied.
						clearConversations(clearConversationResponse.failedDeletes);
						break;
					case 500:
						// 服务器错误
						LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到清空会话失败A包(500)");
						ToastUtil.showToast(R.string.conv_delete_fail);
						clearConversations(clearConversationResponse.failedDeletes);
						break;
					default:
						LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到清空会话失败A包:" + clearConversationResponse.code);
						ToastUtil.showToast(R.string.conv_delete_fail);
						break;
				}
			}
		} else if (baseResponse instanceof ClearConversationNotifyResponse) {
			// 会话清空N包
			LogUtil.i(MESSAGE_DELETE, "onReceivedMessage::收到清空会话N包");
			ClearConversationNotifyResponse clearConversationNotifyResponse = (ClearConversationNotifyResponse) baseResponse;
			// A notify from another device clears the listed conversations locally without any
			// toast.
			clearConversations(clearConversationNotifyResponse.conversations);
		} else if (baseResponse instanceof MsgReceiptAckResponse) {
			// 已读回执消息上报回包
			processMsgReceiptAckResponse((MsgReceiptAckResponse) baseResponse);
		} else if (baseResponse instanceof ReceiptParser) {
			// 已读回执消息上报通知N包
			LogUtil.i(TAG, "RECEIPT:: onReceivedMessage:: receive a read notify");
			ReceiptParser receiptParser = (ReceiptParser) baseResponse;
			// The read count is updated from the notify before the notify becomes a system
			// message, and both steps run for every receipt notify.
			updateReceiptReadedCountForSender(receiptParser);
			processMsgReceiptAckNotify(receiptParser);
		} else if (baseResponse instanceof MsgReceiptDetailResponse) {
			// 回执消息详情A包
			processMsgReceiptDetailResponse((MsgReceiptDetailResponse) baseResponse);
		} else if (baseResponse instanceof OpListResponse) {
			// 离线消息撤回/删除回包
			OpListResponse opListResponse = (OpListResponse) baseResponse;
			// One reply type serves three lists, told apart by opType: 1 recalls, 3 deletions, 2
			// read receipts.
			final long logId = opListResponse.getLogId();// 全流程日志id
			final int opType = opListResponse.opType;
			final List<ChatInformation> items = opListResponse.items;
			LogUtil.i(TAG, "getOpList::收到离线期间的消息请求回包: " + opType);
			LogUtil.i(TAG, "getOpList::需要被更新的列表大小" + items.size());
			// Any recall-list reply, tracked or not, turns realtime playback stopping back on.
			if (opType == 1) {
				realtimeSyncEnabled = true;
				// 撤回列表
				if (pendingOpListSeqs.remove(opListResponse.seq)) {
					switch (opListResponse.code) {
						case 200:
							// Code 200 is the last page: apply it, persist the server's timestamp
							// so the next pull starts from there, and schedule the next periodic
							// pull.
							updateMsgByOpList(items, logId);
							LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, items.size() + "[SIZE]");
							// The recall timestamp is saved whatever updateMsgByOpList did with
							// the items.
							PreferenceUtil.putLong("msg_recall_timestamp", opListResponse.timeStamp);

							// Scheduling uses the server clock from ServerTimeLogic rather than
							// the device clock; 13 is the same id getRecallList starts with.
							RequestScheduler.getInstance().schedule(13, getRecallListListener(logId),
									ServerTimeLogic.getInstance().getServerTime());
							
							LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, "[END]end " + logId);
							// Marks this list done for the login logger, which flushes its log for
							// this logId.
							LoginLogger.recallListDone = true;
							LoginLogger.flush(logId);
							break;
						case 210:
							// Code 210 applies this page and asks for the page named by nextType
							// with the same logId, so the loop runs until a 200 reply arrives.
							updateMsgByOpList(items, logId);
							LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, items.size() + "[SIZE]");
							sendRecallListRequest(opListResponse.nextType, logId);
							break;
						default:
							break;
					}
				}
			} else if (opType == 3) {
				// 删除列表
				if (pendingOpListSeqs.remove(opListResponse.seq)) {
					switch (opListResponse.code) {
						case 200:
							// Conversation clears run before single-message deletes within the
							// same page.
							boolean isDeleteMessageSuccess = clearConversationsByOpList(opListResponse.conversations);

							// The deleted-list timestamp advances only when both the clear and the
							// delete report success; otherwise the next pull starts from the old
							// timestamp and fetches the same range again.
							isDeleteMessageSuccess &= deleteMsgByOpList(items, logId);
							LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, items.size() + "[SIZE]");
							if (isDeleteMessageSuccess)
								PreferenceUtil.putLong("msg_delete_timestamp", opListResponse.timeStamp);

							RequestScheduler.getInstance().schedule(15, getDeletedMsgListener(logId),
									ServerTimeLogic.getInstance().getServerTime());
							
							LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, "[END]end " + logId);
							LoginLogger.deletedListDone = true;
							LoginLogger.flush(logId);
							break;
						case 210:
							// Results of intermediate pages are not checked; only the final page
							// can hold the timestamp back.
							clearConversationsByOpList(opListResponse.conversations);
							deleteMsgByOpList(items, logId);
							LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, items.size() + "[SIZE]");
							sendDeletedListRequest(opListResponse.nextType, logId);
							break;
						default:
							break;
					}
				}
			} else if (opType == 2) {
				// 消息回执通知
				if (pendingOpListSeqs.remove(opListResponse.seq)) {
					switch (opListResponse.code) {
						case 200:
							// The receipt timestamp is saved only when every notify in the page
							// was processed; duplicates count as processed.
							boolean updateResult = updateReceiptMsgByOpList(opListResponse.receiptNotifies, logId);
							if (updateResult) {
								PreferenceUtil.putLong("msg_receipt_timestamp", opListResponse.timeStamp);
							}
							LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, items.size() + "[SIZE]");
							// 12 is the same scheduler id getReceiptMsgList starts with.
							RequestScheduler.getInstance().schedule(12, getReceiptListListener(logId),
									ServerTimeLogic.getInstance().getServerTime());

							LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, "[END]end " + logId);
							LoginLogger.receiptListDone = true;
							LoginLogger.flush(logId);
							break;
						case 210:
							// 更新
							updateReceiptMsgByOpList(opListResponse.receiptNotifies, logId);
							// The size logged for the receipt list is items.size(), while the
							// notifies themselves come from receiptNotifies.
							int nextType = opListResponse.nextType;
							LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, items.size() + "[SIZE]");
							sendReceiptOpListRequest(nextType, logId);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * 开始请求撤回消息列表
	 */
	public void getRecallList(long logId) {
		// 开始获取消息撤回列表
		LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, "[START]begin get recall list " + logId);
		// If the scheduler declines to start, the list is marked finished at once so the login
		// logger can still flush for this logId.
		boolean schedule = RequestScheduler.getInstance().start(13, getRecallListListener(logId),
				ServerTimeLogic.getInstance().getServerTime());
		if (!schedule) {
			LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, "[END]end " + logId);
			LoginLogger.recallListDone = true;
			LoginLogger.flush(logId);
		}
	}

	/**
	 * 发送撤回消息列表请求
	 * 
	 * @param nextType 下一页的类型
	 */
	void sendRecallListRequest(int nextType, long logId) {
		// Nothing is sent while disconnected; no seq is registered and no retry is scheduled from
		// here.
		if (NetworkUtil.isConnected()) { // 网络正常
			// -1 marks "never pulled".
			long timeStampConfig = PreferenceUtil.getLong("msg_recall_timestamp", -1L);
			// 第一次请求时，时间戳置为0
			if (timeStampConfig == -1) {
				// The first pull starts from 0 and persists 0, so later calls take the normal
				// path.
				timeStampConfig = 0;
				PreferenceUtil.putLong("msg_recall_timestamp", 0L);
			}
			// Type 1 asks for the recall list; the 200 and nextType arguments follow the same
			// layout as the deleted and receipt list requests.
			OpListCommand listCommand = new OpListCommand(1, timeStampConfig, 200,
					nextType);
			listCommand.setLogId(logId);// 日志id，全流程用
			// The seq is registered before sending, so even an immediate reply passes the
			// pendingOpListSeqs check in onResponse.
			pendingOpListSeqs.add(listCommand.seq);
			// Sent without a listener; the reply still reaches onResponse because getCommandNames
			// registers the OpListCommand key.
			NetworkManager.getInstance().send(listCommand);// 发送R包
			LogUtil.i(TAG, "getOpList::发送离线期间的消息撤回请求R包::" + "timeStamp: " + timeStampConfig + " logId: " + logId);
		}
	}

	/** 用于获取消息撤回列表的监听器 */
	private RecallRefreshListener getRecallListListener(long logId) {
		// One listener object is reused; each call overwrites its logId, so a scheduled refresh
		// uses the logId of the latest caller.
		if (recallListener == null) {
			recallListener = new RecallRefreshListener();
		}
		recallListener.setLogId(logId);
		return recallListener;
	}
	
	/** 重新获取消息撤回列表时使用的监听器 */
	class RecallRefreshListener implements RefreshListener {
		/** 全流程日志id */
		private long logId;

		void setLogId(long logId) {
			this.logId = logId;
		}

		@Override
		public void refresh() {
			// A scheduled refresh always starts again from page 0 and the stored timestamp.
			sendRecallListRequest(0, logId);
		}
	}
	
	/**
	 * 收集并添加已选择的消息
	 * @param list 用于接收可转发消息的列表
	 * @return 是否所有已选择的消息都被收集
	 */
	public boolean collectSelectedMessages(List<ChatInformation> list) {
		// Returns false when no batch selection exists. The caller's list should start empty,
		// because the result compares its final size with the number of selected messages.
		if (this.batchSelection != null && this.batchSelection.getSelectedMessages() != null) {
			for (ChatInformation message : this.batchSelection.getSelectedMessages()) {
				int displayType = message.getDisplayMsgType();

				// Messages pass if their display type is in this fixed set, or if they are
				// image-share or share messages whose share content is web or image.
				if (displayType == 0 || displayType == 2
						|| displayType == 4 || displayType == 5
						|| displayType == 1 || displayType == 3
						|| displayType == 54 || displayType == 55
						|| displayType == 36
						|| displayType == 18 || displayType == 19 || displayType == 20
						|| displayType == 30 || displayType == 31 || displayType == 32
						|| ((message.isImageShareType() || message.isShareMessageType())
							&& message.getShareMessage() != null
							&& (message.getShareMessage().getContentType() == ContentType.WEB
							|| message.getShareMessage().getContentType() == ContentType.IMAGE))){
					// Matching messages are appended in selection order; the selection itself is
					// not changed.
					list.add(message);
				}
			}
			int selectMsgCount = batchSelection.getSelectedMessages().size();
			// True only when every selected message qualified, e.g. 3 selected with 1 unsupported
			// gives 2 against 3, so false.
			return list.size() == selectMsgCount;
		} else {
			return false;
		}
	}
	
	/**
	 * 使用撤回列表中的消息更新本地数据
	 * 
	 * @param recallMsgList 撤回列表
	 */
	private void updateMsgByOpList(List<ChatInformation> recallMsgList, long logId) {
		// Applies one page of the offline recall list to local tables and conversations, and sends
		// a single refresh event after the whole page.
		LogUtil.i(TAG, "updateMsgByOpList::批量更新: " + logId);

		// Each item is handled on its own; an item with no local copy is skipped without touching
		// its conversation.
		for (ChatInformation recallMsg : recallMsgList) {
			// 获取本地消息
			long baseMsgId = recallMsg.getMsgKeyOne();
			long chatId = recallMsg.getChatId();
			final int chatType = recallMsg.getMsgType();
			// Looked up by server key and chat id, unlike recallMessage's lookup by local row id.
			ChatMessage messageChat = getMessageChatFromDb(baseMsgId, chatType, chatId);
			
			LogUtil.i(TAG, "updateMsgByOpList::messageChat->" + messageChat);
			
			if (messageChat != null) {
				int sentStatus = 0;

				//判断消息是否被底下提示盖住
				boolean isInThisDialog = messageChat.isGroupAt();

				// 更改消息内容
				int sendType = messageChat.isInbound() ? R.string.recall_msg_body : R.string.recall_msg_body_other;
				// The replacement text depends on isInbound, so the two directions show different
				// recall wording.
				String msgBody = HiApplication.context.getResources().getString(sendType);
				// Codes 2, 36 and 71 look at how many rows share the key: exactly 1 makes the code
				// 71 and any other count makes it 43; all other codes become 43.
				if (isRecallSpecialType(messageChat.getMsgCode()) || messageChat.getMsgCode() == 71) {
					// 是否已读：KEY_BASE_MSG_ID关联的拓展消息
					int readerNum = getReadState(baseMsgId, chatType, chatId);
					if (readerNum == 1) {
						messageChat.setMsgCode(71);
					} else
						messageChat.setMsgCode(43);
				} else
					messageChat.setMsgCode(43);

				LogUtil.i(TAG, "updateMsgByOpList::消息类型" + chatType);

				// The new body and code are written to the table for this chat type; type 7 writes
				// nothing and keeps status 0.
				switch (chatType) {
					case 1:
						// Single chats choose the status from isInbound; group and topic compare
						// the sender with the current user, 9 for a match and -3 otherwise.
						sentStatus = messageChat.isInbound() ? 9 : -3;
						MessageDBUtil.forCurrentUser().updateRecalledMsg(baseMsgId,
								msgBody, messageChat.getMsgCode(), chatId);
						break;
					case 2:
						sentStatus = (messageChat.getFromUid() == AccountManager.getInstance().getCurrentImid()) ? 9 : -3;
						GroupMessageDBUtil.getInstance().updateRecalledMsg(baseMsgId,
								msgBody, messageChat.getMsgCode(), chatId);
						break;
					case 6:
						sentStatus = (messageChat.getFromUid() == AccountManager.getInstance().getCurrentImid()) ? 9 : -3;
						TopicMessageDBUtil.getInstance().updateRecalledMsg(baseMsgId,
								msgBody, messageChat.getMsgCode(), chatId);
						break;
					case 7:
						sentStatus = 0;
						break;
					default:
						sentStatus = messageChat.isInbound() ? 9 : -3;
						MessageDBUtil.forCurrentUser().updateRecalledMsg(baseMsgId,
								msgBody, messageChat.getMsgCode(), chatId);
						break;
				}

				// 开始删除本地文件
				deleteFileAfterRecall(messageChat);

				// 更新会话表

				// 获取会话实体
				ConversationHolder converstionHolder = new ConversationHolder(new Conversation());
				// Only the three named columns are loaded into the holder; an id above -1 means
				// the conversation row exists.
				ConversationManager.getInstance().queryConversation(chatId, chatType, new String[] { "_id", "msg_groupat_unread", "msg_key_one" }, converstionHolder);
				if(converstionHolder.getValue().getId() > -1) {
					// 更改@自己未读
					if (isInThisDialog) {
						// The @-unread count drops by one but not below zero: 3 becomes 2 and 0
						// stays 0.
						int groupAtUnread = converstionHolder.getValue().getMsgGroupAtUnreadCount();
						groupAtUnread = groupAtUnread > 0 ? (groupAtUnread - 1) : 0;
						converstionHolder.getValue().setMsgGroupAtUnreadCount(groupAtUnread);
						converstionHolder.markGroupAtUnread();
					}
					// 只有最后一条消息被撤销才更改会话体
					if (converstionHolder.getValue().getMsgKeyOne() == baseMsgId) {
						// The conversation preview changes only when the recalled message is its
						// latest one, judged by matching msgKeyOne.
						converstionHolder.getValue().setMsgBody(msgBody);
						converstionHolder.getValue().setStatus(sentStatus);
						converstionHolder.getValue().setMsgType(0);
						converstionHolder.markMsgBody().markStatus().markMsgType();
					}
					// 更新
					ConversationManager.getInstance().update(converstionHolder);
				}
			}
		}
		// 通知消息会话界面刷新
		UIEvent.getInstance().sendEvent(589826);
	}
	
	/**
	 * 进行消息撤回
	 * @param notify 撤回N包内容
	 */
	private void recallMsg(RecallNotifyResponse notify) {
		// Applies one realtime recall notify: stops playback, deletes local files, rewrites the
		// stored message, updates the conversation and tells the UI.
		if (notify == null) {
			LogUtil.e(TAG, "recallMsg null response");
			return;
		}
		
		LogUtil.d(TAG, "DEBUGRECALLMSG::recallMsg: " + notify.getDebugInfo() + " id2: " + notify.msgId2
				+ " smsgid: " + notify.baseMsgId);
		
		int msgType = notify.msgType;
		long msgId2 = notify.msgId2;
		long smsgid = notify.baseMsgId;
		long chatId = notify.chatId;
		long uid = notify.from;
		// For group, topic, or single chats whose chat id is not the current user, the chat id
		// names the conversation; otherwise the sender does. E.g. a single-chat notify with chatId
		// equal to our imid looks the message up under notify.from.
		if (msgType == 2 || msgType == 6
			|| chatId != AccountManager.getInstance().getCurrentImid()) {
			uid = chatId;
		}
		
		// 如果包含正在加载的消息撤回的话，移除加载提示
		if (DialogManager.getInstance().pendingMsgId == smsgid && !recallDialogShown) {
			// A pending dialog tied to this very message is closed unless the recall tip dialog
			// was just shown; the flag is then reset for the next notify.
			Dialog loadingDialog = DialogManager.getInstance().pendingDialog;
			if(loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
		recallDialogShown = false;
		
		// 获取本地消息
		final ChatMessage messageChat = getMessageChatFromDb(smsgid, msgType, uid);
		// A notify for a message this device does not hold does nothing further, not even the UI
		// event.
		if (messageChat != null) {
			final int originMsgType = messageChat.getMsgCode();
			
			// 如果是语音消息则停止播放
			if (originMsgType == 9 || originMsgType == 8 || originMsgType == 7) {
				// Voice codes 7, 8 and 9 stop their player key on the UI thread before the file is
				// deleted.
				HiApplication.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 停止播放
						AudioPlayer.getInstance().stopAudioKey(ChatListAdapter.getAudioKey(messageChat));
					}
				});
			}

            // 删除本地文件
			deleteFileAfterRecall(messageChat);
			
			// Stays false for type 7 and when the table update fails, which suppresses the recall
			// event and the follow-info update below.
			boolean updateDbRes = false;

			// The displayed text is chosen the same way as in updateMsgByOpList.
			int sendType = messageChat.isInbound() ? R.string.recall_msg_body : R.string.recall_msg_body_other;
			String msgBody = HiApplication.context.getResources().getString(sendType);
			
			// 区分不同类型消息接收者
			int sentStatus = 0;
			
			//判断消息是否被底下提示盖住
			boolean isInThisDialog = messageChat.isGroupAt();

			// Whether the message's chat is currently shown as notified; when it is not, the
			// change is pushed through MessageEventCenter instead.
			boolean display = false;
			List<ChatMessage> chatMessages = new ArrayList<ChatMessage>(1);

			// Only codes 2 and 36 consult the row count here; a message already at 71 becomes 43.
			if (isRecallSpecialType(messageChat.getMsgCode())) {
				// 是否已读：KEY_BASE_MSG_ID关联的拓展消息
				int readerNum = getReadState(smsgid, msgType, uid);
				if (readerNum == 1)
					messageChat.setMsgCode(71);
				else
					messageChat.setMsgCode(43);
			} else
				messageChat.setMsgCode(43);
			// The in-memory copy gets the new text too, because it is handed to the contact list
			// update and the message buffer below.
			messageChat.setDisplayMsg(msgBody);
			chatMessages.add(messageChat);
			// The status rule matches updateMsgByOpList; the isNotified lookup uses the sender for
			// single chats and the group id for group and topic.
			switch (msgType) {
				case 1:
					sentStatus = messageChat.isInbound() ? 9 : -3;
					updateDbRes = MessageDBUtil.forCurrentUser().updateRecalledMsg(smsgid,
							msgBody, messageChat.getMsgCode(), uid);
					display = ChatManager.getInstance().isNotified(messageChat.getFromUid(), msgType);
					break;
				// 群聊
				case 2:
					sentStatus = (messageChat.getFromUid() == AccountManager.getInstance()
							.getCurrentImid()) ? 9 : -3;
					updateDbRes = GroupMessageDBUtil.getInstance().updateRecalledMsg(smsgid, msgBody,
							messageChat.getMsgCode(), uid);
					display = ChatManager.getInstance().isNotified(messageChat.getGroupId(), msgType);
					break;
				// 专题聊天
				case 6:
					sentStatus = (messageChat.getFromUid() == AccountManager.getInstance()
						.getCurrentImid()) ? 9 : -3;
					updateDbRes = TopicMessageDBUtil.getInstance().updateRecalledMsg(smsgid, msgBody,
						messageChat.getMsgCode(), uid);
					display = ChatManager.getInstance().isNotified(messageChat.getGroupId(), msgType);
					break;
				case 7:
					display = false;
					break;
				default:
					sentStatus = messageChat.isInbound() ? 9 : -3;
					updateDbRes = MessageDBUtil.forCurrentUser().updateRecalledMsg(smsgid,
							msgBody, messageChat.getMsgCode(), uid);
					display = ChatManager.getInstance().isNotified(messageChat.getFromUid(), msgType);
					// The default branch treats type 4 as notified even when isNotified says it is
					// not.
					if (!display && msgType == 4) {
						display = true;
					}
					break;
			}
			
			// 未通知时发送消息缓冲事件
			if (!display) {
				// When the chat is not notified, the updated message goes to the open message lists
				// instead.
				MessageBuffer msgBuffer = new MessageBuffer();
				// A one-item buffer marked true is dispatched so open message lists replace their
				// copy of this message.
				List<ChatMessage> list = new ArrayList<ChatMessage>();
				list.add(messageChat);
				msgBuffer.setList(list, true);
				MessageEventCenter.getInstance().dispatch(msgBuffer);
			}
			
			// 更新本地会话列表
			NotificationLogic.getInstance().updateContactList(chatMessages);
			
			// 获取对应会话实体
			ConversationHolder converstionHolder = new ConversationHolder(new Conversation());
			// Follow columns are loaded as well so the follow-info update below can read them.
			ConversationManager.getInstance().queryConversation(uid, msgType, new String[] {"_id", "msg_key_one", "msg_groupat_unread", "msg_groupat_unread_ids", "is_follow_me", "follow_msg_ids" }, converstionHolder);

			if(converstionHolder.getValue().getId() > -1) {
				// 更新@自己未读，从前往后是smsgId smsgId2
				if (isInThisDialog) {
					int groupAtUnread = converstionHolder.getValue().getMsgGroupAtUnreadCount();
					groupAtUnread = groupAtUnread > 0 ? (groupAtUnread - 1) : 0;
					converstionHolder.getValue().setMsgGroupAtUnreadCount(groupAtUnread);
					converstionHolder.markGroupAtUnread();
					// A regex that removes one occurrence of "key,id2," or an optional comma
					// followed by "key,id2". With key 5 and id2 6: "5,6,7,8" becomes "7,8" and
					// "7,8,5,6" becomes "7,8". The parts are plain numbers, so they carry no regex
					// metacharacters.
					String atUnreadIds = smsgid + "," + msgId2 + ",|(,)?" + smsgid + "," + msgId2;
					atUnreadIds = converstionHolder.getValue().getGroupAtUnreadIds()
							.replaceFirst(atUnreadIds, "");
					converstionHolder.getValue().setGroupAtUnreadIds(atUnreadIds);
					converstionHolder.markGroupAtUnreadIds();
				}
				// 只有最后一条消息被撤销才更改会话体
				if (converstionHolder.getValue().getMsgKeyOne() == smsgid) {
					converstionHolder.getValue().setStatus(sentStatus);
					converstionHolder.getValue().setMsgBody(msgBody);
					converstionHolder.getValue().setMsgType(0);
					converstionHolder.markMsgBody().markStatus().markMsgType();
				}
				// 更新followInfo
				if (updateDbRes && converstionHolder.getValue().isFollowMe()
					&& !TextUtils.isEmpty(messageChat.getFollowUid())) {
					// 以SMsgId + SMsgId2 作为查询条件
					String followMsg = messageChat.getMsgKeyOne() + "," + messageChat.getsMsgId2();
					// Removes every "key,id2" pair from the follow ids. If nothing is left,
					// following is switched off; otherwise at most one stray comma is trimmed, so
					// "1,2,3,4" minus "1,2" gives "3,4", and minus "3,4" in "1,2,3,4,5,6" gives
					// "1,2,5,6".
					String existFollowId = converstionHolder.getValue().getFollowMsgIds().replace(followMsg,
							"");
					// The trim runs only when what remains differs from the message's follow uid.
					if (TextUtils.isEmpty(existFollowId)) {
						// 不存在跟随信息，关闭跟随
						converstionHolder.getValue().setFollowMe(false);
						converstionHolder.markFollowMe();
					} else if (!messageChat.getFollowUid().equals(existFollowId)) {
						// 去掉多余的分隔符
						if (existFollowId.startsWith(",")) {
							existFollowId = existFollowId.substring(1);
						} else if (existFollowId.endsWith(",")) {
							existFollowId = existFollowId.substring(0, existFollowId.length() - 1);
						} else
							existFollowId = existFollowId.replace(",,", ",");
					}
					converstionHolder.getValue().setFollowMsgIds(existFollowId);
					converstionHolder.markFollowMsgIds();
				}
				// 更新
				ConversationManager.getInstance().update(converstionHolder);
			}

			// The UI hears about the recall only after the table update succeeded.
			if (!updateDbRes) {
				LogUtil.i(TAG, "recallMsg::更新AIO失败");
			} else {
				// 通知消息界面接收到这一条撤回消息，进行界面刷新
				Bundle data = new Bundle();
				// The bundle carries the new and original codes, the ids and the text, so an open
				// chat can redraw the row without reading the database.
				data.putLong("chat_id", uid);
				data.putInt("chat_type", msgType);
				data.putInt("msg_type", messageChat.getMsgCode());
				data.putInt("origin_msg_type", originMsgType);
				data.putLong("msg_id_2", msgId2);
				data.putLong("base_msg_id", smsgid);
				data.putString("msg_body", msgBody);
				data.putBoolean("is_group_at", isInThisDialog);
				data.putString("display_name", messageChat.getDisplayName());
				// The follow fields are added only when the holder's columns include is_follow_me,
				// so the chat screen can skip its own conversation query.
				if(converstionHolder.getColumns().containsKey("is_follow_me")) {
					// 额外添加follow信息，防止重复查询会话表
					data.putBoolean("follow_update", true);
					data.putBoolean("is_follow_me", converstionHolder.getValue().isFollowMe());
					data.putString("follow_msg_ids", converstionHolder.getValue().getFollowMsgIds());
				}
				UIEvent.getInstance().sendBundleEvent(589825, data);

				// 是否是轻应用群的@消息
				if (isInThisDialog && (msgType == 2 || msgType == 6)) {
					Group group;
					// Only an @-message in a group or topic whose group record has scheme 5 goes
					// on to refresh the assistant entry.
					boolean isLightWeightGroup = false;
					switch (msgType) {
						// 群聊
					case 2:
					case 6:
						group = GroupLogic.getInstance().getGroup(uid);
						isLightWeightGroup = group != null ? group.scheme == 5 : false;
						break;
					default:
						break;
					}
					// 如果是轻应用群的消息，则更新小助手
					if (isLightWeightGroup) {
							// Updates the assistant conversation and sends event 53 so its list
							// entry redraws.
							ConversationLogic.getInstance().updateAssistantMessage();
							UIEvent.getInstance().sendEvent(53);
					}
				}
			}
		}
	}
	
	private boolean isRecallSpecialType(int msgType) {
		// Codes whose recalled form depends on the row count in updateMsgByOpList and recallMsg.
		return msgType == 2 || msgType == 36;
	}

	public boolean isRecallableType(int msgType) {
		// Wider than isRecallSpecialType: it also accepts 71.
		return msgType == 2 ||
				msgType == 36 ||
				msgType == 71;
	}
	
	/**
	 * 获取历史消息
	 */
	public ChatMessage getMessageChatFromDb(long baseMsgId, int chatType, long chatId) {
		// Looks a message up by server key and chat id. Type 7 gives null, 2 and 6 use their own
		// tables, and every other type, including 4, uses the single-chat table.
		ChatMessage chatMessage = null;
		switch (chatType) {
			case 1:
				chatMessage = MessageDBUtil.forCurrentUser().getByKeyAndUser(baseMsgId, chatId);
				break;
			case 2:
				chatMessage = GroupMessageDBUtil.getInstance().findByKeyAndOwner(baseMsgId, chatId);
				break;
			case 6:
				chatMessage = TopicMessageDBUtil.getInstance().findByKeyAndGroup(baseMsgId, chatId);
				break;
			case 7:
				break;
			default:
				chatMessage = MessageDBUtil.forCurrentUser().getByKeyAndUser(baseMsgId, chatId);
				break;
		}
		return chatMessage;
	}
	
	/**
	 * 查询与该消息关联的记录数
	 * @param baseMsgId 本地索引
	 * @param chatType 会话类型
	 * @param chatId 会话ID
	 * @return 记录数
	 */
	private int getReadState(long baseMsgId, int chatType, long chatId) {
		// Counts rows sharing the server key in the table for the chat type; type 7 gives 0.
		// Callers treat exactly 1 as the read case.
		int result = 0;
		switch (chatType) {
			case 1:
				result = MessageDBUtil.forCurrentUser().countByKey(baseMsgId, chatId);
				break;
			case 2:
				result = GroupMessageDBUtil.getInstance().countByKey(baseMsgId, chatId);
				break;
			case 6:
				result = TopicMessageDBUtil.getInstance().countByKey(baseMsgId, chatId);
				break;
			case 7:
				break;
			default:
				result = MessageDBUtil.forCurrentUser().countByKey(baseMsgId, chatId);
				break;
		}
		return result;
	}
	
	/**
	 * 撤回后删除消息相关的本地文件
	 */
    private void deleteFileAfterRecall(ChatMessage chatMessage) {
        // Removes a recalled message's local files by message code. Every helper below only logs
        // when a path is empty, a file is absent or a delete fails, so a recall never stops here.
        if (chatMessage != null) {
			LogUtil.i(TAG, "deleteFileAfterRecall::消息类型->" + chatMessage.getMsgCode());
            switch (chatMessage.getMsgCode()) {
                case 1:
                case 3:
                case 5:
				case 10:
				case 11:
				case 12:
                    LogUtil.i(TAG, "deleteFileAfterRecall::删除图片文件");
                    // Image codes delete the preview copies named by the media path and the
                    // original named by the source id.
                    deleteImage(chatMessage.getMediaPath());
                    deleteXLargeImage(chatMessage.getSourceId());
                    break;
                case 7:
                case 8:
                case 9:
                    LogUtil.i(TAG, "deleteFileAfterRecall::删除语音文件");
                    // Voice codes derive the file path from the body's md5 and type; see
                    // deleteAudioFile.
                    deleteAudioFile(chatMessage.getMsgBody());
                    break;
				case 16:
				case 17:
                case 22:
                    // Cloud-file codes delete the downloaded copy recorded for that file, not a
                    // path in the body.
                    deleteCloudFile(chatMessage.getMsgBody());
                    break;
                case 30:
                case 31:
                case 32:
                    LogUtil.i(TAG, "deleteFileAfterRecall::删除贴纸");
                    deleteSticker(chatMessage.getMediaPath());
                    break;
            	case 37:
				case 38:
                    LogUtil.i(TAG, "deleteFileAfterRecall::删除群文件");
                    // If the file-share screen is showing this very message, it is finished before
                    // the transfer is cancelled.
                    ChatInformation chatInformation = FShareActivity.chatInformation;
                    if (chatInformation != null) {
						if(chatInformation.msgKeyOne == chatMessage.getMsgKeyOne()){
							BaseBridgeActivity activity = BaseBridgeActivity.getTopActivity();
							if(activity instanceof FShareActivity)
								activity.finish();
						}
                    }
                    // Cancels any transfer in progress for the group file described in the body.
                    deleteFShareFile(chatMessage.getMsgBody());
                    break;
				case 44: //区分单聊、群聊
				case 45:
					//更新UI
					VideoEntity videoReceive = VideoEntity.parse(chatMessage.getMsgBody());
					// Codes 44 and 45 delete the main video file and both snapshot thumbnails.
					LogUtil.i(TAG, "deleteFileAfterRecall::删除视频文件");
					LogUtil.i(TAG, "deleteFileAfterRecall::videoReceive->" + videoReceive);
					//删除视频文件
					deleteVideo(videoReceive.videoFileName);
					// Snapshot paths are THUMBNAIL_DIR plus each snapshot name plus ".jpg".
					deleteVideoThumbnail(Constant.THUMBNAIL_DIR + videoReceive.snapshotNameA + ".jpg");
					deleteVideoThumbnail(Constant.THUMBNAIL_DIR + videoReceive.snapshotNameB + ".jpg");
					// The video event names the sender for chats other than group and topic and
					// the group id for those two, and carries 3 as its action.
					HiApplication.getEventBus().post(new OnVideoEvent((chatMessage.getMsgType() != 2 && chatMessage.getMsgType() != 6) ?
							chatMessage.getFromUid() : chatMessage.getGroupId(), chatMessage.getMsgId(), chatMessage.getMsgType(), 3, null));
					break;
				case 46: //区分单聊、群聊
					//更新UI
					VideoEntity videoReceiveOriginal = VideoEntity.parse(chatMessage.getMsgBody());
					LogUtil.i(TAG, "deleteFileAfterRecall::删除视频文件");
					//删除视频文件
					deleteVideo(videoReceiveOriginal.videoFileNameAlt);
					// Code 46 differs only in deleting the alternate video file name.
					deleteVideoThumbnail(Constant.THUMBNAIL_DIR + videoReceiveOriginal.snapshotNameA + ".jpg");
					deleteVideoThumbnail(Constant.THUMBNAIL_DIR + videoReceiveOriginal.snapshotNameB + ".jpg");
					HiApplication.getEventBus().post(new OnVideoEvent((chatMessage.getMsgType() != 2 && chatMessage.getMsgType() != 6) ?
							chatMessage.getFromUid() : chatMessage.getGroupId(),
							chatMessage.getMsgId(), chatMessage.getMsgType(), 3, null));
					break;
				default:
					break;
            }
        }
    }

	/**
	 * 删除视频快照文件
	 *
	 * @param path 路径
	 */
	private void deleteVideoThumbnail(String path) {
		// Deletes one snapshot file; an empty path or absent file only logs.
		if(TextUtils.isEmpty(path)){
			LogUtil.i(TAG, "deleteVideoThumbNail::路径为空");
		} else {
			File file = new File(path);
			if (file.exists()) {
				if (file.delete()) {
					LogUtil.i(TAG, "deleteVideoThumbNail::视频快照文件删除成功:");
				}else {
					LogUtil.i(TAG, "deleteVideoThumbNail::视频快照文件删除失败:");
				}
			} else {
				LogUtil.i(TAG, "deleteVideoThumbNail::视频快照文件不存在:");
			}
		}
	}
	/**
	 * 删除视频文件
	 *
	 * @param path 视频路径
	 */
	private void deleteVideo(String path) {
		// Deletes one video file; failures only log.
		if(TextUtils.isEmpty(path)){
			LogUtil.i(TAG, "deleteVideo::路径为空");
		} else {
			File file = new File(path);
			if (file.exists()) {
				if (file.delete()) {
					LogUtil.i(TAG, "deleteVideo:视频文件删除成功:");
				}else {
					LogUtil.i(TAG, "deleteVideo::视频文件删除失败:");
				}
			} else {
				LogUtil.i(TAG, "deleteVideo::视频文件不存在:");
			}
		}
	}

	/**
	 * 删除贴纸文件
	 *
	 * @param path 贴纸路径
	 */
	private void deleteSticker(String path) {
		// Deletes the sticker file at the media path; failures only log.
		if(TextUtils.isEmpty(path)){
			LogUtil.i(TAG, "deleteSticker::路径为空");
		} else {
			String gifFilePath = path;
			File file = new File(gifFilePath);
			if (file.exists()) {
				if (file.delete()) {
					LogUtil.i(TAG, "deleteSticker::gif文件删除成功:");
				}else {
					LogUtil.i(TAG, "deleteSticker::gif文件删除失败:");
				}
			} else {
				LogUtil.i(TAG, "deleteSticker::gif文件不存在:");
			}
		}
	}
	
	/**
	 * 删除会话中语音文件
	 * 
	 * @param msgBody 消息体
	 */
	private void deleteAudioFile(String msgBody) {
        // An empty body or an unparseable one leaves everything untouched.
        if (TextUtils.isEmpty(msgBody)) {
			LogUtil.i(TAG, "deleteAudioFile::语音文件信息为空");
		} else {
			AudioObject audio = AudioObject.parse(msgBody);
			if(audio != null) {
				// The path is AUDIO_DIR + md5 + "." + type, the same rule stopAudioPlayback uses,
				// so both point at the same file.
				final String path = Constant.AUDIO_DIR + audio.md5 + "." + audio.type;
				LogUtil.i(TAG, "deleteAudioFile::path->" + path);
				
				// 停止播放
				if (!realtimeSyncEnabled){
					// Only during a realtime recall notify (flag false) is the player told to
					// stop, and only if it is playing this exact path; the check runs on the UI
					// thread.
					HiApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (path.equals(AudioPlayer.getInstance().getPlayingPath())) {
								AudioPlayer.getInstance().setPlaying(false);
							}
						}
					});
				}
            
				// The file is deleted right away on this thread, without waiting for the UI-thread
				// check above.
				File file = new File(path);
				if (file.exists()) {
					if (file.delete()) {
						LogUtil.i(TAG, "deleteAudioFile::音频文件删除成功:");
					}else {
						LogUtil.i(TAG, "deleteAudioFile::音频文件删除失败:");
					}
				} else {
					LogUtil.i(TAG, "deleteAudioFile::音频文件不存在:");
				}
			}
		}
	}
	
	/**
	 * 停止正在下载的群文件
	 * @param msgBody 消息体
	 */
	private void stopFileDownload(String msgBody) {
		// Parses the group-file body and cancels its transaction; an empty or unparseable body
		// does nothing.
		if(TextUtils.isEmpty(msgBody)) {
			LogUtil.i(TAG, "stopFileDownload::消息为空");
		} else {
			FShareFile fShareFile = FShareFile.parse(msgBody);
			if (fShareFile != null) {
				// Differs from deleteFShareFile, which calls cancelProcessingFShare instead.
				FShareLogic.getInstance().cancelFShareTransaction(fShareFile);
			}
		}
	}

	/**
	 * 停止正在播放的语音文件
	 *
	 * @param msgBody 消息体
	 */
	private void stopAudioPlayback(String msgBody) {
		// Stops the player if it is playing this message's voice file, without deleting the file;
		// used before a message delete.
		if (TextUtils.isEmpty(msgBody)) {
			LogUtil.i(MESSAGE_DELETE, "deleteAudioFile::语音文件信息为空");
		} else {
			AudioObject audio = AudioObject.parse(msgBody);
			if(audio != null) {
				// Same path rule as deleteAudioFile.
				final String path = Constant.AUDIO_DIR + audio.md5 + "." + audio.type;
				LogUtil.i(MESSAGE_DELETE, "deleteAudioFile::path->" + path);
				// 停止播放
				HiApplication.getInstance().runOnUiThread(new Runnable() {
					// The check and stop run on the UI thread; nothing happens if another file is
					// playing.
					@Override
					public void run() {
						if (path.equals(AudioPlayer.getInstance().getPlayingPath())) {
							AudioPlayer.getInstance().setPlaying(false);
						}
					}
				});
			}
		}
	}
    
  	/**
  	 * 删除原图,会话中的源文件为md5值
	 *
  	 * @param fileName 文件名
  	 */
  	private void deleteXLargeImage(String fileName) {
		// Originals are stored under ORIGINAL_IMAGE_DIR using the source id as the file name.
		if (TextUtils.isEmpty(fileName)) {
			LogUtil.i(TAG, "deleteXLargeImage::文件路径为空");
		} else {
			String path = Constant.ORIGINAL_IMAGE_DIR + fileName;
			File file = new File(path);
			if (file.exists()) {
				if (file.delete()) {
					LogUtil.i(TAG, "deleteXLargeImage::原图文件删除成功:");
				}else {
					LogUtil.i(TAG, "deleteXLargeImage::原图件删除失败:");
				}
			} else {
				LogUtil.i(TAG, "deleteXLargeImage::原图文件不存在:");
			}
		}
  	}
  	
  	/**
  	 * 删除大图和小图,会话中的源文件为md5值
	 *
  	 * @param fileName 文件名
  	 */
  	private void deleteImage(String fileName) {
		// The same file name is used in two folders: the large copy under LOCAL_IMAGE_DIR and the
		// small one under THUMBNAIL_DIR; each is deleted on its own.
		if(TextUtils.isEmpty(fileName)) {
			LogUtil.i(TAG, "deleteImage::文件路径为空");
		} else {
			String largePath = Constant.LOCAL_IMAGE_DIR + fileName;
			String smallPath = Constant.THUMBNAIL_DIR + fileName;
			File largeFile = new File(largePath);
			File smallFile = new File(smallPath);
			
			if (largeFile.exists()) {
				if (largeFile.delete()) {
					LogUtil.i(TAG, "deleteImage::大文件删除成功:");
				}else {
					LogUtil.i(TAG, "deleteImage::大文件删除失败:");
				}
			} else {
				LogUtil.i(TAG, "deleteImage::大文件不存在:");
			}
			
			if (smallFile.exists()) {
				if (smallFile.delete()) {
					LogUtil.i(TAG, "deleteImage::小文件删除成功:");
				}else {
					LogUtil.i(TAG, "deleteImage::小文件删除失败:");
				}
			} else {
				LogUtil.i(TAG, "deleteImage::小文件不存在:");
			}
		}
  	}
  	
	/**
	 * 删除群共享文件
	 *
	 * @param msgBody 消息体
	 */
	private void deleteFShareFile(String msgBody) {
		// Parses the group-file body and cancels its processing; an empty or unparseable body does
		// nothing.
		if (TextUtils.isEmpty(msgBody)) {
			LogUtil.i(TAG, "deleteFShareFile::消息为空");
		} else {
			FShareFile fShareFile = FShareFile.parse(msgBody);
			if (fShareFile != null) {
				FShareLogic.getInstance().cancelProcessingFShare(fShareFile);
			}
		}
	}

	/**
	 * 删除云文件
	 *
	 * @param msgBody 消息体
	 */
	private void deleteCloudFile(String msgBody) {
		// Resolves the body to the stored cloud-file record, whose fileLocal is the file deleted.
		if (TextUtils.isEmpty(msgBody)) {
			LogUtil.i(TAG, "deleteCloudFile::路径为空");
		} else {
			CloudFileInfo cloudFileInfo = CloudFileInfo.parse(msgBody);
			// Lookup is skipped when the body does not parse, and a failed lookup leaves null, so
			// both cases end without deleting anything.
			if (cloudFileInfo != null)
				cloudFileInfo = CloudFileLogic.getInstance().findCloudFile(cloudFileInfo);
			if (cloudFileInfo != null) {
				String cloudFilePath = cloudFileInfo.fileLocal;
				if(!TextUtils.isEmpty(cloudFilePath)) {
					File file = new File(cloudFilePath);
					if (file.exists()) {
						if (file.delete()) {
							LogUtil.i(TAG, "deleteCloudFile::云文件删除成功:");
						} else {
							LogUtil.i(TAG, "deleteCloudFile::云文件删除失败:");
						}
					} else {
						LogUtil.i(TAG, "deleteCloudFile::云文件不存在:");
					}
				}
			}
		}
  	}

	/**
	 * 删除消息
	 * @param deletes 消息列表
	 * @return true 成功
	 */
	public boolean deleteMsg(List<ChatInformation> deletes) {
		// A null or empty list counts as success and sends no UI event.
		if (null == deletes || deletes.size() == 0) {
			return true;
		}
		
		LogUtil.i(MESSAGE_DELETE, "deleteMsg::要删除的消息个数:" + deletes.size());
		
		// chatType and chatId come from the last non-null entry, so all entries are expected to
		// belong to one conversation.
		boolean deleteResult = false;
		int chatType = -1;
		long chatId = -1;
		
		// 从数据库中删除消息
		List<Long> msgKeyOneList = null;
		List<Long> baseIds = null;
		// Null entries are skipped. Each remaining entry first has its playback or download
		// stopped, then contributes its server key and chat id in matching positions of the two
		// lists.
		for (int i = 0; i < deletes.size(); i++) {

			ChatInformation chatInformation = deletes.get(i);
			if (chatInformation == null) {
				continue;
			}
			
			// 停止语音播放和文件下载
			dealMultiMediaMsg(chatInformation);
			
			// The lists are created lazily, so an input of only nulls leaves them null.
			if (msgKeyOneList == null) {
				msgKeyOneList = new ArrayList<Long>(deletes.size());
			}
			if (baseIds == null) {
				baseIds = new ArrayList<Long>(deletes.size());
			}
			msgKeyOneList.add(chatInformation.msgKeyOne);
			baseIds.add(chatInformation.getChatId());
			chatType = chatInformation.msgType;
			chatId = chatInformation.getChatId();
		}
		
		// Single and type-4 chats share one table; group and topic use their own; type 7 and
		// unknown types delete nothing and return false.
		switch (chatType) {
			case 1:
			case 4:
				// 二人会话
				deleteResult = MessageDBUtil.forCurrentUser().deleteByKeys(msgKeyOneList, baseIds);
				break;
			case 2:
				deleteResult = GroupMessageDBUtil.getInstance().removeByKeys(msgKeyOneList, baseIds);
				break;
			case 6:
				deleteResult = TopicMessageDBUtil.getInstance().deleteByKeys(msgKeyOneList, baseIds);
				break;
			case 7:
				deleteResult = false;
				break;
			default:
				deleteResult =  false;
				break;
		}
		
		LogUtil.i(MESSAGE_DELETE, "deleteMsg::删除结果deleteResult->" + deleteResult);

		// 通知聊天界面刷新
		Bundle data = new Bundle();
		// The UI event and session refresh are sent even when the database delete returns false.
		data.putLong("chat_id", chatId);
		data.putInt("chat_type", chatType);
		
		// Handlers get the list of removed server keys plus the chat id and type.
		UIEvent.getInstance().sendToHandlers(65617, 0, 0,
				msgKeyOneList, data);
		
		// 删除缓存数据
		ChatSessionManager.getInstance().refreshSession(chatId, chatType);
		
		// Reflects only the database delete, not the UI or session steps.
		return deleteResult;
	}

	/**
	 * 停止播放中的语音和下载中的群文件
	 * 
	 * @param param 要删除的消息体
	 */
	private void dealMultiMediaMsg(ChatInformation param) {
		// Stops side effects of a message about to be deleted: voice playback, or an open
		// file-share screen and its download.
		LogUtil.i(MESSAGE_DELETE, "MessageLogic::dealMultiMediaMsg");

		if (param == null)
			return;

		// Looked up by server key; a message this device does not hold is skipped.
		ChatMessage message = getMessageChatFromDb(param.msgKeyOne, param.msgType, param.getChatId());
		if (message == null)
			return;

		// 如果是语音消息则停止播放
		switch (message.getMsgCode()) {
		// Voice codes stop playback only; the file itself stays.
		case 7:
		case 8:
		case 9:
			LogUtil.i(MESSAGE_DELETE, "dealMultiMediaMsg::停止正在播放的语音文件");
			// 停止消息播放
			stopAudioPlayback(message.getMsgBody());
			break;
		case 37:
		case 38:
			LogUtil.i(MESSAGE_DELETE, "dealMultiMediaMsg::停止文件下载");
			// The top activity is finished only if it is the file-share screen.
			if (param.msgKeyOne == message.getMsgKeyOne()) {
				BaseBridgeActivity activity = BaseBridgeActivity.getTopActivity();
				if (activity instanceof FShareActivity)
					activity.finish();
			}
			// The group-file download is cancelled in both cases.
			stopFileDownload(message.getMsgBody());
			break;
		default:
			break;
		}
	}
	
	/**
	 * 使用消息删除列表清空消息
	 * @param deleteMsgList 被删除的消息列表
	 * @return true 成功
	 */
	public boolean deleteMsgByOpList(List<ChatInformation> deleteMsgList, long logId) {

		// A null or empty list counts as success and sends no refresh event.
		if (null == deleteMsgList || deleteMsgList.size() == 0) {
			LogUtil.w(MESSAGE_DELETE, "deleteMsgByOpList::delete list is null. " + logId);
			return true;
		}

		LogUtil.i(MESSAGE_DELETE, "deleteMsgByOpList::批量删除消息数量:" + deleteMsgList.size() + "|" + logId);
		
		// Starts true; only the three table deletes below can make it false.
		boolean deleteResult = true;
		List<Long> baseIds1 = null;
		List<Long> msgKeyOneList1 = null;
		List<Long> baseIds2 = null;
		List<Long> msgKeyOneList2 = null;
		List<Long> baseIds3 = null;
		List<Long> msgKeyOneList3 = null;
		
		// 从数据库中删除消息
		for (ChatInformation chatInformation : deleteMsgList) {
			if (chatInformation == null) {
				continue;
			}
			
			// 获取消息
			long msgKeyOne = chatInformation.getMsgKeyOne();
			// Entries are sorted into three pairs of parallel lists by chat type; type 7 and
			// unknown types are dropped.
			int chatType = chatInformation.getMsgType();
			long chatId = chatInformation.getChatId();
			
			// Types 1 and 4 both go to the single-chat table, as in deleteMsg.
			switch (chatType) {
				case 1:
				case 4:
					// 二人会话
					if (baseIds1 == null) {
						baseIds1 = new ArrayList<Long>();
					}
					if (msgKeyOneList1 == null) {
						msgKeyOneList1 = new ArrayList<Long>();
					}
					baseIds1.add(chatId);
					msgKeyOneList1.add(msgKeyOne);
					break;
				case 2:
					// 群聊
					if (baseIds2 == null) {
						baseIds2 = new ArrayList<Long>();
					}
					if (msgKeyOneList2 == null) {
						msgKeyOneList2 = new ArrayList<Long>();
					}
					baseIds2.add(chatId);
					msgKeyOneList2.add(msgKeyOne);
					break;
				case 6:
					// 专题
					if (baseIds3 == null) {
						baseIds3 = new ArrayList<Long>();
					}
					if (msgKeyOneList3 == null) {
						msgKeyOneList3 = new ArrayList<Long>();
					}
					baseIds3.add(chatId);
					msgKeyOneList3.add(msgKeyOne);
					break;
				case 7:
					break;
				default:
					break;
			}
		}
		
		// 删除群消息
		if (baseIds2 != null && baseIds2.size() != 0) {
			// Group rows are deleted first, then each group chat's session cache is refreshed; a
			// chat id listed twice is refreshed twice.
			deleteResult = GroupMessageDBUtil.getInstance().removeByKeys(msgKeyOneList2, baseIds2);
			for(int i = 0; i < baseIds2.size(); i++) {
				ChatSessionManager.getInstance().refreshSession(baseIds2.get(i), 2);
			}
		}
		LogUtil.i(MESSAGE_DELETE, "deleteMsgByOpList::批量删除 --1-- deleteResult->" + deleteResult);
		
		// 删除专题消息
		if (baseIds3 != null && baseIds3.size() != 0) {
			// The topic result is combined with the group result, so one failure makes the total
			// false.
			boolean deleteTopicResult = TopicMessageDBUtil.getInstance().deleteByKeys(msgKeyOneList3, baseIds3);
			
			deleteResult = deleteResult && deleteTopicResult;
			for(int i = 0; i < baseIds3.size(); i++) {
				ChatSessionManager.getInstance().refreshSession(baseIds3.get(i), 6);
			}
		}
		LogUtil.i(MESSAGE_DELETE, "deleteMsgByOpList::批量删除 --2-- deleteResult->" + deleteResult);
		
		// 删除单聊消息, 二人会话
		if (baseIds1 != null && baseIds1.size() != 0) {
			deleteResult = deleteResult && MessageDBUtil.forCurrentUser().deleteByKeys(msgKeyOneList1, baseIds1);
			
			for(int i = 0; i < baseIds1.size(); i++) {
				ChatSessionManager.getInstance().refreshSession(baseIds1.get(i), 1);
			}
		}
		LogUtil.i(MESSAGE_DELETE, "deleteMsgByOpList::批量删除 --3-- deleteResult->" + deleteResult);
		
		// 通知刷新会话列表
		UIEvent.getInstance().sendEvent(589827);
		
		// The refresh event above is sent whatever the result.
		return deleteResult;
	}
	
    /**
	 * 发送消息删除列表的网络请求
	 * 
	 * @param nextPage 下一页的页面
	 */
	void sendDeletedListRequest(int nextPage, long logId) {
		// Nothing is sent while disconnected.
		if (NetworkUtil.isConnected()) {// 网络正常
			// Unlike the recall list, a missing timestamp is read as 0 and nothing is written
			// back.
			long timeStampConfig = PreferenceUtil.getLong(
					"msg_delete_timestamp", 0L);
			OpListCommand listCommand = new OpListCommand(
					3, timeStampConfig,
					200, nextPage);
			listCommand.setLogId(logId);
			// Registered before sending so the reply passes the pendingOpListSeqs check.
			pendingOpListSeqs.add(listCommand.seq);
			NetworkManager.getInstance().send(listCommand);// 发送R包
			LogUtil.i(MESSAGE_DELETE, "getOpList::发送离线期间的消息删除请求R包: " + logId);
		}
	}
	
	/**
	 * 开始请求删除消息列表
	 */
	public void getDeletedMsgList(long logId) {
		LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, "[START]begin get deleted msg list " + logId);
		// If the scheduler declines to start, the deleted list is marked finished so the login log
		// can flush.
		boolean schedule = RequestScheduler.getInstance().start(15, getDeletedMsgListener(logId),
				ServerTimeLogic.getInstance().getServerTime());
		if (!schedule) {
			LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, "[END]end " + logId);
			LoginLogger.deletedListDone = true;
			LoginLogger.flush(logId);
		}
	}
	
	/** 用于获取消息删除列表的监听器 */
	private DeletedMsgRefreshListener getDeletedMsgListener(long logId) {
		// One shared listener; each call overwrites its logId.
		if (deletedListener == null) {
			deletedListener = new DeletedMsgRefreshListener();
		}
		deletedListener.setLogId(logId);
		return deletedListener;
	}
	
	/** 重新获取消息删除列表时使用的监听器 */
	class DeletedMsgRefreshListener implements RefreshListener {
		private long logId;

		void setLogId(long logId) {
			this.logId = logId;
		}

		@Override
		public void refresh() {
			// Scheduled refreshes start again from page 0.
			sendDeletedListRequest(0, logId);
		}
	}
		
    /**
     * 从消息列表中剔除所有本地的VoIP消息并删除
     * @param messages 消息内容实体列表
     * @return 在删除之后，剩下的消息内容实体列表
     */
    public List<ChatInformation> deleteVoipMsgInLocal(List<ChatInformation> messages) {
		// Mutates and returns the caller's list: matching messages are deleted locally and then
		// removed from it.
		LogUtil.i(MESSAGE_DELETE, "deleteVoipMsgInLocal");
        final List<ChatInformation> deletes = new ArrayList<ChatInformation>();
        
        for (int i = 0; i < messages.size(); i++) {
			ChatInformation chatInformation = messages.get(i);
            
			// A message matches when it is both an operation message and a normal display message;
			// nulls are skipped.
			if (chatInformation != null && chatInformation.isOperationMsg()
					&& chatInformation.isNormalDisplayMsg()) {
            	LogUtil.i(MESSAGE_DELETE, "deleteVoipMsgInLocal::发现一个本地VOIP消息");
            	deletes.add(chatInformation);
            }
        }

        if (deletes.size() != 0) {
			// All matches go to deleteMsg together, so they must share one conversation.
			deleteMsg(deletes);

			// removeAll uses equals, so every entry equal to a deleted one is dropped, not only
			// the exact objects.
			messages.removeAll(deletes);
        }
        
        return messages;
    }
    
    /**
     * 从消息列表中剔除只需本地删除的消息并删除
     * @param messages 消息内容实体列表
     * @return 在删除之后，剩下的消息内容实体列表
     */
    public List<ChatInformation> filterLocalDeletable(List<ChatInformation> messages) {
		// Same pattern as deleteVoipMsgInLocal, but keeps messages that are both in/out messages
		// and sent; it mutates and returns the caller's list.
		final List<ChatInformation> deletes = new ArrayList<ChatInformation>();

		for (int i = 0; i < messages.size(); i++) {
			ChatInformation chatInformation = messages.get(i);
            
			// Each match is deleted only locally and never reaches the server request.
			if (chatInformation != null && chatInformation.isMsgInOut() && chatInformation.isSent()) {
				deletes.add(chatInformation);
            }
        }

        if (deletes.size() != 0) {
			deleteMsg(deletes);

			messages.removeAll(deletes);
        }
		return messages;
	}

	/**
	 * 删除消息内容实体，并向Server发出通知
	 *
	 * @param chatInformation
	 *            消息内容实体
	 * @return true 成功发送
	 */
	public boolean sendDeleteMsg(ChatInformation chatInformation) {
		// Every false return also dismisses the loading dialog, so the caller can show it before
		// calling.
		if (!checkNetworkAvailable()) {
			LoadingDialogUtil.dismiss();//菊花
			return false;
		} else {
			if (chatInformation == null) {
				LoadingDialogUtil.dismiss();//菊花
				return false;
			} else {

				// 获取消息
				ChatMessage messageChatFromDB = getInstance().getMessageChat(
						chatInformation.msgId, chatInformation.msgType);

				// Same id repair as recallMessage, done on the caller's object so the request
				// carries it.
				if (chatInformation.getChatId() == 0 && messageChatFromDB != null) {
					if (chatInformation.msgType == 1)
						chatInformation.oppositeUid = messageChatFromDB.getFromUid();
					else
						chatInformation.oppositeOwner = messageChatFromDB.getGroupId();
				}

				// Unlike recallMessage, sMsgId2 is always replaced by the stored value; a
				// differing value is only logged.
				if (messageChatFromDB != null) {
					if (chatInformation.sMsgId2 != messageChatFromDB.getsMsgId2()) {
						LogUtil.i(MESSAGE_DELETE, "出现了msgid2错误的问题 chatInformation->"
								+ chatInformation);
						LogUtil.i(MESSAGE_DELETE,
								"出现了msgid2错误的问题 messageChatFromDB->"
										+ messageChatFromDB);
					}
					chatInformation.sMsgId2 = messageChatFromDB.getsMsgId2();
				}
				if (messageChatFromDB != null) {
					if (chatInformation.getMsgKeyOne() == 0) {
						chatInformation.setMsgKeyOne(messageChatFromDB.getMsgKeyOne());
					}
				}
				// Runs the local-only filters on a one-element list; if nothing remains, the
				// message was handled locally and no request is sent.
				List<ChatInformation> deletes = new ArrayList<ChatInformation>();
				deletes.add(chatInformation);

				deletes = deleteVoipMsgInLocal(deletes);
				deletes = this.filterLocalDeletable(deletes);
				// The loading dialog closes here because no reply will come to close it.
				if (deletes.size() == 0) {
					LogUtil.i(MESSAGE_DELETE, "消息都在本地删除成功了");
					LoadingDialogUtil.dismiss();//菊花
					return true;
				}
				// 发包delete R包到服务器
				int seq = NetworkManager.getInstance().send(
						new MsgDeleteCommand(deletes), this);
				LogUtil.i(MESSAGE_DELETE, "sendDeleteMsg::发送消息删除R包::seq:" + seq);
				// The seq is flagged so a send failure dismisses the loading dialog.
				// pendingDeleteSeqs lets onResponse accept the matching A packet.
				pendingSeqFlags.put(seq, true);
				return pendingDeleteSeqs.add(seq);
			}
		}
	}

	/**
	 * 发包删除消息
	 * @return true 成功发送
	 */
	public boolean sendBatchDeleteSelected() {
		LogUtil.i(MESSAGE_DELETE, "sendBatchDeleteMsg::发送批量消息删除R包");
		if (!checkNetworkAvailable()) {
			LoadingDialogUtil.dismiss();//菊花
			return false;
		} else {
			// Returns false without a selection or with an empty one.
			if (this.batchSelection == null
					|| this.batchSelection.getSelectedMessages().size() == 0) {
				LoadingDialogUtil.dismiss();//菊花
				return false;
			} else {
				// This is the selection's own list, so the two filters below remove locally
				// handled messages from the selection itself.
				List<ChatInformation> deletes = this.batchSelection
						.getSelectedMessages();

				// Local deletion through deleteMsg assumes the whole selection belongs to one
				// conversation.
				deletes = deleteVoipMsgInLocal(deletes);
				deletes = this.filterLocalDeletable(deletes);
				if (deletes.size() == 0) {
					LogUtil.i(MESSAGE_DELETE, "消息都在本地删除成功了");
					LoadingDialogUtil.dismiss();//菊花
					return true;
				}
				// 发包delete R包到服务器
				int seq = NetworkManager.getInstance().send(new MsgDeleteCommand(deletes), this);
				pendingSeqFlags.put(seq, true);
				return pendingDeleteSeqs.add(seq);
			}
		}
	}

	/**
	 * 发包批量删除消息
	 * @param recordsForHost 批量处理过的消息
	 * @return true 成功发送
	 */
	public boolean sendBatchDeleteMsg(List<ChatInformation> recordsForHost) {
		// Sends the given list unfiltered; only the network check runs.
		LogUtil.i(MESSAGE_DELETE, "sendBatchDeleteMsg::发送批量消息删除R包2");
		if (!checkNetworkAvailable()) {
			LoadingDialogUtil.dismiss();//菊花
			return false;
		} else {
			// 发包delete R包到服务器
			int seq = NetworkManager.getInstance().send(new MsgDeleteCommand(recordsForHost), this);
			// Flag and registration match sendDeleteMsg, so timeout and reply handling are the
			// same.
			pendingSeqFlags.put(seq, true);
			return pendingDeleteSeqs.add(seq);
		}
	}

	/**
	 * 获取批量选择中的消息
	 * @return 已选择的消息列表
	 */
	public List<ChatInformation> getSelectedMessages() {
		// Needs a selection created by startBatchSelect or addBatchSelectMsg; with none,
		// batchSelection is null here.
		return batchSelection.getSelectedMessages();
	}

	/**
	 * 添加一条批量选择的消息
	 * @param chatInformation 消息内容实体
	 * @return true 添加成功
	 */
	public boolean addBatchSelectMsg(ChatInformation chatInformation) {
		// Returns false for null input, for a full selection, or when MsgBatchSelectInfo rejects
		// the message.
		boolean result = false;
		if (chatInformation == null) {
			LogUtil.e(MESSAGE_SELECT, "addBatchSelectMsg null param");
		} else {
			LogUtil.i(MESSAGE_SELECT, "addBatchSelectMsg::chatInformation.msgKeyOne->" + chatInformation.msgKeyOne
					+ "  displayMsgType-> " + chatInformation.displayMsgType + " displayMsg->" + chatInformation.displayMsg);
			// The selection is created lazily, so the first add works without startBatchSelect.
			if (batchSelection == null) {
				batchSelection = new MsgBatchSelectInfo();
			}
			// The capacity check happens before the database lookup, so a full selection costs no
			// query.
			if (batchSelection.canAddMore()) {
				// 获取消息
				ChatMessage messageChatFromDB = getInstance().getMessageChat(
						chatInformation.msgId, chatInformation.msgType);

				if (chatInformation.getChatId() == 0 && messageChatFromDB != null) {
					if (chatInformation.msgType == 1)
						chatInformation.oppositeUid = messageChatFromDB.getFromUid();
					else
						chatInformation.oppositeOwner = messageChatFromDB.getGroupId();
				}

				if (messageChatFromDB != null) {
					if (chatInformation.sMsgId2 != messageChatFromDB.getsMsgId2()) {
						LogUtil.i(MESSAGE_SELECT, "出现了msgid2错误的问题 chatInformation->"
								+ chatInformation);
						LogUtil.i(MESSAGE_SELECT,
								"出现了msgid2错误的问题 messageChatFromDB->"
										+ messageChatFromDB);
					}
					chatInformation.sMsgId2 = messageChatFromDB.getsMsgId2();
				}
				if (messageChatFromDB != null && chatInformation.getMsgKeyOne() == 0) {
					chatInformation.setMsgKeyOne(messageChatFromDB.getMsgKeyOne());
				}
				// Adds the message after its peer, sMsgId2 and msgKeyOne were repaired the same
				// way as in sendDeleteMsg.
				result = batchSelection.addSelected(chatInformation);
			}
		}
		return result;
	}

	/**
	 * 批量选择的消息是否为空
	 * @return true 没有选择的消息
	 */
	public boolean isBatchSelectEmpty() {
		// True when no selection exists, its list is null, or the list is empty.
		return batchSelection == null || batchSelection.getSelectedMessages() == null
				|| batchSelection.getSelectedMessages().size() == 0;
	}

	/**
	 * 移除一条批量选择的消息
	 * @param chatInformation 消息内容实体
	 * @return true 移除成功
	 */
	public boolean removeBatchSelectMsg(ChatInformation chatInformation) {
		if (chatInformation != null) {
			LogUtil.i(MESSAGE_SELECT, "removeBatchSelectMsg::chatInformation.msgKeyOne->" + chatInformation.msgKeyOne
					+ "displayMsgType-> " + chatInformation.displayMsgType + " displayMsg->" + chatInformation.displayMsg);
		}
		// Needs an existing selection; only the log line guards against null input.
		return batchSelection.removeSelected(chatInformation);
	}

	/**
	 * 以一条消息开始新的批量选择
	 * @param chatInformation 消息内容实体
	 * @return true 添加成功
	 */
	public boolean startBatchSelect(ChatInformation chatInformation) {
		// Throws away any earlier selection and records which message opened the new one before
		// adding it.
		batchSelection = new MsgBatchSelectInfo();
		batchSelection.setClickedMessage(chatInformation);
		return addBatchSelectMsg(chatInformation);
	}

	/**
	 * 消息是否已在批量选择中
	 * @param chatInformation 消息内容实体
	 * @return true 已被选择
	 */
	public boolean isBatchSelected(ChatInformation chatInformation) {
		// Membership is by local msgId through getSelectedIds, not by object identity.
		return batchSelection != null && batchSelection.getSelectedIds().contains(chatInformation.getMsgId());
	}

	/**
	 * 检查网络是否可用
	 * @return true 网络可用
	 */
	private boolean checkNetworkAvailable() {
		// Shows the network toast itself, so callers only handle the false result.
		boolean isOnline = HiApplication.isOnline();
		boolean isConnected = NetworkUtil.isConnected();
		if (!isConnected || !isOnline) {
			// 无网络
			ToastUtil.showToast(R.string.recall_network_error);
			return false;
		}
		return true;
	}

	/**
	 * 根据离线的会话请求清空会话
	 * @param conversations 会话列表
	 * @return true 清空成功
	 */
	public boolean clearConversationsByOpList(
			List<Conversation> conversations) {
		// A null or empty list is success with no UI event.
		boolean deleteResult = true;
		if (conversations == null || conversations.size() == 0) {
			LogUtil.i(MESSAGE_DELETE, "clearConversationsByOpList::清空会话 conversations->" + conversations);
			return deleteResult;
		}

		LogUtil.i(MESSAGE_DELETE, "clearConversationsByOpList::清空会话 conversations.size()->" + conversations.size());
		
		List<Long> msgKeyOneList1 = null;
		List<Long> baseIds1 = null;
		List<Long> msgKeyOneList2 = null;
		List<Long> baseIds2 = null;
		List<Long> msgKeyOneList3 = null;
		List<Long> baseIds3 = null;
		
		// Null conversations are skipped; types other than 1, 2 and 6 are ignored, so type 4 is
		// not cleared here.
		for (Conversation conversation : conversations) {
			
			if (conversation == null) {
				continue;
			}

			// Each conversation gives its latest server key and target uid; rows older than that
			// key are what the table helpers remove.
			long msgKeyOne = conversation.getMsgKeyOne();
			int chatType = conversation.getMsgType();
			long chatId = conversation.getTargetUid();
			
			switch(chatType){
				case 1:
					if (baseIds1 == null) {
						baseIds1 = new ArrayList<Long>();
					}
					if (msgKeyOneList1 == null) {
						msgKeyOneList1 = new ArrayList<Long>();
					}
					// The lists named msgKeyOneList collect target uids and those named baseIds
					// collect server keys, so the later calls pass keys first and uids second.
					msgKeyOneList1.add(chatId);
					baseIds1.add(msgKeyOne);
					break;
				case 2:
					if (baseIds2 == null) {
						baseIds2 = new ArrayList<Long>();
					}
					if (msgKeyOneList2 == null) {
						msgKeyOneList2 = new ArrayList<Long>();
					}
					msgKeyOneList2.add(chatId);
					baseIds2.add(msgKeyOne);
					break;
				case 6:
					if (baseIds3 == null) {
						baseIds3 = new ArrayList<Long>();
					}
					if (msgKeyOneList3 == null) {
						msgKeyOneList3 = new ArrayList<Long>();
					}
					msgKeyOneList3.add(chatId);
					baseIds3.add(msgKeyOne);
					break;
				default:
					break;
			}
		}

		// 删除群消息
		if (baseIds2 != null && baseIds2.size() != 0) {
			// Group rows are removed first; sessions are refreshed per target uid afterwards.
			deleteResult = GroupMessageDBUtil.getInstance().removeOlderByKeys(baseIds2, msgKeyOneList2);
			for(int i = 0; i < msgKeyOneList2.size(); i++) {
				ChatSessionManager.getInstance().refreshSession(msgKeyOneList2.get(i), 2);
			}
			LogUtil.i(MESSAGE_DELETE, "clearConversationsByOpList::清空会话 --GROUP-- deleteResult->" + deleteResult);
		}

		// 删除专题消息
		if (baseIds3 != null && baseIds3.size() != 0) {
			deleteResult = deleteResult && TopicMessageDBUtil.getInstance().deleteOlderThan(baseIds3, msgKeyOneList3);
			for(int i = 0; i < msgKeyOneList3.size(); i++) {
				ChatSessionManager.getInstance().refreshSession(msgKeyOneList3.get(i), 6);
			}
			LogUtil.i(MESSAGE_DELETE, "clearConversationsByOpList::清空会话 --TOPIC-- deleteResult->" + deleteResult);
		}

		// 删除单聊消息
		if (baseIds1 != null && baseIds1.size() != 0) {
			deleteResult = deleteResult && MessageDBUtil.forCurrentUser().deleteBeforeKeys(baseIds1, msgKeyOneList1);

			for(int i = 0; i < msgKeyOneList1.size(); i++) {
				ChatSessionManager.getInstance().refreshSession(msgKeyOneList1.get(i), 1);
			}

			LogUtil.i(MESSAGE_DELETE, "clearConversationsByOpList::清空会话 --DOUBLE-- deleteResult->" + deleteResult);
		}

		// 更新会话列表View
		if (deleteResult) {
			// The list refresh event is sent only when every clear succeeded.
			UIEvent.getInstance().sendEvent(589828);
		}

		return deleteResult;
	}

	/**
	 * 删除Conversation，并向Server发出通知
	 *
	 * @param conversation 会话
	 * @return true 发送成功
	 */
	public boolean sendClearConversation(Conversation conversation) {
		// A null conversation only dismisses the loading dialog.
		if (conversation == null) {
			LoadingDialogUtil.dismiss();//菊花
			return false;
		}

		// 发送R包删除消息
		int seq = NetworkManager.getInstance().send(
				new ClearConversationCommand(conversation), this);
		// The reply is matched through pendingDeleteSeqs, shared with message deletion.
		LogUtil.i(MESSAGE_DELETE, "sendClearConversationCommand::发送清空会话R包::seq:" + seq);
		// Flags the seq for onTimeout and registers it so the clear-conversation A packet is
		// accepted.
		pendingSeqFlags.put(seq, true);
		return pendingDeleteSeqs.add(seq);
	}

	/**
	 * 清空会话
	 *
	 * @param chatType 会话类型
	 * @param chatId 会话ID
	 * @return true 操作正常
	 */
	public boolean clearConversation(int chatType, long chatId) {
		// Builds the request from the newest local message key, so the server clears up to that
		// point; with no local messages the key is -1.
		long msgKeyOne = getLastMsgKeyOne(chatType, chatId);

		LogUtil.i(MESSAGE_DELETE, "sendClearConversationCommand:: type->" + chatType + " id->" + chatId + "msgKeyOne->" + msgKeyOne);

		Conversation conversation = new Conversation();
		conversation.setMsgType(chatType);
		conversation.setTargetUid(chatId);
		conversation.setMsgKeyOne(msgKeyOne);

		// 网络检测
		if(!checkNetworkAvailable()){
			// Offline, the loading dialog is dismissed and true is returned with no request sent.
			LoadingDialogUtil.dismiss();//菊花
			return true;
		}
		return sendClearConversation(conversation);
	}

	/**
	 * 清空会话
	 *
	 * @param conversations 会话列表
	 */
	private boolean clearConversations(List<Conversation> conversations) {
		LogUtil.i(MESSAGE_DELETE, "clearConversations::conversations " + conversations);
		// Used for server-listed failures and clear notifies; it runs the same local clearing as
		// the offline deleted list.
		return clearConversationsByOpList(conversations);
	}

	/**
	 * 获取该会话最近一条消息的KeyOne
	 *
	 * @param chatType 会话类型
	 * @param id 会话ID
	 * @return 最后一条消息KeyOne
	 */
	public long getLastMsgKeyOne(int chatType, long id) {
		// Returns the key of the first message the chat type's lookup returns, or -1 for type 7, a
		// null result or an empty one.
		LogUtil.i(TAG, "getLastMsgKeyOne:: ");
		List<ChatMessage> messages = null;
		// Group and topic use their own lookups; every other type, including 4, reads the
		// single-chat table.
		switch (chatType) {
			case 2:
				messages = GroupMessageDBUtil.getInstance().findNewestMessage(id, chatType);
				break;
			case 6:
				messages = TopicMessageDBUtil.getInstance().findVisibleByGroup(id);
				break;
			case 7:
				break;
			default:
				// 二人会话
				messages = MessageDBUtil.forCurrentUser().listLatestByUser(id, chatType);
				break;
		}

		if (messages != null && messages.size() > 0) {
			return messages.get(0).getMsgKeyOne();
		}

		return -1L;
	}
	
	/**
	 * 使能回执消息更新
	 */
	public void enableReceiptSync() {
		// Sets receiptSyncEnabled back to true.
		receiptSyncEnabled = true;
	}
	
	/**
	 * 禁止回执消息更新
	 */
	public void disableReceiptSync() {
		// Sets receiptSyncEnabled to false.
		receiptSyncEnabled = false;
	}
	
	/**
	 * 发送回执消息列表的网络请求
	 * 
	 * @param nextPage 下一页的页面
	 */
	public boolean sendReceiptOpListRequest(int nextPage, long logId) {
		// Unlike the recall and deleted lists, this request is sent without a connectivity check.
		LogUtil.i(TAG, "RECEIPT::getOpList::发送离线期间的回执消息请求R包 " + logId);
		// A missing timestamp reads as 0, meaning pull from the start.
		long timeStampConfig = PreferenceUtil.getLong("msg_receipt_timestamp", 0L);

		// Type 2 asks for the receipt list; the other arguments follow the recall and deleted list
		// requests.
		BaseCommand3 command = new OpListCommand(2, timeStampConfig, 
				200, nextPage);
		command.setLogId(logId);// 日志id，全流程用
		NetworkManager.getInstance().send(command);
		// The seq is registered after sending; the returned value is the result of the list add.
		return pendingOpListSeqs.add(command.seq);
	}
	
	/**
	 * 开始请求回执消息列表
	 */
	public void getReceiptMsgList(long logId) {
		LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, "[START]begin get receipt msg list " + logId);
		// If the scheduler declines to start, the receipt list is marked finished so the login log
		// can flush.
		boolean started = RequestScheduler.getInstance().start(12, getReceiptListListener(logId),
				ServerTimeLogic.getInstance().getServerTime());
		if (!started) {
			LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, "[END]end get receipt msg list " + logId);
			LoginLogger.receiptListDone = true;
			LoginLogger.flush(logId);
		}
	}
	
	/** 用于获取回执消息列表的监听器 */
	private ReceiptRefreshListener getReceiptListListener(long logId) {
		// One shared listener; each call overwrites its logId.
		if (receiptListener == null) {
			receiptListener = new ReceiptRefreshListener();
		}
		receiptListener.setLogId(logId);
		return receiptListener;
	}

	/**
	 * 使用回执消息更新列表中消息显示状态
	 * @param receiptMsgList 回执消息列表
	 * @return 批量更新是否成功
	 */
	public boolean updateReceiptMsgByOpList(List<MsgReceiptReadNotify> receiptMsgList, long logId) {

		// A null or empty page counts as success, so the caller still saves its timestamp.
		if (null == receiptMsgList || receiptMsgList.size() == 0) {
			LogUtil.w(TAG, "RECEIPT::updateReceiptMsgByOpList:list is null. " + logId);
			return true;
		}

		LogUtil.i(TAG, "RECEIPT::updateReceiptMsgByOpList::size: " + receiptMsgList.size() + "|" + logId);
		
		boolean updateResult = true;
		
		for (MsgReceiptReadNotify notify : receiptMsgList) {
			
			if (notify == null) {
				continue;
			}
			
			// The page succeeds only if every notify does; one false makes the whole result false.
			updateResult &= processMsgReceiptReadNotify(notify, true);
			
			// 更新已读人数
			updateReceiptReadedCount(notify);
		}
		
		// Read-count updates below do not affect the result.
		return updateResult;
	}
	
	/**
	 * 判断是否可以发送回执消息
	 * @param chatInformation 单条消息
	 * @return true 可以发送回执消息
	 */
	public boolean canSendReceiptAck(ChatInformation chatInformation) {
		// Offline shows a toast and returns false; an unsent message returns false silently.
		boolean isOnline = HiApplication.isOnline();
		boolean isConnected = NetworkUtil.isConnected();
		// 是否可以发送回执消息上报
		if (isConnected && isOnline) {
			if(chatInformation.getSentStatus() != 1){
				return false;
			}
		} else {
			ToastUtil.showToast(R.string.recall_network_error);
			return false;
		}
		return true;
	}

	/**
	 * 请求后台重新发送一条回执消息上报请求
	 * @param chatInformation 消息内容实体
	 * @return true 发送成功
	 */
	public boolean resendReceiptMsgReadAck(final ChatInformation chatInformation) {
		// Marks the row as sending in the background and sends the ack at once, so the two run in
		// no fixed order.
		LogUtil.i(TAG, "RECEIPT::reSendReceiptMsgReadAckR:: chatInformation->" + chatInformation);

		if(chatInformation != null){
			// 修改本地消息发送状态为发送中
			TaskExecutor.getInstance().post(new Runnable() {
				@Override
				public void run() {
					// The background task writes -3 to sent_status and sends event 131104 only if
					// that write succeeded.
					long _id = chatInformation.getMsgId();
					Bundle data = new Bundle();
					data.putLong("chat_id", chatInformation.getChatId());
					data.putInt("chat_type", chatInformation.getMsgType());
					data.putLong("_id", _id);
					data.putLong("base_msg_id", chatInformation.msgKeyOne);
					data.putInt("sent_status", -3);
					boolean updateResult = updateReceiptMsg(chatInformation.msgType, _id,
							"sent_status", String.valueOf(-3));
					if(updateResult){
						UIEvent.getInstance().sendBundleEvent(131104, data);
					}
				}
			});
			// The result is sendReceiptMsgReadAck's, which is true once a request was sent or
			// skipped as a duplicate.
			return sendReceiptMsgReadAck(chatInformation);
		} else
			return false;
	}
	
	/**
	 * 请求后台发送一条回执消息上报请求
	 * @param chatInformation 消息内容实体
	 * @return true 发送成功
	 */
	public boolean sendReceiptMsgReadAck(ChatInformation chatInformation) {
		LogUtil.i(TAG, "RECEIPT:: sendReceiptMsgReadAck:: chatInformation->" + chatInformation);

		if (chatInformation == null) {
			return false;
		}
		// 判断回执消息是否已经发送给后台
		final MsgAckEntity entity = new MsgAckEntity();
		// 请求参数
		long sender = chatInformation.oppositeUid;
		// In single chats the reader is the current user; in other chats it is the message's toId.
		// The sender is always oppositeUid.
		long reader = (chatInformation.msgType == 1)
				? AccountManager.getInstance().getCurrentUser().imid : chatInformation.toId;
		entity.from = sender;
		entity.to = reader;
		entity.sMsgId2 = chatInformation.sMsgId2;
		entity.type = chatInformation.msgType;
		entity.msgKeyOne = chatInformation.getMsgKeyOne();

		// Duplicate detection relies on MsgAckEntity equality; a duplicate returns true without
		// sending.
		if (sentReceiptAcks.contains(entity)) {
			ReceiptLog.I(TAG, "RECEIPT:: sendReceiptMsgReadAck:: 重复上报");
			return true;
		}
		// The entity is recorded before sending; onTimeout removes it again so a retry can go out.
		sentReceiptAcks.add(entity);

		// 发送R包
		BaseCommand3 command = new MsgReceiptAckCommand(entity, chatInformation);
		int seq = NetworkManager.getInstance().send(command, this);
		long localId = chatInformation.msgId;
		// One seq fills four maps plus the flag, which processMsgReceiptAckResponse reads and
		// clears together.
		receiptAckChatIds.put(seq, localId);
		receiptAckMsgKeys.put(seq, chatInformation.msgKeyOne);
		receiptAckMessages.put(seq, chatInformation);
		receiptAckTypes.put(seq, chatInformation.msgType);
		pendingSeqFlags.put(seq, true);
		return true;
	}
	
	/**
	 * 处理回执消息上报的回包
	 * @param response 回执消息上报的回包
	 * @return true 处理成功
	 */
	private boolean processMsgReceiptAckResponse(MsgReceiptAckResponse response) {
		// Handles the reply to a read ack. A seq not found in receiptAckChatIds returns false and
		// changes nothing.
		LogUtil.i(TAG, "RECEIPT::processMsgReceiptAckResponse::收到回执消息已读上报A包");
		if (receiptAckChatIds.indexOfKey(response.seq) >= 0) {
			LogUtil.i(TAG, "RECEIPT::onReceivedMessage::回执消息上报A包:  code: " + response.code);
			// For ack requests this map holds the local row id; getReceiptMsgDetailFromServer
			// stores the base message id under its own seqs.
			final long chatId = receiptAckChatIds.get(response.seq);
			receiptAckChatIds.remove(response.seq);
			// Stays 0 when the key map has no entry for this seq.
			long msgKeyOne = 0;
			if (receiptAckMsgKeys.indexOfKey(response.seq) >= 0) {
				msgKeyOne = receiptAckMsgKeys.get(response.seq);
				receiptAckMsgKeys.remove(response.seq);
				LogUtil.i(TAG, "RECEIPT::onReceivedMessage::msgKeyOne->" + msgKeyOne);
			}
			// A missing entry reads as 0, which updateReceiptMsg treats as an unknown type and
			// writes nothing.
			int chatType = receiptAckTypes.get(response.seq);
			receiptAckTypes.delete(response.seq);
			pendingSeqFlags.delete(response.seq);
			
			long _id = 0;
			Bundle data;
			ChatInformation chatInformation;
			// chat_id stays 0 when no message was stored for this seq.
			if (receiptAckMessages.indexOfKey(response.seq) >= 0) {
				chatInformation = receiptAckMessages.get(response.seq);
				_id = chatInformation.getChatId();
				receiptAckMessages.remove(response.seq);
			}
			data = new Bundle();
			switch (response.code) {
				// 200 and 411 both write -5 and send 131106; every other code writes -4 and sends
				// 131105, the same pair onTimeout uses.
				case 200: // 成功
				case 411:
					data.putLong("chat_id", _id);
					data.putInt("chat_type", chatType);
					data.putLong("_id", chatId);
					data.putLong("base_msg_id", msgKeyOne);
					data.putInt("sent_status", -5);
					updateReceiptMsg(chatType, chatId, "sent_status", String.valueOf(-5));
					UIEvent.getInstance().sendBundleEvent(131106, data);
					break;
				default:
					data.putLong("chat_id", _id);
					data.putInt("chat_type", chatType);
					data.putLong("_id", chatId);
					data.putLong("base_msg_id", msgKeyOne);
					data.putInt("sent_status", -4);
					updateReceiptMsg(chatType, chatId, "sent_status", String.valueOf(-4));
					UIEvent.getInstance().sendBundleEvent(131105, data);
					break;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 更新回执状态
	 * @param chatType 会话类型
	 * @param msgId 消息本地ID
	 * @param updateColumn 局部更新字段
	 * @param updateBody 局部更新内容
	 * @return 是否更新成功
	 */
	boolean updateReceiptMsg(int chatType, long msgId, String updateColumn, String updateBody) {
		// Writes one named column for one local row id in the table for the chat type. Types other
		// than 1, 2 and 6, including 4, write nothing and return false.
		LogUtil.i(TAG, "RECEIPT::updateReceiptMsg:: 更新类型->" + updateColumn
				+ " 更新的值->" + updateBody + " chatType->" + chatType);

		boolean updateResult = false;
		switch (chatType) {
			case 1:
				// 二人会话
				updateResult = MessageDBUtil.forCurrentUser().updateColumn(msgId,
						updateColumn, String.valueOf(updateBody));
				break;
			case 2:
				updateResult = GroupMessageDBUtil.getInstance().updateColumn(msgId,
				updateColumn, String.valueOf(updateBody));
				break;
			case 6:
				updateResult = TopicMessageDBUtil.getInstance().updateColumn(msgId,
				updateColumn, String.valueOf(updateBody));
				break;
			default:
				break;
		}

		return updateResult;
	}
	
	/**
	 * 更新消息的已读人数
	 * @param notify 回执消息上报通知
	 */
	public void updateReceiptReadedCount(MsgReceiptReadNotify notify) {
		// Updates every local copy of the message the notify refers to.
		if(notify == null) {
			return;
		}

		// The lookup uses getsBaseMsgId, not notify.msgKeyOne, so it does not depend on the copy
		// processMsgReceiptAckNotify makes.
		long msgKeyOne = notify.getsBaseMsgId();
		long chatId = notify.getChatId();
		
		List<ChatMessage> messages = null;
		
		final int chatType = notify.getChatType();
		switch (chatType) {
			case 2:
				messages = GroupMessageDBUtil.getInstance().findListByKeyAndOwner(msgKeyOne, chatId);
				break;
			case 6:
				messages = TopicMessageDBUtil.getInstance().findListByKeyAndGroup(msgKeyOne, chatId);
				break;
			default:
				messages = MessageDBUtil.forCurrentUser().listByKeyAndUser(msgKeyOne, chatId);
				break;
		}
		
		// Only a null result returns early; an empty list just skips the loop.
		if (messages == null) {
			LogUtil.d(TAG, "RECEIPT::updateReceiptReadedCountForSender:: 没有该消息,不需要特殊处理,消息拉回来的时候携带未读数");
			return;
		}
		ReceiptLog.I(TAG, "RECEIPT::updateReceiptReadedCountForSender:: update unread count ---------- ");
		ReceiptLog.I(TAG, "RECEIPT::updateReceiptReadedCountForSender notify->" + notify);
		
		for (final ChatMessage messageChat : messages) {
			if(messageChat != null) {
				long msgId = messageChat.getMsgId();
				int unread = notify.getUnReadCount();
				int type = notify.getChatType();
				
				// 保存到数据库
				boolean dbResult = false;
				// On the sender's side the unread count from the notify is stored; on the reader's
				// side the row's sent_status becomes -5.
				if (notify.isTheSender()) {
					dbResult = updateReceiptMsg(type, msgId, "receipt_unread_count", String.valueOf(unread));
				} else {
					dbResult = updateReceiptMsg(type, msgId, "sent_status", String.valueOf(-5));
				}
				
				LogUtil.i(TAG, "RECEIPT::updateReceiptReadedCountForSender:: 数据库更新结果->" + dbResult);

				// 发送UI更改事件
				Bundle data = new Bundle();
				// Both cases send event 131107, told apart by which key the bundle carries.
				data.putLong("_id", msgId);
				data.putInt("chat_type", type);
				data.putLong("chat_id", chatId);
				if(notify.isTheSender()) {
					data.putInt("receipt_unread_count", unread);
					UIEvent.getInstance().sendBundleEvent(131107, data);
				} else {
					data.putInt("sent_status", -5);
					UIEvent.getInstance().sendBundleEvent(131107, data);
				}
			}
		}
	}

	/**
	 * 根据回执通知更新已读人数
	 * @param parser 回执消息通知
	 */
	private void updateReceiptReadedCountForSender(ReceiptParser parser) {
		LogUtil.i(TAG, "RECEIPT::updateReceiptReadedCountForSender:: ");
		// A null parser does nothing; otherwise its embedded notify is passed on unchanged.
		if(parser != null) {
			updateReceiptReadedCount(parser.receiptNotify);
		}
	}

	/**
	 * 处理回执消息已读上报通知
	 * @param notify 回执通知
	 * @param fromRequest 是否来自离线列表
	 * @return true 处理成功
	 */
	public boolean processMsgReceiptReadNotify(MsgReceiptReadNotify notify, boolean fromRequest) {
		// A notify without a base message id or a reader is rejected with false and nothing is
		// stored.
		if (notify == null || notify.getsBaseMsgId() == 0L || notify.getReader() == 0L) {
			return false;
		}
		ReceiptLog.I(TAG, "RECEIPT::processMsgReceiptReadNotify:: notify->" + notify.getJson());
		ReceiptLog.I(TAG, "RECEIPT::processMsgReceiptReadNotify:: isFromOpList->" + fromRequest);
		
		ChatInformation chatInformationOuter;
		// The system message is built before the duplicate checks, which return true without
		// inserting it.
		ChatMessage message = ChatMessage.makeReceiptReadMessage(notify, fromRequest);
		message.setMsgBody(notify.getJson());
		long sMsgId = -1L;
		// Duplicates are detected by an existing type-17 row with the same key in the chat; topic
		// and group each check their own table.
		if (notify.getChatType() == 6) {
			// 专题群
			if(TopicMessageDBUtil.getInstance().existsByKeyAndType(notify.getChatId(), notify.msgKeyOne, 17)) {
				LogUtil.i(TAG, "RECEIPT::processMsgReceiptReadNotify::Topic消息被排重notify->" + notify);
				return true;
			}
			// The insert's return value becomes the local id of the new ChatInformation.
			sMsgId = ChatManager.getInstance().insertMessage(message);
			chatInformationOuter = ChatManager.createTopicChatInformation(notify.getReader(), sMsgId, message);
		} else if (notify.getChatType() == 2) {
			// 群
			if(GroupMessageDBUtil.getInstance().existsSystemMessage(notify.getChatId(), notify.msgKeyOne, 17)) {
				LogUtil.i(TAG, "RECEIPT::processMsgReceiptReadNotify::Group消息被排重notify->" + notify);
				return true;
			}
			sMsgId = ChatManager.getInstance().insertMessage(message);
			chatInformationOuter = ChatManager.createGroupChatInformation(notify.getReader(), sMsgId, message);
		} else {
			// 单聊
			if(MessageDBUtil.forCurrentUser().hasSystemMessage(notify.getChatId(), notify.msgKeyOne, 17)
					|| MessageDBUtil.forCurrentUser().hasSystemMessage(notify.getReader(), message.getMsgKeyOne(), 17)) {
				LogUtil.i(TAG, "RECEIPT::processMsgReceiptReadNotify::Double消息被排重notify->" + notify);
				return true;
			}
			// Single chats count a match under either the chat id or the reader as a duplicate.
			sMsgId = ChatManager.getInstance().insertMessage(message);
			chatInformationOuter = ChatManager.createSingleChatInformation(notify.getReader(), sMsgId, message);
		}
		
		// The notify and its JSON travel with the ChatInformation, so handlers need no database
		// read.
		chatInformationOuter.setReceiptNotify(notify);
		chatInformationOuter.setMsgBody(notify.getJson());

		// Notifies pulled from the offline list send 131108 as well.
		if(fromRequest) {
			UIEvent.getInstance().sendEvent(131108);
		}

		// 发送消息到对应会话和聊天界面
		Bundle data = new Bundle();
		// The ChatInformation is passed serialized under ADD_RECEIPT_MESSAGE_NOTIFY, and the chat
		// id goes along so handlers can route it.
		data.putSerializable("ADD_RECEIPT_MESSAGE_NOTIFY", chatInformationOuter);

		UIEvent.getInstance().sendToHandlers(131095, 0,
				0, notify.getChatId(), data);
		return true;
	}

	/**
	 * 处理回执消息上报的通知
	 * @param notifyResponse 回执消息上报的通知
	 */
	private void processMsgReceiptAckNotify(ReceiptParser notifyResponse) {
		LogUtil.i(TAG, "RECEIPT:: processMsgReceiptAckNotifyResponse::收到回执消息通知N包");
		// The embedded notify is changed in place, so the parser object sees the new msgKeyOne
		// too.
		final MsgReceiptReadNotify notify = notifyResponse.receiptNotify;
		// 给 ReceiptNotify 赋上上级N包的保存属性
		notify.msgKeyOne = notifyResponse.sBaseMsgId;
		// The key copy above comes first because the duplicate checks in
		// processMsgReceiptReadNotify read notify.msgKeyOne.
		processMsgReceiptReadNotify(notify, false);
	}

	/**
	 * 查看回执消息详情
	 * @param chatInformation 消息内容实体
	 * @return true 请求已发送
	 */
	public boolean getReceiptMsgDetailFromServer(ChatInformation chatInformation) {
		// Sends a detail request and stores its seq in the same maps the ack flow uses;
		// processMsgReceiptDetailResponse reads them.
		LogUtil.i(TAG, "RECEIPT:: getReceiptMsgDetailFromServer:: chatInformation->" + chatInformation);
		
		if(chatInformation == null){
			return false;
		}

		// 检查网络和在线状态
		if(chatInformation.isReceiptMessage() && !canSendReceiptAck(chatInformation)) {
			// Only receipt messages themselves need the network check; for a read-notify message
			// it is skipped here and only NetworkManager's own behaviour applies.
			return false;
		}

		// Read-notify messages reuse their stored notify; receipt messages build a new one from
		// their own ids.
		MsgReceiptReadNotify readNotify = chatInformation.getReceiptNotify();
		
		if(chatInformation.isReceiptMessage()) {
			readNotify = new MsgReceiptReadNotify();
			readNotify.setChatType(chatInformation.getMsgType());
			readNotify.setChatId(chatInformation.getChatId());
			readNotify.setMsgId2(chatInformation.getClientMsgId());
			readNotify.setsBaseMsgId(chatInformation.getMsgKeyOne());
		} else if(readNotify == null) {
			// A message that is neither a receipt nor carries a notify cannot be looked up and
			// returns false.
			return false;
		}

		// 发送网络请求
		BaseCommand3 command = new MsgReceiptDetailCommand(readNotify);
		int seq = NetworkManager.getInstance().send(command);
		// receiptAckChatIds holds the base message id for detail requests, not a local row id as
		// it does for acks.
		receiptAckChatIds.put(seq, readNotify.getsBaseMsgId());
		receiptAckMsgKeys.put(seq, chatInformation.msgKeyOne);
		receiptAckMessages.put(seq, chatInformation);
		
		return true;
	}

	/**
	 * 获取回执消息的本地详情
	 * @param chatInformation 消息内容实体
	 * @return true: 成功
	 */
	public boolean getReceiptMsgDetailFromLocal(final ChatInformation chatInformation) {
		// Always returns true for non-null input; the event is posted now, or later on a
		// background thread, or not at all if the lookup finds nothing.
		LogUtil.i(TAG, "RECEIPT:: getReceiptMsgDetailFromLocal:: chatInformation->" + chatInformation);

		if (chatInformation == null) {
			return false;
		}
		
		if (chatInformation.isReadNotifyType()) {
			// 从本地数据库查整个消息实体，获取该消息显示内容
			TaskExecutor.getInstance().post(new Runnable() {
				@Override
				public void run() {
					// A read-notify message shows the original message it refers to, found by the
					// notify's base id and chat id.
					MsgReceiptReadNotify readNotify = chatInformation.getReceiptNotify();
					if (readNotify != null) {
						ChatMessage messageChat = null;
						switch (chatInformation.getMsgType()) {
							case 2:
								messageChat = GroupMessageDBUtil.getInstance().findByKeyAndOwner(readNotify.getsBaseMsgId(), readNotify.getChatId());
								break;
							case 6:
								messageChat = TopicMessageDBUtil.getInstance().findByKeyAndGroup(readNotify.getsBaseMsgId(), readNotify.getChatId());
								break;
							default:
								// 二人会话
								messageChat = MessageDBUtil.forCurrentUser().getByKeyAndUser(readNotify.getsBaseMsgId(), readNotify.getChatId());
								break;
						}

						// 是否获取到ChatMessage？
						if (messageChat != null) {
							// The event is both posted and cached, so a screen that subscribes
							// after the post can fetch it through getLocalReceiptDetailEvent.
							ReceiptMsgLocalDetailGettedEvent detailEvent = new ReceiptMsgLocalDetailGettedEvent();
							detailEvent.setContent(messageChat.getDisplayMsg());
							detailEvent.setTime(formatReceiptTime(messageChat.getTimeString()));
							HiApplication.getEventBus().post(detailEvent);
							localReceiptDetailEvent = detailEvent;
						}
					}
				}
			});
		} else {
			// 直接使用ChatInformation中的数据
			ReceiptMsgLocalDetailGettedEvent detailEvent = new ReceiptMsgLocalDetailGettedEvent();
			// Other messages show their own text directly, on the caller's thread.
			detailEvent.setContent(chatInformation.getDisplayMsg());
			// time must be a numeric millisecond string; Long.parseLong throws here otherwise,
			// since this path has no fallback.
			detailEvent.setTime(DateUtil.formatTime(Long.parseLong(chatInformation.time), "HH:mm:ss"));
			HiApplication.getEventBus().post(detailEvent);
			localReceiptDetailEvent = detailEvent;
		}
		return true;
	}

	/**
	 * 格式化回执时间
	 * @param time 待格式化的时间
 	 * @return 格式化后的时间
     */
	String formatReceiptTime(String time) {
		// An unparseable time falls back to the current clock instead of failing.
		long timeLong;
		try {
			timeLong = Long.parseLong(time);
		} catch (Exception e) {
			timeLong = System.currentTimeMillis();
		}
		String timeFmt = DateUtil.formatTime(timeLong, "yyyy-MM-dd");
		// The date part is compared with today, yesterday and the day before; only those three get
		// special text.
		if(timeFmt.equals(DateUtil.getToday())) {
			timeFmt = DateUtil.formatTime(timeLong, "HH:mm");
		} else if(timeFmt.equals(DateUtil.getYesterday())) {
			timeFmt = HiApplication.context.getResources().getString(R.string.yestoday);
		} else if(timeFmt.equals(DateUtil.getDayBeforeYesterday())) {
			timeFmt = HiApplication.context.getResources().getString(R.string.day_before_yestoday);
		} else {
			// Older dates drop the century digits, leaving yy-MM-dd.
			timeFmt = timeFmt.substring(2);
		}
		return timeFmt;
	}

	/**
	 * 返回onEvent方法中使用的onEvent实体对象
	 * @return 获取查看回执消息详情的内容实体对象
	 */
	public ReceiptMsgDetailGettedEvent getReceiptDetailEvent() {
		// Returns the event cached by processMsgReceiptDetailResponse, or null before the first
		// reply.
		return receiptDetailEvent;
	}
	
	/**
	 * 返回onEvent方法中使用的onEvent实体对象
	 * @return 获取查看本地回执消息详情的内容实体对象
	 */
	public ReceiptMsgLocalDetailGettedEvent getLocalReceiptDetailEvent() {
		// Returns the event cached by getReceiptMsgLocalDetailFromLocal, or null before the first
		// lookup.
		return localReceiptDetailEvent;
	}

	/**
	 * 处理回执消息详情回包
	 * @param receiptReponse 回执消息详情回包
	 */
	private void processMsgReceiptDetailResponse(MsgReceiptDetailResponse receiptReponse) {
		LogUtil.i(TAG, "processMsgReceiptDetailResponse::回执消息详情A包");
		
		// Only seqs stored by getReceiptMsgDetailFromServer are handled; each is cleared from the
		// three maps so a repeat reply is ignored.
		final int seq = receiptReponse.seq;
		
		if(receiptAckChatIds.indexOfKey(seq) >= 0) {
			LogUtil.i(TAG, "onReceivedMessage::回执消息详情A包:  code: " + receiptReponse.code);
			receiptAckChatIds.remove(seq);
			if (receiptAckMsgKeys.indexOfKey(seq) >= 0) {
				long msgKeyOne = receiptAckMsgKeys.get(seq);
				receiptAckMsgKeys.remove(seq);
				LogUtil.i(TAG, "RECEIPT::onReceivedMessage::msgKeyOne->" + msgKeyOne);
			}
			// The message saved when the request went out becomes the event's old message.
			ChatInformation chatInformation = receiptAckMessages.get(seq);
			receiptAckMessages.remove(seq);
			ReceiptMsgDetailGettedEvent detailEvent = new ReceiptMsgDetailGettedEvent();
			detailEvent.setOldChatInformation(chatInformation);
			switch (receiptReponse.code) {
				// 成功
				case 200:
					// Counts come from the sizes of the read and unread id lists; each list is
					// sorted and cut into rows of four.
					detailEvent.setSuccess(true);
					ReceiptDetailData detailData = receiptReponse.detail;
					List<Long> readUids = detailData.readIds;
					List<Long> unReadUids = detailData.unreadIds;
					// Read members need detailData.members for their details, while unread members
					// are looked up by uid alone.
					if (readUids != null && readUids.size() != 0) {
						detailEvent.setReadCount(readUids.size());
						if(detailData.members != null) {
							List<ReceiptDetailPersonData> reads = ContactsSelectGroupLogic.getInstance()
								.getReceiptDetails(readUids, detailData.members);
							detailEvent.setReads(groupReceiptPersons(reads));
						}
					}
					if (unReadUids != null && unReadUids.size() != 0) {
						detailEvent.setUnreadCount(unReadUids.size());
						List<ReceiptDetailPersonData> unReads = ContactsSelectGroupLogic.getInstance().getReceiptPersons(
								unReadUids);
						detailEvent.setUnReads(groupReceiptPersons(unReads));
					}
					// 单聊
					if (!receiptReponse.chatInformation.isGroupOrTopicMsg()){
						// In a single chat the friend is the first reader, replaced by the first
						// unread uid when that list is not empty.
						Contact2 friend = null;
						if (readUids != null && readUids.size() != 0) {
							detailEvent.setReaded(true);
							friend = ContactManager3.getInstance().getContact(readUids.get(0));
						}
						if (unReadUids != null && unReadUids.size() != 0) {
							friend = ContactManager3.getInstance().getContact(unReadUids.get(0));
						}
						detailEvent.setFriends(friend);
					}
					detailEvent.setDetail(receiptReponse.detail);
					detailEvent.setChatInformation(receiptReponse.chatInformation);
					break;
				// 404错误：消息已不存在
				case 404:
					// 404 marks the event deleted and uses the original message, since the reply's
					// own message is not used here.
					detailEvent.setSuccess(false);
					detailEvent.setDeleted(true);
					detailEvent.setChatInformation(chatInformation);
					LogUtil.e(TAG, "RECEIPT::processMsgReceiptDetailResponse:: 需要查看详情的回执消息不存在了");
					break;
				default:
					detailEvent.setSuccess(false);
					break;
			}
			// The event is cached before posting so late subscribers can fetch it through
			// getReceiptDetailEvent.
			receiptDetailEvent = detailEvent;
			HiApplication.getEventBus().post(detailEvent);
		}
	}

	/**
	 * 批量已读未读成员进行排序按行分组
	 * @param others 待分组的数据
	 * @return 排列好的人员列表
	 */
	public List<ReceiptDetailPersonData[]> groupReceiptPersons(List<ReceiptDetailPersonData> others) {
		// Sorts the caller's list in place by ReceiptDetailPersonData's natural order.
		Collections.sort(others);
		final List<ReceiptDetailPersonData[]> receiptGroups = new ArrayList<ReceiptDetailPersonData[]>();
		ReceiptDetailPersonData[] group = null;
		for (int i = 0; i < others.size(); i++) {
			// Rows of four: with six people, index 0 starts row one and index 4 starts row two,
			// giving [p0,p1,p2,p3] and [p4,p5,null,null].
			final int index = i % 4;
			// A new row is started at each multiple of four; the full row before it is added to
			// the result.
			if(index == 0) {
				if(group != null) {
					receiptGroups.add(group);
					group =  new ReceiptDetailPersonData[4];
				} else {
					group =  new ReceiptDetailPersonData[4];
				}
			}
			ReceiptDetailPersonData person = others.get(i);
			group[index] = person;
		}
		// The last row, full or not, is added after the loop.
		receiptGroups.add(group);
		return receiptGroups;
	}
	
	/**
	 * 生成消息显示内容：某人已阅读消息
	 * @param notify 消息通知实体
	 * @return 生成的回执消息内容
	 */
	public String getDisplayForReceiptNotify(MsgReceiptReadNotify notify) {
		// Null input gets a fixed placeholder text rather than an error.
		if(notify == null) {
			LogUtil.e(TAG, "RECEIPT::getDisplayForReceiptNotify:: error-> notify == null ");
			return "这是一条最近会话显示的回执消息";
		}
		String result;
		// The sender sees the reader's name and the reader sees the sender's name, each through
		// its own format string.
		if (notify.isTheSender()) {
			// 自己是发送回执消息的人，显示阅读者
			String readerName = LuckyMoneyLogic.getInstance().getDisplayName("", notify.getReader());
			result = String.format(HiApplication.getInstance().getResources().getString(R.string.receipt_readed_notify_msg_you_are_sender), readerName);
		} else {
			// 自己是阅读回执消息的人，显示发送者
			String senderName = LuckyMoneyLogic.getInstance().getDisplayName("", notify.getSender());
			result = String.format(HiApplication.getInstance().getResources().getString(R.string.receipt_readed_notify_msg_you_are_reader), senderName);
		}
		LogUtil.i(TAG, "RECEIPT::getDisplayForReceiptNotify:: result-> " + result);

		return result;
	}

	/**
	 * 添加已选择的转发消息
	 * @param context 用于显示提示框的上下文
	 * @param message 已选择的转发消息实体
	 * @return true:添加成功
	 */
	public boolean addSelectedMessage(Context context, ChatInformation message) {
		// The limit is the static maxSelectCount; when it is reached a dialog shows the limit and
		// nothing is added.
		if (selectedMessages.size() >= maxSelectCount) {
			Resources res = context.getResources();

			String dialogContent = context.getString(R.string.message_choose_max_selected_count, maxSelectCount);
			String dialogTitle = res.getString(R.string.title_dialog_title);

			Dialog dialog = DialogManager.getInstance().createAlertDialog(context, dialogTitle, dialogContent);
			if (dialog != null) {
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			return false;
		}
		// A plain list add: the same message can be added twice unless the caller checks
		// isMessageSelected first.
		return selectedMessages.add(message);
	}

	/**
	 * 移除已选择的转发消息
	 * @param message 已选择的转发消息实体
	 * @return true:移除成功
	 */
	public boolean removeSelectedMessage(ChatInformation message) {
		// Removes the first entry equal to the message.
		return selectedMessages.remove(message);
	}

	/**
	 * 删除所有已选择的消息
	 * @param selectMaxCount 可选择消息的最大数量
	 */
	public void resetSelectedMessages(int selectMaxCount) {
		// Clears the forwarding selection; only a positive count replaces the limit, so 0 or less
		// keeps the last one.
		this.selectedMessages.clear();
		if(selectMaxCount > 0) {
			maxSelectCount = selectMaxCount;
		}
	}

	/**
	 * 判断消息是否已经被选中
	 * @param message 已选择的转发消息实体
	 * @return true: 消息已经被选中
	 */
	public boolean isMessageSelected(ChatInformation message) {
		// Uses ChatInformation equality.
		return selectedMessages.contains(message);
	}

	/**
	 * 获取所有被选中的消息
	 * @return json数据
	 */
	public String getSelectedMessagesJson() {
		// Produces {"count":n,"contents":[{"time":...,"body":...},...]}, with contents left out
		// when n is 0.
		int count = selectedMessages.size();
		JSONObject message = new JSONObject();
		message.put("count", count);

		if(count > 0) {
			JSONArray records = new JSONArray();
			for (ChatInformation msg : selectedMessages) {
				JSONObject item = new JSONObject();
				item.put("time", msg.time);
				String body = msg.getMsgBody();
				if(!TextUtils.isEmpty(body)) {
					try {
						// The body's UTF-8 bytes are encoded with ByteEncoder; if that throws, the
						// item has only its time.
						item.put("body", ByteEncoder.encode(body.getBytes("UTF-8")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// An empty or null body is written as an empty string.
					item.put("body", "");
				}
				records.add(item);
			}
			message.put("contents", records);
		}
		return message.toString();
	}
	
	/** 用于获取回执消息列表的监听器 */
	class ReceiptRefreshListener implements RefreshListener {
		private long logId;

		private void setLogId(long logId) {
			this.logId = logId;
		}
		@Override
		public void refresh() {
			// Scheduled receipt refreshes start again from page 0 with the logId set last.
			sendReceiptOpListRequest(0, logId);
		}
	}
}
