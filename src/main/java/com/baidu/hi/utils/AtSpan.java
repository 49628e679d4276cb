package com.baidu.hi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

/** An @ mention in the input box, drawn as one image so it is typed over and deleted as a whole. */
public class AtSpan extends ImageSpan {
    private final long imid;

    public AtSpan(Context context, Bitmap bitmap, String text, long imid) {
        super(context, bitmap);
        this.imid = imid;
    }

    public long getImid() {
        return imid;
    }
}
