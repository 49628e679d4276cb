package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.baidu.hi.adapter.ImageGridAdapter;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.entity.EmotionPageEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of an expression page: a grid of the page's items from one index up to another.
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
        int count = page.codes != null ? page.codes.length : page.fileNames != null ? page.fileNames.length : 0;
        List<ChatImageEntity> items = new ArrayList<>();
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
        setAdapter(new ImageGridAdapter(getContext(), items));
    }
}
