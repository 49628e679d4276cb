package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ImageGridAdapter;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.entity.EmotionPageEntity;
import com.baidu.hi.logic.CustomFaceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of an expression page: a grid (ImageGridAdapter) of the page's items from one index up to another:
 * its emoji (then the delete key where the page keeps one), the custom faces, or the stickers of a package.
 */
public class ExpressGridView extends GridView {

    public ExpressGridView(Context context) {
        super(context);
    }

    public ExpressGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the page's items from index from up to (not including) to; the range may pass the end. */
    public void setItemRange(int from, int to, EmotionPageEntity page) {
        List<ChatImageEntity> faces = page.isCustomFace ? CustomFaceManager.customFaces
                : page.isRemote ? CustomFaceManager.remotePackageFaces.get(page.id) : null;
        List<ChatImageEntity> items = new ArrayList<>();
        for (int i = from; faces != null && i < Math.min(to, faces.size()); i++) {
            faces.get(i).pageType = page.pageType;
            items.add(faces.get(i));
        }
        int count = faces != null ? 0 : page.codes != null ? page.codes.length : page.fileNames != null ? page.fileNames.length : 0;
        for (int i = from; i < Math.min(to, count); i++) {
            ChatImageEntity item = new ChatImageEntity();
            item.pageType = page.pageType;
            item.isEmoji = true;
            item.isDefaultEmoji = page.isDefaultEmoji;
            item.isAssetEmoji = page.isAssetEmoji;
            if (page.codes != null) {
                item.emojiText = page.codes[i];
            }
            if (page.images != null && i < page.images.length) {
                item.resId = page.images[i];
            }
            if (page.fileNames != null && i < page.fileNames.length) {
                item.localPath = page.assetDir + page.fileNames[i];
            }
            items.add(item);
        }
        if (page.hasDeleteSlot) {
            ChatImageEntity delete = new ChatImageEntity();
            delete.displayType = 1;
            delete.pageType = page.pageType;
            items.add(delete);
        }
        setAdapter(new ImageGridAdapter(getContext(), items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = super.getView(position, convertView, parent);
                ChatImageEntity item = (ChatImageEntity) getItem(position);
                TextView text = (TextView) cell.findViewById(R.id.chat_griditem_textview);
                if (text != null && (item == null || !item.isRemote)) {
                    // Emoji have no pictures (EmojiData): the system font draws them; the delete key is a sign.
                    text.setText(item == null ? "" : item.displayType == 1 ? "\u232B" : item.isEmoji ? item.emojiText : "");
                }
                return cell;
            }
        });
    }
}
