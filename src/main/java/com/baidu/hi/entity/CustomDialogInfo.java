package com.baidu.hi.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.baidu.hi.adapter.DialogGridAdapter;
import com.baidu.hi.logic.DialogManager;

/**
 * What a CustomDialog shows: its style, texts, items and the listeners of its buttons.
 */
public class CustomDialogInfo {

    /** The buttons of an input dialog; return true to close it. */
    public interface InputListener {
        boolean onLeftClick(CharSequence input);

        boolean onRightClick(CharSequence input);
    }

    /** The buttons of a check list dialog, given the checked positions; return true to close it. */
    public interface CheckListListener {
        boolean onLeftClick(int[] positions);

        boolean onRightClick(int[] positions);
    }

    public interface MessageClickListener {
        void onMessageClick();
    }

    public Context context;
    public int dialogStyle;
    public int buttonStyle;
    public String title;
    public String message;
    public String listTitle;
    public String leftButtonText;
    public String rightButtonText;
    public String inputHint;
    public int editType = -1;
    public int inputMaxLength;
    public String animationName;
    public String middleImageInfo;
    public String middleText;
    public String[] items;
    public int[] itemIcons;
    public int[] checkedPositions;
    public Bitmap bitmap;
    public Drawable imageDrawable;
    public ListAdapter adapter;
    public boolean isCancelable = true;
    public boolean showNotRemind;
    public boolean hideLastItem;
    public boolean showFreeTips;
    public AdapterView.OnItemClickListener itemClickListener;
    public DialogGridAdapter.OnItemClickListener gridItemClickListener;
    public DialogManager.DialogCallback buttonListener;
    public DialogManager.DialogClickListener verifyCodeListener;
    public InputListener inputListener;
    public CheckListListener checkListListener;
    public MessageClickListener messageClickListener;
    public CompoundButton.OnCheckedChangeListener notRemindListener;
}
