/*
 * Builds one attachment row by inflating an item layout into this LinearLayout and keeping its
 * name, size, icon and type views. Callers fill the row through the setters and store the
 * attachment with setAttachment. A click anywhere on the row hands that stored attachment to the
 * selector given at construction. The child views are looked up once, before the click listener is
 * wired. Each setter null-checks its view, so it does nothing if the layout lacks that view.
 */
package com.baidu.hi.email.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.email.R;
import com.baidu.hi.email.store.HiEmailAttachment;

/**
 * 邮件附件视图
 */
@SuppressLint("ViewConstructor")
public class AttachmentView extends LinearLayout {
    /**
     * 附件数据
     */
    HiEmailAttachment attachment;

    /**
     * 附件选择器
     */
    final AttachmentSelector selector;

    /**
     * Controls
     */
    private TextView nameText;
    private TextView sizeText;
    private ImageView attachmentImage;
    private TextView typeText;

    /**
     * 附件选择接口
     */
    public interface AttachmentSelector {
        /**
         * 附件被选中处理
         *
         * @param attachment 选中的附件数据
         */
        void attachmentSelector(final HiEmailAttachment attachment);
    }

    /**
     * 附件视图构建函数
     *
     * @param context  上下文
     * @param selector 附件选择器
     */
    public AttachmentView(final Context context, final AttachmentSelector selector) {
        super(context);
        this.selector = selector;
        // Inflation and lookup happen here, so the four child fields are set before any caller can
        // reach a setter.
        initView(context);
        initListener();
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selector != null) {
                    // Passes whatever setAttachment last stored, which is null if it was never
                    // called. A null selector makes the click a no-op.
                    selector.attachmentSelector(attachment);
                }
            }
        });
    }

    /**
     * 初始化视图
     *
     * @param context 上下文
     */
    private void initView(final Context context) {
        final LayoutInflater mInflater = LayoutInflater.from(context);
        // Passing this view with attach set to true makes the inflated children part of this
        // LinearLayout, so the findViewById calls below search them.
        mInflater.inflate(R.layout.hi_attachment_item, this, true);

        nameText = (TextView) findViewById(R.id.attachment_name);
        sizeText = (TextView) findViewById(R.id.attachment_size);
        attachmentImage = (ImageView) findViewById(R.id.attachment_img);
        typeText = (TextView) findViewById(R.id.attachment_img_type);
    }

    /**
     * 设置附件图标视图
     *
     * @param resId 图标资源ID
     */
    public void setAttachmentImg(final int resId) {
        if (attachmentImage != null) {
            attachmentImage.setImageResource(resId);
        }
    }

    /**
     * 设置附件类型
     *
     * @param resId 图标ID
     * @param ext   扩展名
     */
    public void setAttachmentType(final int resId, final String ext) {
        if (typeText != null) {
            String str;
            // For the five file icons listed, the type label is blank. Every other icon gets the
            // file extension as its label.
            switch (resId) {
                case R.drawable.icon_file_txt:
                case R.drawable.icon_file_non:
                case R.drawable.icon_file_ppt:
                case R.drawable.icon_file_excel:
                case R.drawable.icon_file_word:
                    str = "";
                    break;
                default:
                    // A null extension becomes empty. The text is lowercased and cut to its first
                    // four characters, so "JPEG2000" shows as "jpeg" and "PNG" as "png".
                    str = ext == null ? "" : ext;
                    str = str.length() > 4 ? str.toLowerCase().substring(0, 4) : str.toLowerCase();
                    break;
            }
            typeText.setText(str);
        }
    }

    /**
     * 设置附件名称
     *
     * @param name 附件名称
     */
    public void setAttachmentName(final String name) {
        if (nameText != null) {
            nameText.setText(name);
        }
    }

    /**
     * 设置附件大小
     *
     * @param size 附件大小
     */
    public void setAttachmentSize(final String size) {
        if (sizeText != null) {
            sizeText.setText(size);
        }
    }

    /**
     * 设置附件数据
     *
     * @param attachment 附件数据
     */
    public void setAttachment(final HiEmailAttachment attachment) {
        // Only stores the reference that the click handler passes on. It does not update the name,
        // size, icon or type label, which callers set separately.
        this.attachment = attachment;
    }
}
