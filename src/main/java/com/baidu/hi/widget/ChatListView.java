/*
 * Shows a chat's messages in a pull-to-refresh list, owning a ChatListAdapter that is built in
 * initView during construction. New messages either go straight into the adapter in sorted order
 * or, while the controller is in locate mode, are held back in messageList. onScroll caches the
 * visible window and keeps unReadMsgNum equal to the new messages still below it. addMessages
 * reads that cached window to decide whether to grow the count and raise the unread tip. Tip,
 * locate and read-ack handling need a ChatUiController from setUiController; until one is set,
 * onScroll does nothing.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.FastLocateBackwardPresenter;
import com.baidu.hi.common.chat.viewstub.ChatLocateView;
import com.baidu.hi.common.message.DiffAdapterHelper;
import com.baidu.hi.eapp.logic.AppMessageCache;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ChatManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 聊天时用到的listview.
 */
public class ChatListView extends PullRefreshListView {

    /**
     * 聊天UI控制层
     */
    private ChatUiController uiController;

    /**
     * 聊天界面适配器
     */
    public ChatListAdapter listAdapter = null;
    /**
     * Messages received in locate mode are kept here instead of in the adapter, and its size
     * becomes the unread count. Because it is copy-on-write, iterators see a snapshot, so
     * appending during a read does not throw ConcurrentModificationException.
     */
    public final List<ChatInformation> messageList = new CopyOnWriteArrayList<>();
    /**
     * 快速定位到指定消息视图
     */
    private FastLocateBackwardPresenter fastBackwardPresenter;

    /**
     * Raised by increasePendingCount and zeroed by clearMessages; in locate mode onScroll cuts it
     * down to the rows still below the window.
     */
    private int pendingCount = 0;//插入的消息数量
    private int unReadMsgNum = 0;
    /**
     * These hold the last window onScroll reported. They start at 0, so before the first scroll
     * addMessages sees 0 + 0 == 0 and treats the list as being at the bottom.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;

    private int autoTranslateFlag;

    /**
     * 构造函数.
     *
     * @param context 上下文
     * @param attrs   属性
     */
    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs, 4);
        initView(context);
        initParam(context);
        initHandler();

        if (!isInEditMode()) {
            initListener(context);
            autoTranslateFlag = PreferenceUtil.getAutoTranslateFlag();
        }
    }

    public ChatListAdapter getListAdapter() {
        return listAdapter;
    }

    @Override
    protected void initView(Context context) {
        listAdapter = new ChatListAdapter(context, this);
        setAdapter(listAdapter);//传一个adapter.
    }

    /**
     *跳到底部
     */
    public void scrollToLast() {
        // Pull-down refresh stays off until the posted jump has run. The target is the last row
        // including headers and footers: 20 messages, 1 header and 1 footer give position 21.
        setPullDownRefreshEnable(false);
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(listAdapter.getCount() + getHeaderViewsCount() + getFooterViewsCount() - 1);
                setPullDownRefreshEnable(true);
            }
        });
    }

    /**
     *接受数据后调用,添加数据,这里添加到尾部,不能插入中间位置.
     */
    public void setAddView(ChatInformation rcvMessage) {
        listAdapter.addMessage(rcvMessage);
        listAdapter.notifyDataSetChanged();
        // The list is notified again inside the posted task, right before the last row is
        // selected, so the jump uses the updated count.
        post(new Runnable() {
            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
                setSelection(listAdapter.getCount() + getHeaderViewsCount() + getFooterViewsCount() - 1);
            }
        });
    }

    /**
     * 添加消息
     *
     * @param list 消息集合
     */
    public void addMessages(@Nullable DiffAdapterHelper diffHelper, List<ChatInformation> list) {

        // In locate mode nothing is shown: the filtered messages are buffered, and unread becomes
        // the whole buffer size rather than this batch's. A null diffHelper leaves the list
        // unfiltered.
        if (null != uiController && uiController.isLocateMode()) {
            messageList.addAll(null != diffHelper ? diffHelper.filterMessages(list, true) : list);
            unReadMsgNum = messageList.size();

        } else {
            List<ChatInformation> updateList = null != diffHelper ? diffHelper.filterMessages(list, false) : list;
            for (ChatInformation data : updateList) {
                listAdapter.insertSorted(data);
            }

            listAdapter.notifyDataSetChanged();

            // The window here comes from the last onScroll, taken before this insert. With first
            // 10, visible 8 and total 25, seven rows lie below, so the batch size is added to
            // unread; at the bottom the count resets instead.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                unReadMsgNum = 0;
            } else if (totalItemCount - firstVisibleItem - visibleItemCount > 0) {
                unReadMsgNum += updateList.size();
            }
        }

        // Only shows the tip; hiding it is left to onScroll.
        if (null != uiController) {
            if (unReadMsgNum > 0) {
                uiController.showUnreadTip();
            }
        }
    }

    /**
     * 清除消息
     */
    public void clearMessages() {

        // Clears buffered locate-mode messages and the pending count; unReadMsgNum and the adapter
        // keep their contents.
        if (null != messageList) {
            messageList.clear();
        }

        pendingCount = 0;
    }

    public void increasePendingCount() {
        pendingCount++;
    }


    /**
     * 获得未读会话数
     *
     * @return 未读会话数
     */
    public int getUnReadMsgNums() {
        return unReadMsgNum;
    }

    public void setUnReadMsgNums(int unReadMsgNums) {this.unReadMsgNum = unReadMsgNums;}

    /**
     * 排序插入
     *
     * @param chatInformation 到来的信息
     */
    public void setSortView(ChatInformation chatInformation) {
        listAdapter.insertSorted(chatInformation);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 发生了更新
     *
     * @param data 更新的数据库的原始信息
     */
    public void setUpdateView(ChatInformation data) {
        if (data != null) {
            listAdapter.updateMessage(data);
        }
    }

    /**
     * 消息删除
     *
     * @param list 被删除消息的list
     */
    public void setRemoveView(List<Long> list) {
        listAdapter.removeMessagesByKeys(list);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 更新item
     *
     * @param data 聊天数据
     */
    public void setUpdateItemView(ChatInformation data) {
        if (data != null) {
            listAdapter.updateMsgBody(data);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState, boolean isScrollStart) {

    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount, final boolean areHeaderAndFooterPreset) {
        // Acts only when the areHeaderAndFooterPreset flag is true and a controller is set. The
        // window is cached for addMessages before the mode-specific updates run.
        if (areHeaderAndFooterPreset) {
            if (null != uiController) {
                if (null != fastBackwardPresenter) {
                    //是否显示返回最新
                    fastBackwardPresenter.onMessagesScrolled(listAdapter.getMessages(), firstVisibleItem, visibleItemCount, totalItemCount, getHeaderViewsCount(), getFooterViewsCount(), getHeight());
                }
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
                if (!uiController.isLocateMode()) {

                    // Rows below are total - first - visible. At zero the bottom is reached and
                    // unread clears. If fewer rows remain than unread, the count shrinks to them:
                    // unread 5 with total 30, first 20 and visible 7 leaves 3 rows, so unread
                    // becomes 3 and the tip stays. If more remain, the count is kept.
                    if (totalItemCount - firstVisibleItem - visibleItemCount == 0) {
                        unReadMsgNum = 0;
                        uiController.hideUnreadTip();
                    } else if (totalItemCount - firstVisibleItem - visibleItemCount <= unReadMsgNum) {
                        unReadMsgNum = totalItemCount - firstVisibleItem - visibleItemCount;
                        if (unReadMsgNum <= 0) {
                            uiController.hideUnreadTip();
                        } else {
                            uiController.showUnreadTip();
                        }
                    }

                    // With threshold 10 and unread 3, this fires once 13 or more rows run from the
                    // first visible one to the end, and only while read acks are enabled.
                    if (totalItemCount - firstVisibleItem >= uiController.getUnreadVisibleThreshold() + unReadMsgNum) {
                        if (uiController.isReadAckEnabled()) {
                            uiController.onScrolledAwayFromBottom();
                        }
                    }

                } else {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // The count check keeps getMessageAt(-1) from running on an empty adapter.
                        if (null != fastBackwardPresenter && listAdapter.getCount() > 0) {
                            fastBackwardPresenter.hideBackButtonIfAtLatest(
                                    listAdapter.getMessageAt(listAdapter.getCount() - 1));
                        }
                    }

                    // Swaps the pending share of unread for the rows still below: unread 8,
                    // pending 5 and 2 rows below give unread 8 - 5 + 2 = 5 and pending 2.
                    if (pendingCount > 0) {
                        if (totalItemCount - firstVisibleItem - visibleItemCount <= pendingCount) {
                            unReadMsgNum -= pendingCount;
                            pendingCount = totalItemCount - firstVisibleItem - visibleItemCount;
                            unReadMsgNum += pendingCount;
                        }

                        if (unReadMsgNum > 0) {
                            uiController.showUnreadTip();
                        }
                    }
                }

                if (uiController.isReadAckEnabled()) {
                    // The message at adapter index firstVisibleItem is compared with the locate
                    // target, and a match shows the jump-to-latest view.
                    if (listAdapter != null && listAdapter.getCount() > firstVisibleItem) {
                        if (ChatManager.getInstance().isLocateTarget(listAdapter.getMessageAt(firstVisibleItem))) {
                            uiController.showFastLocateToLatest();
                        }
                    }

                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is reported to the controller; every event still reaches super, so
        // scrolling and clicks behave as before.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下事件
                if (uiController != null) {
                    uiController.onChatClick();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public ChatUiController getUiController() {
        return uiController;
    }

    public void setUiController(ChatUiController uiController) {
        this.uiController = uiController;
    }

    public int getAutoTranslateFlag() {
        return autoTranslateFlag;
    }

    @UiThread
    public void removeFinishedTasks(List<ChatInformation> tasks) {
        // UI线程操作adapter的数据源
        boolean hasDelete = false;

        if (tasks != null && tasks.size() > 0) {
            for (ChatInformation outerTask : tasks) {
                // For each finished task of type 38, at most the first adapter message of type 52
                // with an equal non-null taskId is removed from both the adapter list and
                // AppMessageCache. The break leaves the inner loop right after the list changes.
                for (ChatInformation innerTask : listAdapter.getMessages()) {
                    if (innerTask.displayMsgType == 52
                            && outerTask.displayMsgType == 38
                            && innerTask.taskId != null
                            && innerTask.taskId.equals(outerTask.taskId)) {

                        hasDelete = true;
                        listAdapter.getMessages().remove(innerTask);
                        AppMessageCache.getInstance().removeTask(innerTask.taskId);
                        break;
                    }
                }
            }

            // A single notify covers all removals and is skipped when nothing matched.
            if (hasDelete) {
                getListAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * 弹出回话列表时搜索到的聊天记录定位
     *
     * @param msgLocalId 本地消息id
     * @param msgSvrId   服务端消息id
     */
    public void updateItemRange(long msgLocalId, long msgSvrId) {
        if (null == listAdapter) {
            return;
        }

        listAdapter.setHighlight(msgLocalId, msgSvrId);
    }

    /**
     * 设置快速定位到指定消息视图
     *
     * @param fastBackwardPresenter presenter
     */
    public void setFastBackwardPresenter(FastLocateBackwardPresenter fastBackwardPresenter) {
        this.fastBackwardPresenter = fastBackwardPresenter;
    }

    /**
     * @param position
     *         positionInDataset
     * @return 该位置是否可见
     */
    public boolean isItemVisible(int position) {
        // Visible positions count header rows, so headers are subtracted: with 1 header and
        // visible rows 3 to 10, data positions 2 to 9 count as visible.
        if (getFirstVisiblePosition() - getHeaderViewsCount() <= position
                && position <= getLastVisiblePosition() - getHeaderViewsCount()) {
            return true;
        }

        return false;
    }



    /**
     * 聊天UI控制层
     */
    public interface ChatUiController extends ChatLocateView {
        /**
         * 聊天界面被点击
         */
        void onChatClick();

        /**
         * 显示快速定位到最新视图
         */
        void showFastLocateToLatest();

        /**
         * 底部未读消息可见临界点
         */
        int getUnreadVisibleThreshold();

        /**
         * 当点击span的时候
         * @param chatInformation chatModel
         * @param restr restr
         */
        void showReplyMessage(ChatInformation chatInformation, String restr);

        /**
         * 重发跳转到对应消息地方
         * @param position 消息位置
         */
        void jumpToMessage(int position);

        void startCommonLoading(String tip);

        void dismissCommonLoading(String tip);

        /**
         * 更新暂存的消息的发送状态
         * @param info
         */
        void sendFailMessage(ChatInformation info);

        void locateHistoryMessage(int top, long sessionType, long sessName,long serialnum,
                long offset);

        /** 可见消息发送已读回执 */
        boolean isReadAckEnabled();

        /**
         * Called from onScroll outside locate mode, when read acks are enabled and the user has
         * moved far enough from the bottom.
         */
        void onScrolledAwayFromBottom();
    }
}
