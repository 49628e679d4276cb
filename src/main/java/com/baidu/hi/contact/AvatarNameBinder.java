package com.baidu.hi.contact;

import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.luckymoney.channel.callback.ContactBinder;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shows a contact that first had to be fetched: its avatar and name go into the given views once
 * it arrives; until then (and when it has no name) the default name stands.
 */
public class AvatarNameBinder implements ContactBinder {

    private final SimpleDraweeView imageView;
    private final TextView textView;
    private final String defaultName;
    private final long imId;

    public AvatarNameBinder(SimpleDraweeView imageView, TextView textView, String defaultName, long imId) {
        this.imageView = imageView;
        this.textView = textView;
        this.defaultName = defaultName;
        this.imId = imId;
        textView.setText(defaultName);
    }

    @Override
    public void bindContact(final Contact2 contact) {
        if (contact == null || contact.imId != imId) {
            return;
        }
        textView.post(new Runnable() {
            @Override
            public void run() {
                String name = contact.getDisplayName();
                textView.setText(name == null || name.isEmpty() ? defaultName : name);
                ImageLoader.getInstance().loadContactAvatar(imageView, contact.headMd5 == null ? "" : contact.headMd5,
                        R.drawable.ic_default_headicon2);
            }
        });
    }
}
