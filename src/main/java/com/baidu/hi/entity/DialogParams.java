/*
 * Collects every setting a dialog may use in one object: texts, icons, list and picker adapters,
 * checked items, edit and checkbox options, and the callbacks for each button, for cancel and for
 * dismiss. Only the type, style and context are given at construction; the rest are public fields
 * the caller fills in.
 */
package com.baidu.hi.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.baidu.hi.adapter.dialog.PickerAdapter;
import com.baidu.hi.logic.DialogManager.DialogCallback;
import com.baidu.hi.logic.dialog.DialogCancelCallback;
import com.baidu.hi.logic.DialogManager.DialogClickListener;
import com.baidu.hi.logic.dialog.DialogDismissCallback;
import com.baidu.hi.logic.dialog.DialogNegativeCallback;

/**
 * 封装对话框参数
 */
public class DialogParams {
    public BaseAdapter adapter;
    public Context context;
    public final int dialogType;
    public final int dialogStyle;
    public CharSequence title;
    public CharSequence message;
    public CharSequence subtitle;
    public String positiveText;
    public String negativeText;
    public String neutralText;
    public String[] itemTexts;
    public Drawable icon;
    public String imageUrl;
    public PickerAdapter pickerAdapter;
    public AdapterView.OnItemClickListener onItemClick;
    public int[] checkedItems;
    public boolean isCancelable;
    public int editType;
    public CharSequence hint;
    public boolean checked;
    public boolean showCheckbox;
    public CharSequence footer;

    public Bitmap bitmap;
    public int[] itemIcons;
    public int selectedIndex;
    public DialogCallback onPositiveClick;
    public DialogNegativeCallback onNegativeClick;
    public DialogClickListener onNeutralClick;
    public CompoundButton.OnCheckedChangeListener onCheckedChange;
    public DialogCancelCallback onCancel;
    public DialogDismissCallback onDismiss;
    public boolean autoDismiss = false;

    /**
     * dialogType and dialogStyle are final and fixed here. checkedItems starts as an empty array
     * rather than null, isCancelable as true and autoDismiss as false. A dialog built from
     * untouched params can therefore be cancelled and has no checked items.
     */
    public DialogParams(final int dialogType, final int dialogStyle, final Context context) {
        checkedItems = new int[0];
        this.dialogType = dialogType;
        this.dialogStyle = dialogStyle;
        this.context = context;
        bitmap = null;
        isCancelable = true;
    }
}
