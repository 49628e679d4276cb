/*
 * Shows a swipeable full-screen pager of chat images and offers a menu of actions on the image
 * currently shown. initParam reads the intent extras and asks DataLoader to load under
 * GET_LIST_DATA. loadData then runs initDateList, which is marked for a worker thread: it picks
 * the message source and the start index, and preparePathList turns the messages into photoList.
 * loadFinish either binds a PhotoPagerAdapter or closes the screen with RESULT_CANCELED when no
 * photo was built. currentPosition is shared state: loading sets it, onPageSelected moves it, and
 * the menu, getCurrentPath and the picture-wall button read it. Picture-wall entries arrive
 * through a static list set by setPictureWallEntity before loading; it is cleared once read and
 * again in onDestroy.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.activities.PictureWallActivity;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.common.Constant;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.QrCodeHandler;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.QrScanThread;
import com.baidu.hi.utils.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 展示照片内容
 */
@SuppressLint("InflateParams")
public class PreviewImageDetails extends BasePreviewImageDetails implements ViewPager.OnPageChangeListener, View.OnLongClickListener,
        PhotoPagerAdapter.ImageEditListener, AssistantSettingListener {

    private static final String TAG = "PreviewImageDetails";
    /**
     * Extras key for a serialized ArrayList of ChatInformation, read only when the screen is
     * opened from neither chat history nor the picture wall.
     */
    private static final String KEY_IMAGES_ARRAY = "key_images_array";
    /**
     * Despite the name, this extra holds the int chat type; initParam reads it and the
     * picture-wall button forwards it as "chat_type".
     */
    public static final String KEY_IMAGES_ISGROUP = "key_images_is_group";
    /**
     * 当前点击图片的key值
     */
    public static final String KEY_IMAGES_CURRENT_THUMBNAIL = "key_images_current_thumbnail";
    /**
     * Loader id passed to DataLoader; loadData and loadFinish act only on this id.
     */
    private static final int GET_LIST_DATA = 100;
    /**
     * 是否从聊天界面跳转过来
     */
    private boolean isFromChat;
    /**
     * 照片列表
     */
    Photo[] photoList;

    /**
     * Both values are compared, ignoring case, with the "start_activity_from" extra to choose
     * where initDateList gets its messages.
     */
    public final static String START_ACTIVITY_FROM_CHAT_HISTORY = "start_activity_from_chat_history";
    public final static String START_ACTIVITY_FROM_PICTURE_WALL = "start_activity_from_picture_wall";
    /**
     * Boolean extra copied into shouldGoImageEdit in initDateList.
     */
    public static final String EDIT_IMAGE_AFTER_DOWNLOAD = "EDIT_IMAGE_AFTER_DOWNLOAD";
    /**
     * Static, so it is shared by every instance; it only hands the list from the caller to the
     * next loading pass.
     */
    private static List<PictureWallEntity> pictureWallEntities;
    /**
     * 会话id
     */
    long chatId;
    /**
     * 会话类型
     */
    int chatType;

    /**
     * Consumed by startImageEdit: after the editor opens once, the flag is reset, so later pages
     * or adapter callbacks don't reopen it unless the edit is forced.
     */
    private boolean shouldGoImageEdit = false;

    /**
     * Holds the activity through a WeakReference, so a queued message doesn't keep a finished
     * activity alive; messages are dropped once the activity is gone.
     */
    private static class PreviewHandler extends Handler {
        private final WeakReference<PreviewImageDetails> activityRef;

        PreviewHandler(PreviewImageDetails act) {
            activityRef = new WeakReference<PreviewImageDetails>(act);
        }

        @Override
        public void handleMessage(final Message msg) {
            PreviewImageDetails activity = activityRef.get();
            if (activity != null) {
                // Only what == 0 has a case, and it only logs; every other message falls through
                // to the default Handler behaviour.
                switch (msg.what) {
                    case 0:
                        LogUtil.i("ImageEventHandler", "PreviewImage: LOGIN_SUCCESS");
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Handed to the base class through initHandler.
     */
    private final PreviewHandler handler = new PreviewHandler(this);

    /**
     * 当前跳转过来或者滑动到的图片索引
     */
    int currentPosition = 0;

    /**
     * Builds and shows the action menu for the image at currentPosition. The image must resolve to
     * an original or large local file. Eapp entries are added after the first three fixed items,
     * and their number varies. For that reason the last three items are matched by their distance
     * from the end of the list, not by a fixed index.
     */
    void showMenu() {
        LogUtil.i(TAG, "showMenu");
        // Guards the index and the element before any path is read; a list that is still loading
        // or a bad position simply shows nothing.
        if (photoList == null || photoList.length <= currentPosition || photoList[currentPosition] == null) {
            return;
        }
        // The menu is offered only for paths built from Constant.LOCAL_IMAGE_DIR or Constant.ORIGINAL_IMAGE_DIR; the
        // Constant.SMALL_IMAGE_DIR, Constant.THUMB_IMAGE_DIR and raw media path fallbacks get the error toast instead.
        if (photoList[currentPosition].path.startsWith(Constant.LOCAL_IMAGE_DIR) || photoList[currentPosition].path.startsWith(Constant.ORIGINAL_IMAGE_DIR)) {
            // Stops a second dialog from stacking when a long press and the bottom button fire
            // close together.
            if (customDialog != null && customDialog.dialog.isShowing()) {
                return;
            }
            String imagePath = null;
            if (photoList != null && photoList.length > currentPosition && currentPosition >= 0) {
                imagePath = photoList[currentPosition].path;
            }
            if (imagePath != null && !imagePath.isEmpty()) {
                // The QR scan runs on its own thread and reports to qRScanHandler while the dialog
                // is open; the scan item later reads the decoded text from qrResult.
                qrScanThread = new QrScanThread(qRScanHandler, imagePath);
                qrScanThread.start();
            }

            String title = getString(R.string.chat_image_menu_title);
            String item1 = getString(R.string.chat_preview_image_menu_items_forward);
            String item2 = getString(R.string.chat_preview_image_menu_items_save);
            String item3 = getString(R.string.chat_preview_image_menu_items_edit);
            String emotionTitle = getString(R.string.chat_preview_image_menu_items_save_to_sticker);
            String titleQrCode = getString(R.string.chat_preview_image_menu_items_scan_qacode);
            String posTitle = getString(R.string.picture_wall_location_chat_message);
            final List<String> items = new ArrayList<String>();
            items.add(item1);
            items.add(item2);
            items.add(item3);
            // The fixed items forward, save and edit occupy indices 0 to 2, so any eapp items
            // start at index 3; eappEntityList lines up with them for the eapp branch below.
            final List<EappEntity> eappEntityList = EappConfig.getInstance().addMenuItems(items, 3);
            items.add(emotionTitle);
            items.add(posTitle);
            items.add(titleQrCode);
            // Kept in customDialog so the isShowing check above can see an open menu.
            customDialog = DialogManager.getInstance().showListDialog(this, title
                    , items.toArray(new String[0]), true, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    switch (position) {
                        // Copies the message into one ChatInformation, so ChatManager forwards
                        // this single image and not the whole conversation.
                        case 0: {//转发
                            ChatMessage messageChat = photoList[currentPosition].messageChat;
                            if (messageChat != null) {
                                ChatInformation chatInformation = new ChatInformation();
                                chatInformation.setMsgBody(messageChat.getMsgBody());
                                chatInformation.setDisplayImageType(messageChat.getExtraFlag());
                                chatInformation.setDisplayMsgType(messageChat.getMsgCode());
                                chatInformation.setThumbnailUrl(messageChat.getMediaPath());
                                chatInformation.setLocalPath(messageChat.getSourceId());
                                chatInformation.setReceiveTime(messageChat.getMessageSeq());
                                chatInformation.setChatSubType(messageChat.getHeight());
                                chatInformation.setChatScene(messageChat.getWidth());
                                chatInformation.setOppositeUid(messageChat.getOppositeUid());
                                chatInformation.setMsgInOut(messageChat.isInbound());

                                List<ChatInformation> forwrdMsgList = new ArrayList<>();
                                forwrdMsgList.add(chatInformation);

                                ChatManager.getInstance().forwardMessages(PreviewImageDetails.this, forwrdMsgList, false, true, true);//仅转发单张图片
                            }
                        }
                        break;
                        case 1: {//保存
                            // Resolves the best local file again, not photoList's path, so saving
                            // prefers the original image whenever it has been downloaded since.
                            final String path = getCurrentPath();
                            if (path != null) {
                                ActivityLauncher.saveImage(path);
                            }
                        }
                        break;
                        case 2: {//编辑
                            final String path = getCurrentPath();
                            if (path != null) {
                                // forceStart is true, so the editor opens even when
                                // shouldGoImageEdit is false.
                                startImageEdit(path, true);
                            }
                        }
                        break;
                        default: {
                            // Example: with two eapp items the list has 8 entries, so QR scan is
                            // index 7, locate is 6, sticker is 5, and indices 3 and 4 go to the
                            // eapp branch.
                            if (position == items.size() - 1) {//扫一扫
                                BeepOrigin.getInstance().markFromQrSources();
                                QrCodeHandler.getInstance().handleQrResult(PreviewImageDetails.this, qrResult.getText());
                            }
                            else if (position == items.size() - 2) {//定位到聊天消息
                                // Runs only while online. The chat id and type come from
                                // ChatManager; when either is 0, the value taken from this
                                // screen's intent is used instead.
                                if (NetworkUtil.isConnected()) {
                                    final ChatMessage messageChat = photoList[currentPosition].messageChat;
                                    if (messageChat != null) {
                                        long chatId = ChatManager.getInstance().getCurrentChatId();
                                        int chatType = ChatManager.getInstance().getCurrentChatType();
                                        ChatManager.getInstance().locateMessage(PreviewImageDetails.this,
                                                chatId == 0 ? PreviewImageDetails.this.chatId : chatId,
                                                chatType == 0 ? PreviewImageDetails.this.chatType : chatType,
                                                messageChat.getsMsgId2(),
                                                messageChat.getMsgKey());
                                    }
                                }
                            }
                            else if (position == items.size() - 3) {//添加到表情
                                // The sticker is added from the Constant.LOCAL_IMAGE_DIR file built from the
                                // media path, whichever path the photo was shown with.
                                final ChatMessage messageChat = photoList[currentPosition].messageChat;
                                // This return leaves only the click handler; the dialog has
                                // already dispatched the click.
                                if (messageChat == null) {
                                    LogUtil.e(TAG, "CFACE::add custom from LOCAL fail beacuse MessageChat is null.");
                                    return;
                                }

                                final List<ChatMessage> messages = new ArrayList<ChatMessage>();
                                messages.add(messageChat);
                                // The single message is converted through ChatManager, so the
                                // ChatInformation carries the same fields a chat list would
                                // produce; only the first entry is used.
                                final List<ChatInformation> chatInformationList = ChatManager.getInstance().toChatInformationList(messages, false, false);
                                final ChatInformation chatInformation = chatInformationList.get(0);
                                if (chatInformation == null) {
                                    LogUtil.e(TAG, "CFACE::add custom from LOCAL fail beacuse chatInformation is null.");
                                    return;
                                }

                                final String filePath = Constant.LOCAL_IMAGE_DIR + messageChat.getMediaPath();
                                // The three empty strings are passed as groupId, templateId and
                                // expressionId.
                                addCustomFace(filePath, "", "", "", chatInformation);
                            } else {//轻应用菜单项
                                // position - 3 maps the clicked index onto eappEntityList; for
                                // example, the first eapp item at index 3 uses entry 0.
                                final ChatMessage messageChat = photoList[currentPosition].messageChat;
                                if (messageChat != null) {
                                    ChatInformation chatInformation = new ChatInformation();
                                    chatInformation.setMsgBody(messageChat.getMsgBody());
                                    chatInformation.setDisplayMsgType(messageChat.getMsgCode());
                                    chatInformation.setThumbnailUrl(messageChat.getMediaPath());
                                    chatInformation.setLocalPath(messageChat.getSourceId());
                                    chatInformation.setReceiveTime(messageChat.getMessageSeq());
                                    chatInformation.setChatSubType(messageChat.getHeight());
                                    chatInformation.setChatScene(messageChat.getWidth());
                                    chatInformation.setOppositeUid(messageChat.getOppositeUid());

                                    //left msg
                                    if (messageChat.isInbound()) {
                                        chatInformation.setMsgInOut(true);
                                    } else {
                                        //right msg
                                        chatInformation.setMsgInOut(false);
                                    }

                                    List<ChatInformation> forwrdMsgList = new ArrayList<ChatInformation>();
                                    forwrdMsgList.add(chatInformation);

                                    EappConfig.getInstance().forwardMessages(PreviewImageDetails.this, forwrdMsgList, eappEntityList.get(position - 3));
                                }
                            }
                        }
                        break;
                    }
                }
            });
        } else {
            ToastUtil.showToast(R.string.image_preview_error);
        }
    }

    /**
     * Returns the best local file for the current image, or null when the photo has no message. It
     * tries the original file named by the source id, then the large local file, the small one and
     * the thumbnail, all built from the media path. For example, if source id "a1" has no original
     * file on disk but the large file exists, LOCAL_IMAGE_DIR plus the media path is returned. The
     * thumbnail path is returned even when that file is also missing.
     */
    @Nullable
    String getCurrentPath() {
        String path;
        ChatMessage messageChat = photoList[currentPosition].messageChat;
        if (messageChat == null) {
            path = null;
        } else {
            if (messageChat.getSourceId() != null && messageChat.getSourceId().length() > 0) {
                path = Constant.ORIGINAL_IMAGE_DIR + messageChat.getSourceId();
                if (!new File(path).exists()) {
                    path = Constant.LOCAL_IMAGE_DIR + messageChat.getMediaPath();
                }
            } else {
                path = Constant.LOCAL_IMAGE_DIR + messageChat.getMediaPath();
            }
            if (!new File(path).exists()) {
                path = Constant.SMALL_IMAGE_DIR + messageChat.getMediaPath();
            }
            if (!new File(path).exists()) {
                path = Constant.THUMB_IMAGE_DIR + messageChat.getMediaPath();
            }
        }
        return path;
    }

    /**
     * Hands the image to CustomFaceManager and reports the outcome as a toast. Both callbacks post
     * through runOnUiThread, because showing a Toast needs the UI thread.
     */
    void addCustomFace(String path, String groupId, String templateId, String expressionId, ChatInformation chatInformation) {
        CustomFaceManager.getInstance().addCustomFace(path, chatInformation, groupId, templateId, expressionId, new CustomFaceManager.CfaceAddCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PreviewImageDetails.this, R.string.cface_add_loading_suc
                                , Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(final int errorCode) {
                LogUtil.e(TAG, "CFACE::add custom from LOCAL fail because errorCode: " + errorCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String alertMsg;

                        // Error code 200 maps to the duplicate message, 201 to the add-limit
                        // message and 707 to the network error; any other code gets the generic
                        // failure text.
                        if (errorCode == 200) {
                            alertMsg = getString(R.string.cface_add_duplicate);
                        } else if (errorCode == 201) {
                            alertMsg = getString(R.string.cface_max_add_limit);
                        } else if (errorCode == 707) {
                            alertMsg = getString(R.string.alert_network_error);
                        } else {
                            alertMsg = getString(R.string.cface_add_loading_fail);
                        }
                        Toast.makeText(PreviewImageDetails.this, alertMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only delegates; the override adds no key handling.
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Reads the source, chat type and chat id from the extras. Without extras, isFromChat stays
     * false and chatType stays 0. The picture-wall entry is shown only when the screen is opened
     * from chat history and is always hidden for chat type 7. Loading is queued before
     * super.initParam runs.
     */
    @Override
    protected void initParam(Context context) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isFromChat = START_ACTIVITY_FROM_CHAT_HISTORY.equalsIgnoreCase(bundle.getString("start_activity_from"));
            chatType = bundle.getInt(PreviewImageDetails.KEY_IMAGES_ISGROUP);
            chatId = bundle.getLong("chat_intent_chatId");
        }
        pictureWallEntry.setVisibility(isFromChat ? View.VISIBLE : View.GONE);

        //不展示位置相册
        if (chatType == 7) {
            pictureWallEntry.setVisibility(View.GONE);
        }

        // Passes this activity as the loader callback, so loadData and then loadFinish are called
        // back with GET_LIST_DATA.
        DataLoader.getInstance().load(this, GET_LIST_DATA, this);
        super.initParam(context);
    }

    /**
     * Chooses the message list and the start index from one of three sources, then builds
     * photoList. Without extras nothing is loaded, photoList stays null, and loadFinish closes the
     * screen.
     */
    @WorkerThread
    private void initDateList() {
        List<ChatMessage> messageChats = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            shouldGoImageEdit = bundle.getBoolean(PreviewImageDetails.EDIT_IMAGE_AFTER_DOWNLOAD, false);
            LogUtil.d(TAG, "PreviewDebug::initDateList isFromChat: " + isFromChat);
            //查询当前会话的所有图片消息
            if (isFromChat) {
                String currentHolderKey = bundle.getString(KEY_IMAGES_CURRENT_THUMBNAIL);
                // Chat type 2 reads group picture messages and type 6 reads pending topic
                // pictures; every other type reads the current user's picture messages for the
                // current chat.
                switch (chatType) {
                    case 2: {
                        messageChats = GroupMessageDBUtil.getInstance().findPicMessages(ChatManager.getInstance().getCurrentChatId(),
                                chatType);
                    }
                    break;
                    case 6: {
                        messageChats = TopicMessageDBUtil.getInstance().findPendingPictureMessages(ChatManager.getInstance().getCurrentChatId());
                    }
                    break;
                    default: {
                        messageChats = MessageDBUtil.forCurrentUser().listPicMessages(ChatManager.getInstance().getCurrentChatId(), chatType);
                    }
                    break;
                }
                //获取传递过来的点击的图片在该用户的图片消息列表中的位置
                for (int i = messageChats.size(); i > 0; i--) {
                    if (getTouchHolderKeyByMessageChat(messageChats.get(i - 1)).equalsIgnoreCase(currentHolderKey)) {
                        currentPosition = i - 1;
                        break;
                    }
                }
                LogUtil.d(TAG, "PreviewDebug::initDateList messageChats: " + messageChats.size() + " currentPosition: " + currentPosition);
            } else {
                if (START_ACTIVITY_FROM_PICTURE_WALL.equalsIgnoreCase(bundle.getString("start_activity_from"))) {
                    currentPosition = bundle.getInt("key_image_position", 0);
                    messageChats = new ArrayList<>();
                    // Null entries are skipped, so later entries move down one index relative to
                    // key_image_position.
                    if (pictureWallEntities != null) {
                        for (PictureWallEntity pictureWallEntity : pictureWallEntities) {
                            if (null != pictureWallEntity) {
                                messageChats.add(pictureWallEntity.toMessageChat());
                            } else {
                                LogUtil.d(TAG, "null PictureWallEntity");
                            }
                        }
                        //使用后将PictureWallEntity回收
                        pictureWallEntities = null;
                    }

                } else {
                    currentPosition = bundle.getInt("key_image_position", 0);
                    // Each ChatInformation is rebuilt into a ChatMessage through
                    // MessageDBUtil.fromSource, preserving the order it was sent in.
                    ArrayList<ChatInformation> chatInformations = (ArrayList<ChatInformation>) bundle.getSerializable(KEY_IMAGES_ARRAY);
                    messageChats = new ArrayList<>();
                    if (chatInformations != null) {
                        for (int i = 0, size = chatInformations.size(); i < size; i++) {
                            messageChats.add(MessageDBUtil.fromSource(chatInformations.get(i)));
                        }
                    }
                }
            }
            for (ChatMessage messageChat : messageChats) {
                // Media size is unpacked on every message before paths are built, whichever source
                // supplied it.
                messageChat.unpackMediaSize();
            }
            preparePathList(messageChats);
        }
    }

    /**
     * Loading callback; it builds the list by calling initDateList directly.
     */
    @Override
    public void loadData(int id) {
        switch (id) {
            case GET_LIST_DATA:
                initDateList();
                break;
        }
    }

    /**
     * Runs after loading: with at least one photo it binds the pager; otherwise the caller gets
     * RESULT_CANCELED and the screen closes.
     */
    @Override
    public void loadFinish(int id) {
        switch (id) {
            case GET_LIST_DATA:
                if (null != photoList && 0 != photoList.length) {
                    refreshPhotoAdapter();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }

    /**
     * A new adapter is built on every call and wired to the base views and to this activity's tap,
     * long-press and edit callbacks. The edit flag is passed at its current value, which
     * startImageEdit may already have cleared during loading.
     */
    private void refreshPhotoAdapter() {
        PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter(photoList);
        photoPagerAdapter.setProgressBar(progressBar);
        photoPagerAdapter.setTextView(textView);
        photoPagerAdapter.setBottomViews(bottomOption, bottomFreeDataTips, bottomOptionBtn);
        photoPagerAdapter.setPhotoTapListener(this);
        photoPagerAdapter.setLongClickListener(this);
        photoPagerAdapter.setViewTapListener(this);
        photoPagerAdapter.setImageEditOptions(shouldGoImageEdit, this);
        viewPager.setAdapter(photoPagerAdapter);
        // The start page is set before the listener is attached, so this first jump doesn't reach
        // onPageSelected; currentPosition already holds that index.
        viewPager.setCurrentItem(currentPosition);
        // Removing the listener before adding it keeps it registered only once if this method runs
        // again.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        LogUtil.d(TAG, "PreviewDebug::refreshPhotoAdapter: " + currentPosition + " photoList: " + (null != photoList ? photoList.length : 0));
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        // The bottom button opens the same menu as a long press on the image.
        bottomOptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        pictureWallEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picture wall for the current chat, marking the current image by its
                // message key; chat_type is added only when the intent has extras.
                if (photoList != null) {
                    Photo photo = photoList[currentPosition];
                    if (photo != null) {
                        Intent intent = new Intent(PreviewImageDetails.this, PictureWallActivity.class);
                        intent.putExtra("chat_id", ChatManager.getInstance().getCurrentChatId());
                        if (photo.messageChat != null) {
                            intent.putExtra("CURRENT_PICTURE_ITEM", photo.messageChat.getMsgKeyOne());
                        }
                        Bundle bundle = getIntent().getExtras();
                        if (bundle != null) {
                            intent.putExtra("chat_type", bundle.getInt(PreviewImageDetails.KEY_IMAGES_ISGROUP));
                        } else {
                            LogUtil.e(TAG, "getExtras return null");
                        }
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * 根据id获取该消息在本地的路径
     *
     * @param msgList 消息列表
     */
    private void preparePathList(final List<ChatMessage> msgList) {
        // Photo array is allocated only when null, sized to the message list. For each message the
        // displayed path falls back from original file to large, small and thumbnail file, and
        // then to the raw media path. Example: source id empty and only the small file on disk
        // gives SMALL_IMAGE_DIR plus the media path.
        if (msgList == null) {
            LogUtil.e(TAG, "PreviewDebug::preparePathList not found image message.");
            return;
        }
        if (photoList == null) {
            photoList = new Photo[msgList.size()];
        }
        LogUtil.d(TAG, "PreviewDebug::preparePathList photoList length: " + photoList.length);
        for (int i = 0; i < msgList.size(); i++) {
            ChatMessage chatMessage = msgList.get(i);
            String filePath;

            if (chatMessage.getSourceId() != null && chatMessage.getSourceId().length() > 0) {
                filePath = Constant.ORIGINAL_IMAGE_DIR + chatMessage.getSourceId();//原图
                if (!new File(filePath).exists()) {
                    filePath = Constant.LOCAL_IMAGE_DIR + chatMessage.getMediaPath();//大图
                }
            } else {
                filePath = Constant.LOCAL_IMAGE_DIR + chatMessage.getMediaPath();//大图
            }
            // Editing opens only for the current position, and only while the path is still the
            // Constant.ORIGINAL_IMAGE_DIR or Constant.LOCAL_IMAGE_DIR file; the smaller fallbacks below never trigger it.
            if (currentPosition == i && new File(filePath).exists()) {
                startImageEdit(filePath, false);
            }
            // The checks run in order and each one replaces the path only while no file exists, so
            // the first existing candidate is kept.
            if (!new File(filePath).exists()) {
                filePath = Constant.SMALL_IMAGE_DIR + chatMessage.getMediaPath();//小图
            }
            if (!new File(filePath).exists()) {
                filePath = Constant.THUMB_IMAGE_DIR + chatMessage.getMediaPath();//缩略图
            }
            if (!new File(filePath).exists()) {//本地都没有则用url加载
                filePath = chatMessage.getMediaPath();
            }
            // Reached only when the media path itself is null; the empty string keeps a null path
            // out of Photo.
            if (null == filePath) {
                LogUtil.w(TAG, "preparePathList path= null =>" + chatMessage);
                filePath = "";
            }
            LogUtil.d(TAG, "PreviewDebug::preparePathList init path: " + filePath);
            Photo photo = new Photo(filePath, 0, false, chatMessage);
            photoList[i] = photo;
        }
    }

    /**
     * 根据 MessageChat 获取 Intent 传递而过来的key值
     *
     * @param messageChat 消息
     * @return 该消息的 key 值
     */
    String getTouchHolderKeyByMessageChat(ChatMessage messageChat) {
        /**私聊 tag= uid; 群聊 tag= groupId**/
        long tag;
        // Group and topic messages, types 2 and 6, use the group id; all other types use the
        // opposite uid. The parts are joined with no separator. Example: group id 12, base id 3,
        // message id 4, sub id 0 and cut count 1 give "123401".
        switch (messageChat.getMsgType()) {
            case 2:
            case 6:
                tag = messageChat.getGroupId();
                break;
            default:
                tag = messageChat.getOppositeUid();
                break;
        }
        return "" + tag + messageChat.getBaseMessageId() + messageChat.getMessageId()
                + messageChat.getSubId() + messageChat.getCutCount();
    }

    /**
     * Opens the editor when forced or when the one-shot flag is still set, then clears the flag.
     * Because of this, automatic opening after download happens at most once per load.
     */
    void startImageEdit(String imagePath, boolean forceStart) {
        if (shouldGoImageEdit || forceStart) {
            ToastUtil.openImageEditor(PreviewImageDetails.this, imagePath, null);
            shouldGoImageEdit = false;
        }
    }

    @Override
    protected boolean showPageNum() {
        // Returns false on every call.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static list as well, so it isn't kept after this screen is destroyed.
        pictureWallEntities = null;
    }


    /**
     * Stores the caller's list itself, without a copy; it must be set before loading runs for a
     * picture-wall launch.
     */
    public static void setPictureWallEntity(List<PictureWallEntity> pictureWallEntities) {
        PreviewImageDetails.pictureWallEntities = pictureWallEntities;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // Keeps currentPosition in step with the pager, so the menu and buttons act on the page
        // shown.
        currentPosition = arg0;
    }

    @Override
    public boolean onLongClick(View v) {
        showMenu();
        // Returning false reports the long click as not consumed.
        return false;
    }

    @Override
    public void onImageEdit(String path) {
        // Adapter callback; it isn't forced, so the editor opens only while shouldGoImageEdit is
        // still set.
        startImageEdit(path, false);
    }
}
