/*
 * Cloud file item for images: it shows the generic image icon, then swaps in the decoded thumbnail
 * when the file info carries one.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.baidu.hi.R;
import com.baidu.hi.entity.CloudFileInfo;
import com.baidu.hi.utils.LogUtil;

public class CloudImageItem extends CloudFileView {
    public CloudImageItem(Context context, BaseChatListItem chatListItem) {
        super(context, chatListItem);
    }

    @Override
    public void bindFile(CloudFileInfo fileInfo) {
        LogUtil.d("CloudImageFile", "=============>CloudImageFile.initViews()");
        super.bindFile(fileInfo);
        // The icon is set first so that it stays when thumbData is missing or cannot be decoded.
        thumbView.setImageResource(R.drawable.cloud_icon_image);
        // Skips null, empty and the literal "base64_string" value; any other data is
        // Base64-decoded with default flags.
        if(fileInfo.thumbData !=null && fileInfo.thumbData.length()>0 && !fileInfo.thumbData.equals("base64_string")) {
            Bitmap bmp = decodeImage(Base64.decode(fileInfo.thumbData, 0));
            // decodeByteArray returns null for bytes that are not an image, which leaves the icon
            // in place.
            if (bmp != null) {
                thumbView.setImageBitmap(bmp);
            }
        }
    }

    /**
     * 图片字节解码为位图，数据为空时返回null
     */
    private Bitmap decodeImage(byte[] data) {
        Bitmap bm = null;
        if (data.length != 0)
            bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bm;
    }
}
