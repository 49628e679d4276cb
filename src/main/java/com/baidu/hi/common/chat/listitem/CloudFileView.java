/*
 * Builds a horizontal row, with an icon and a name label, for a file in a cloud-file message.
 * bindFile fills the label, and bindListeners sets what a tap on the row does. A tap asks
 * CloudFileLogic for the file's record and resolves a local path from it. If the file exists it is
 * opened through a content URI from the app's FileProvider; otherwise a download starts.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.entity.CloudFileInfo;
import com.baidu.hi.logic.CloudFileLogic;
import com.baidu.hi.utils.ActivityUtils;
import com.baidu.hi.utils.FileUtil;

import java.io.File;
import java.util.Locale;

/**
 * 网盘文件消息里的文件: 图标、文件名和大小; 点开已下载到本地的文件, 未下载的先下载.
 */
public class CloudFileView {
    final Context context;
    final BaseChatListItem chatListItem;
    final View itemView;
    final ImageView thumbView;
    private final TextView nameView;

    public CloudFileView(Context context, BaseChatListItem chatListItem) {
        this.context = context;
        this.chatListItem = chatListItem;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        thumbView = new ImageView(context);
        nameView = new TextView(context);
        layout.addView(thumbView);
        layout.addView(nameView);
        itemView = layout;
    }

    public void bindFile(CloudFileInfo fileInfo) {
        // The icon is cleared so a reused row does not keep the previous file's image.
        thumbView.setImageDrawable(null);
        // The size text is appended after two spaces only when present; for example, report.pdf
        // with 2.1MB shows as "report.pdf  2.1MB".
        nameView.setText(fileInfo.fileName + (fileInfo.fileSizeText == null ? "" : "  " + fileInfo.fileSizeText));
    }

    public void bindListeners(final CloudFileInfo fileInfo) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is looked up at tap time, so a download that finished after binding is
                // found.
                String path = ActivityUtils.getLocalPath(CloudFileLogic.getInstance().findCloudFile(fileInfo));
                if (path != null && new File(path).exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority is the package name plus .fileprovider, and getUriForFile
                    // needs a provider declared with that authority. The MIME type comes from the
                    // file's lower-cased extension.
                    intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)),
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getExtension(path).toLowerCase(Locale.US)));
                    // The read-grant flag lets the viewer app read the content URI, and NEW_TASK
                    // allows starting the viewer from a context that is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } else {
                    // Without an existing local copy, the tap only starts a download.
                    CloudFileLogic.getInstance().download(fileInfo);
                }
            }
        });
    }
}
