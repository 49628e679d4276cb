/*
 * Row for a type 37 file-share message, laid out from chat_listitem_left_fshare on top of
 * ChatAppItemBase. createView inflates a fresh layout and caches its child views. bindData fills
 * the avatar and name through the base class, then the file name, size, icon background and
 * lowercase extension. It also sets a status line, progress ring and error icon chosen by the
 * FShareFile status and whether the file is an upload. For type 37 or 38 messages it copies target
 * type, target id, message key and uid onto the FShareFile, then hands the file to
 * FShareLogic.verifyFileProcessing.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleProgressBar;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 左文件item
 */
public class FShareListItem extends ChatAppItemBase {
    private View bubbleView;
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView fileTypeTextView;
    private TextView statusView;
    private CircleProgressBar progressView;
    private View errorView;

    public FShareListItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutResId = R.layout.chat_listitem_left_fshare;
        // Also used by the base isType check.
        type = 37;
    }

    @Override
    public void bindData() {
        // The bubble is tagged with the message key.
        bubbleView.setTag(chatInformation.getMsgKey());
        bindAvatar(chatInformation);
        bindDisplayName(chatInformation);

        FShareFile fShareFile = chatInformation.getFileShare();
        if (fShareFile != null) {
            fileNameView.setText(fShareFile.fileName);
            fileSizeView.setText(fShareFile.getFileSizeText());
            int bgIcon = FileUtil.getFileIconResId(fShareFile.fileType);
            bubbleView.setBackgroundResource(bgIcon);
            //显示文件类型 剔除image类型
            if (FileUtil.getExtension(fShareFile.fileName) != null &&
                bgIcon != R.drawable.chat_item_file_non_selector) {
                // Shown only when the file name yields an extension and the icon is not the
                // no-file drawable. An extension of "PDF" is shown as "pdf". getExtension is
                // called a second time here, and its result is null-checked again.
                fileTypeTextView.setVisibility(View.VISIBLE);
                String fileType = FileUtil.getExtension(fShareFile.fileName);
                if (fileType == null) {
                    fileType = "";
                }
                fileType = fileType.toLowerCase();
                fileTypeTextView.setText(fileType);
            } else {
                fileTypeTextView.setVisibility(View.GONE);
            }
            String status = "";
            int color = 0;
            // FINISHED, FAILED, NOT_EXISTED and unlisted statuses pick an upload or a download
            // wording from loadType, with any loadType other than UPLOAD taking the download
            // wording. FAILED alone is colored c_8.
            switch (fShareFile.status) {
                case FINISHED:
                    if (fShareFile.loadType == FileLoadType.UPLOAD) {
                        status = context.getString(R.string.fshare_status_upload_done);
                    } else {
                        status = context.getString(R.string.fshare_status_finished);
                    }
                    color = context.getResources().getColor(R.color.c_3);
                    break;
                case FAILED:
                    if (fShareFile.loadType == FileLoadType.UPLOAD) {
                        status = context.getString(R.string.fshare_status_upload_failed);
                    } else {
                        status = context.getString(R.string.fshare_status_download_failed);
                    }
                    color = context.getResources().getColor(R.color.c_8);
                    break;
                case NOT_EXISTED:
                    if (fShareFile.loadType == FileLoadType.UPLOAD) {
                        status = context.getString(R.string.fshare_status_upload_not_existed);
                    } else {
                        status = context.getString(R.string.fshare_status_not_existed);
                    }
                    color = context.getResources().getColor(R.color.c_3);
                    break;
                case PROCESSING:
                    // The processing text shows the file's current progress.
                    status = fShareFile.progress + "%";
                    color = context.getResources().getColor(R.color.c_1);
                    break;
                case PENDING:
                    status = context.getString(R.string.fshare_status_pending);
                    color = context.getResources().getColor(R.color.c_3);
                    break;
                case CANCELLED:
                    status = context.getString(R.string.fshare_status_cancelled);
                    color = context.getResources().getColor(R.color.c_3);
                    break;
                default:
                    if (fShareFile.loadType == FileLoadType.UPLOAD) {
                        status = context.getString(R.string.fshare_status_upload_unknown);
                    } else {
                        status = context.getString(R.string.fshare_status_download_unknown);
                    }
                    color = context.getResources().getColor(R.color.c_3);
                    break;
            }
            statusView.setText(status);
            statusView.setTextColor(color);

            // PROCESSING always writes the progress, PENDING only when it is above 0. Every other
            // status makes the ring INVISIBLE, which keeps its space in the layout, unlike GONE.
            switch (fShareFile.status) {
                case PROCESSING:
                    progressView.setCricleProgressColor(context.getResources().getColor(R.color.c_1));
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setProgress(fShareFile.progress);
                    break;
                case PENDING:
                    progressView.setCricleProgressColor(context.getResources().getColor(R.color.c_3));
                    progressView.setVisibility(View.VISIBLE);
                    if (fShareFile.progress > 0) {
                        progressView.setProgress(fShareFile.progress);
                    }
                    break;
                default:
                    progressView.setVisibility(View.INVISIBLE);
                    break;
            }
            // The error icon appears only for FAILED.
            switch (fShareFile.status) {
                case FAILED:
                    errorView.setVisibility(View.VISIBLE);
                    break;
                default:
                    errorView.setVisibility(View.GONE);
                    break;
            }
        } else {
            // With no file, the texts are cleared, the no-file background is used and the
            // extension, ring and error icon are hidden.
            fileNameView.setText(null);
            fileSizeView.setText(null);
            statusView.setText(null);
            bubbleView.setBackgroundResource(R.drawable.chat_item_file_non_selector); // 文件状态为不存在
            fileTypeTextView.setVisibility(View.GONE);
            progressView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.GONE);
        }

        // Message types 2 and 6 take the opposite owner as target id, and any other type takes the
        // opposite uid. When msgInOut is true, uid is the current account's imid; otherwise it is
        // the opposite uid.
        if (null != fShareFile && (chatInformation.isType37() || chatInformation.isType38())) {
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

        // Runs after the fields above are written onto the same object, and it is also reached
        // when fShareFile is null.
        FShareLogic.getInstance().verifyFileProcessing(fShareFile, chatInformation);
    }

    @Override
    public View createView(View convertView) {
        // convertView is ignored; each call inflates a new layout.
        View recycleView = LayoutInflater.from(context).inflate(layoutResId, null);
        /** 宝宝的头像加载 */
        avatarView = (SimpleDraweeView) recycleView.findViewById(R.id.chat_item_left_text_head);
        /** 宝宝的昵称 */
        displayName = (TextView) recycleView.findViewById(R.id.chat_item_left_text_nickname);
        /** 为一个FrameLayout 文件区域可点 */
        bubbleView = recycleView.findViewById(R.id.chat_item_filebubble);
        /** 文件名 */
        fileNameView = (TextView) recycleView.findViewById(R.id.chat_item_left_filename);
        /** 文件大小 */
        fileSizeView = (TextView) recycleView.findViewById(R.id.chat_item_left_filesize);
        /** 文件类型 */
        fileTypeTextView = (TextView) recycleView.findViewById(R.id.chat_item_left_filetype);
        /** 文件状态 */
        statusView = (TextView) recycleView.findViewById(R.id.chat_item_left_filestatus);
        /** 进度条 */
        progressView = (CircleProgressBar) recycleView.findViewById(R.id.chat_item_left_fileprogress);

        /** 获取失败提示Icon */
        errorView = recycleView.findViewById(R.id.chat_item_left_get_error);
        // The row's tag is this item, which the base wrapper copies onto the wrapper view.
        recycleView.setTag(this);
        return recycleView;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return bubbleView;
    }

    /**
     * Returns the file bubble, the same view getBubbleView gives.
     */
    @Override
    public View getContentView() {
        return bubbleView;
    }

    @Override
    public void initListener() {
        // Adds nothing to the inherited listener setup.
        super.initListener();
    }
}
