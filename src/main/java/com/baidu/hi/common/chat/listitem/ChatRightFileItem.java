/*
 * Binds an outgoing file-share bubble from the message's FShareFile and its send status: name,
 * size, extension label, status text with color, and a circular progress indicator. bindData then
 * stamps routing fields (target type and id, msg key, uid) onto the FShareFile before passing it
 * to FShareLogic.verifyFileProcessing. updateSendState runs after the file-status pass, so its
 * send-error handling can override the status and progress visibility set earlier. One view serves
 * as both content and bubble view, so it receives both the click binder and the long-click
 * actions.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleProgressBar;

public class ChatRightFileItem extends ChatRightItemBase {
    private View fileBubbleView;
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView fileTypeTextView;
    private TextView statusView;
    private CircleProgressBar progressView;

    /**
     * This private field hides the animationStates inherited from ChatRightItemBase.
     * updateSendState therefore works on a separate map from the one startSendingAnimation uses.
     */
    private final LongSparseArray<Boolean> animationStates = new LongSparseArray<>();

    public ChatRightFileItem(Context context, int layoutId, ChatListView chatListView) {
        super(context, layoutId, chatListView);
        // Replaces the layout given to the superclass, so createView inflates the file layout
        // whatever layoutId was passed.
        this.layoutResId = R.layout.chat_listitem_right_fshare;
        this.type = 38;
    }

    @Override
    public void bindData() {
        // The bubble is tagged with the msg key. statusView is made visible first because
        // updateSendState sets it INVISIBLE for statuses 0 and 6, and a rebound view would
        // otherwise keep that state.
        fileBubbleView.setTag(chatInformation.getMsgKey());
        statusView.setVisibility(View.VISIBLE);
        int sentStatus = chatInformation.getSentStatus();

        final FShareFile fShareFile = chatInformation.getFileShare();

        if (fShareFile != null) {
            fileNameView.setText(fShareFile.fileName);
            fileSizeView.setText(fShareFile.getFileSizeText());

            final int fileRes = FileUtil.getFileIconResId(fShareFile.fileType);
            fileBubbleView.setBackgroundResource(fileRes);

            String filetype = FileUtil.getExtension(fShareFile.fileName);
            // The extension label shows only when an extension exists and the icon is not the
            // generic non-file one. For example, an extension returned as PDF appears as pdf.
            if (filetype != null && fileRes != R.drawable.chat_item_file_non_selector) {
                fileTypeTextView.setVisibility(View.VISIBLE);
                fileTypeTextView.setText(filetype.toLowerCase());
            } else {
                fileTypeTextView.setVisibility(View.GONE);
            }

            // status starts as the text already on screen. A branch that leaves it unchanged, such
            // as a FINISHED upload whose sentStatus is not 1, keeps the previous text.
            String status = statusView.getText().toString();
            int statusColor;
            switch (fShareFile.status) {
                // PROCESSING always shows 0% in color c_1; fShareFile.progress is not read for the
                // text.
                case PROCESSING:
                    status = "0%";
                    statusColor = context.getResources().getColor(R.color.c_1);
                    break;
                case PENDING:
                    status = context.getString(R.string.fshare_status_pending);
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                case FINISHED:
                    if (fShareFile.loadType == FileLoadType.UPLOAD) {
                        if (sentStatus == 1) {
                            status = context.getString(R.string.fshare_status_upload_done);
                        }
                    } else {
                        //文件已下载
                        status = context.getString(R.string.fshare_status_finished);
                    }
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                case CANCELLED:
                    status = context.getString(R.string.fshare_status_cancelled);
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                // A missing file reads as upload_not_existed for uploads but as upload_done for
                // any other load type.
                case NOT_EXISTED:
                    if (fShareFile.loadType == FileLoadType.UPLOAD) {
                        status = context.getString(R.string.fshare_status_upload_not_existed);
                    } else {
                        status = context.getString(R.string.fshare_status_upload_done);
                    }
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
                // Failures are the only case colored c_8.
                case FAILED:
                    if (fShareFile.loadType == FileLoadType.UPLOAD) {
                        status = context.getString(R.string.fshare_status_upload_failed);
                    } else {
                        status = context.getString(R.string.fshare_status_download_failed);
                    }
                    statusColor = context.getResources().getColor(R.color.c_8);
                    break;
                default:
                    status = context.getString(R.string.fshare_status_upload_done);
                    statusColor = context.getResources().getColor(R.color.c_3);
                    break;
            }
            // An empty status is not written, so the view keeps its earlier text.
            if (!TextUtils.isEmpty(status)) {
                statusView.setText(status);
            }
            statusView.setTextColor(statusColor);
            // In the progress pass, PROCESSING resets the ring to 0 in c_1. PENDING shows it in
            // c_3 and only moves it when progress is above 0, so a progress of 0 keeps the last
            // value drawn. FINISHED hides it only once sentStatus is 1 and otherwise leaves
            // visibility as it was. Every other status hides it.
            switch (fShareFile.status) {
                case PROCESSING:
                    progressView.setProgress(0);
                    progressView.setCricleProgressColor(context.getResources().getColor(R.color.c_1));
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case PENDING:
                    progressView.setCricleProgressColor(context.getResources().getColor(R.color.c_3));
                    progressView.setVisibility(View.VISIBLE);
                    if (fShareFile.progress > 0) {
                        progressView.setProgress(fShareFile.progress);
                    }
                    break;
                case FINISHED:
                    if (sentStatus == 1) {
                        progressView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    progressView.setVisibility(View.GONE);
            }
        } else {
            // Without an FShareFile, the texts are cleared and the generic file background is
            // used.
            fileNameView.setText(null);
            fileSizeView.setText(null);
            statusView.setText(null);
            fileBubbleView.setBackgroundResource(R.drawable.chat_item_file_non_selector);
            progressView.setVisibility(View.GONE);
        }
        // updateSendState comes after the status pass, so statuses 0 and 6 hide statusView and
        // progressView even when the file status made them visible.
        refreshAvatar();
        updateSendState(chatInformation);
        // Routing fields are filled only for isType37 or isType38 messages. Message types 2 and 6
        // target the opposite owner, and others target the opposite uid. uid is the current imid
        // when msgInOut is set and the opposite uid otherwise.
        if (fShareFile != null && (chatInformation.isType37() || chatInformation.isType38())) {
            fShareFile.targetType = chatInformation.getMsgType();
            switch (chatInformation.getMsgType()) {
                case 2:
                case 6:
                    fShareFile.targetId = chatInformation.getOppositeOwner();
                    break;
                default:
                    fShareFile.targetId = chatInformation.getOppositeUid();
            }
            fShareFile.msgKey = chatInformation.getMsgKey();
            if (chatInformation.msgInOut) {
                fShareFile.uid = AccountManager.getInstance().getCurrentImid();
            } else {
                fShareFile.uid = chatInformation.getOppositeUid();
            }

        }
        // Called after the routing fields are set so they reach FShareLogic. It is also called
        // when fShareFile is null.
        FShareLogic.getInstance().verifyFileProcessing(fShareFile, chatInformation);
    }

    @Override
    public View createView(View v) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        // sendErrorView and sendingView are the fields inherited from ChatRightItemBase, whose
        // initListener binds the error click through getErrorView.
        sendErrorView = view.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        fileBubbleView = view.findViewById(R.id.chat_item_filebubble);
        fileNameView = (TextView) view.findViewById(R.id.chat_item_left_filename);
        fileSizeView = (TextView) view.findViewById(R.id.chat_item_left_filesize);
        fileTypeTextView = (TextView) view.findViewById(R.id.chat_item_left_filetype);
        statusView = (TextView) view.findViewById(R.id.chat_item_left_filestatus);
        progressView = (CircleProgressBar) view.findViewById(R.id.chat_item_left_fileprogress);
        view.setTag(this);
        return view;
    }

    /**
     * Content and bubble are the same view, so initListener attaches both the click binder and the
     * long-click actions to the bubble.
     */
    @Override
    public View getContentView() {
        return fileBubbleView;
    }

    @Override
    public View getBubbleView() {
        return fileBubbleView;
    }

    @Override
    public View getErrorView() {
        return sendErrorView;
    }

    /**
     * There is no placeholder, so no PlaceholderViewBinder is attached.
     */
    @Override
    public View getPlaceholderView() {
        return null;
    }

    /**
     * Statuses 0 and 6 show the error view and set the status text and progress INVISIBLE, which
     * keeps their layout space. Statuses 1, 2, 3, 5 and unknown values hide the error view and
     * stop the spinner. Status 4 hides both indicators without touching the animation state. Flags
     * change only for msg ids already in the map.
     */
    private void updateSendState(ChatInformation ci) {
        switch (ci.sentStatus) {
            case 0:
                sendErrorView.setVisibility(View.VISIBLE);
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                statusView.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                sendErrorView.setVisibility(View.GONE);
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
            case 5:
                sendErrorView.setVisibility(View.GONE);
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                break;
            case 4:
                sendErrorView.setVisibility(View.GONE);
                sendingView.setVisibility(View.GONE);
                break;
            case 6:
                sendErrorView.setVisibility(View.VISIBLE);
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                statusView.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                break;
            default:
                sendErrorView.setVisibility(View.GONE);
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
        }

        // In every branch, the sending indicator ends hidden and the error view clickable.
        sendingView.setVisibility(View.GONE);
        sendErrorView.setClickable(true);
    }

    /**
     * Delegates to ChatRightItemBase.initListener, which binds the content, bubble, placeholder
     * and error views.
     */
    @Override
    public void initListener() {
        super.initListener();
    }
}
