/*
 * Builds an Android Dialog from a CustomDialogInfo and wires its callbacks. The constructor runs
 * four steps in a fixed order. initView inflates one of three layouts and looks up views for the
 * dialogStyle. applyLayout fills or hides the title, message, list, image, verify-code, input and
 * grid sections, then lets setupButtons arrange the bottom buttons by buttonStyle.
 * bindClickListeners attaches handlers, and applyCancelable applies the cancel flag. A style value
 * that applyLayout, setupButtons or bindClickListeners does not handle sets dialog to null, after
 * which show, dismiss and isDialogShowing do nothing or report false.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.Group;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 通用的dialog
 * 可以指定dialog的布局
 *
 */
public class CustomDialog {

    /**
     * Null when info is null, when no context can be found, or when a style value is not handled;
     * each public method that touches it checks for null first.
     */
    public Dialog dialog;
    /**
     * Kept after construction: the handlers created in bindClickListeners read their listeners
     * from it at click time, so replacing a listener on info later changes what a click calls,
     * while title, message and other layout fields are applied only during construction.
     */
    com.baidu.hi.entity.CustomDialogInfo info;
    //头部布局，包含标题
    private View topLayout;
    //中间主体内容布局，包括正文：MsgText,中间横线以下的列表：Lv_List,展示图片的IV_Img，输入验证码布局
    private View middleLayout;
    //底部左右按钮布局
    private View bottomLayout;

    private TextView dialogTitle;

    /**
     * The middle image and text views are looked up only in the general layout, so for styles 15
     * and 16 they stay null.
     */
    private TextView middleText;
    private LinearLayout middleImgTextLayout;
    private SimpleDraweeView middleImage;
    private TextView dialogMsg;
    /**
     * Looked up only in the general layout; every list style except 16 shows rows through it.
     */
    private ListView listView;
    private ImageView dialogImage;

    /**
     * Both buttons are looked up in all three layouts, so setupButtons can use them for any
     * dialogStyle.
     */
    private Button dialogLeftBtn;
    private Button dialogRightBtn;

    /**
     * Looked up only in the general layout; applyLayout shows its parent and bindClickListeners
     * attaches info.notRemindListener when info.showNotRemind is set.
     */
    private CheckBox notRemindCheckBox;

    /**
     * Looked up only in the general layout; hideTopLine checks it for null because styles 15 and
     * 16 never set it.
     */
    private View topLineView;

    /**
     * These verify-code views are looked up only for styles 6, 7, 8 and 14 and stay null
     * otherwise, which is why showVerifyCode checks each before use.
     */
    private ImageView verifyCodeImage;
    public TextView inputErrorText;
    private TextView inputChangeMsgText;
    public EditText verifyCodeEdit;
    /**
     * Looked up in the general layout; style 14 configures its hint and limits, and the button
     * style 7 handlers read its text.
     */
    EditText inputEdit;

    /**
     * Both looked up only for style 16, where setupGridDialog shows them.
     */
    private View listContainer;
    /**
     * Looked up for styles 15 and 16 only; the general layout has neither.
     */
    private RecyclerView recyclerView;
    private TextView listTitle;
    private LottieAnimationView aniView;
    /**
     * Looked up only in the general layout; setupMiddleImageDialog and setupCenteredListDialog
     * show the divider when a message is present.
     */
    private View verifyCodeLayout;
    private View divideLine;

    /**
     * Used as a set of checked row positions stored as decimal strings, with empty values.
     * setupCheckListDialog seeds it, row taps toggle it, and the button style 6 handlers turn its
     * keys back into ints.
     */
    final Map<String, String> checkedItems = new HashMap<>();
    /**
     * Growable copy of the items shown by the ArrayAdapter in styles 4, 13 and 18; it stays null
     * for other styles or when those styles get no items, and appendItem needs it.
     */
    private List<String> list = null;
    /**
     * An ArrayAdapter over list, or a ContextMenuAdapter when style 4 asks for free tips;
     * appendItem casts it to ArrayAdapter.
     */
    private ListAdapter listAdapter = null;
    /**
     * Created only by setupGridDialog when items, icons and a grid listener are all present;
     * bindClickListeners attaches the grid click handler only if it exists.
     */
    private com.baidu.hi.adapter.DialogGridAdapter gridAdapter = null;

    /**
     * Setting dialog to null first means each early return leaves an object whose show, dismiss
     * and isDialogShowing are harmless no-ops.
     */
    public CustomDialog(com.baidu.hi.entity.CustomDialogInfo info) {
        this.dialog = null;
        if (info == null) {
            return;
        }

        this.info = info;
        if (info.context == null) {
            // With no context supplied, the top activity is used and written back into info, so
            // the caller's info object keeps that context afterwards.
            info.context = BaseActivity.getTopActivity();
            if (info.context == null) {
                return;
            }
        }

        // Order matters: applyLayout needs the views found by initView and creates gridAdapter,
        // which bindClickListeners checks; applyCancelable runs last so its flag overrides the
        // setCancelable(true) done in initView.
        dialog = new Dialog(info.context, R.style.hi_dialog_style);
        initView();
        applyLayout();
        bindClickListeners();
        applyCancelable();
    }

    /**
     * Replaces every child of the middle section with the given view and makes the section
     * visible. It does nothing for styles 15 and 16, whose layouts leave middleLayout null.
     */
    public void addMiddleView(View contentView) {
        if (middleLayout != null) {
            LinearLayout layout = (LinearLayout) middleLayout;
            layout.removeAllViews();
            layout.addView(contentView);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the line's space, so the title area does not shift.
     */
    public void hideTopLine() {
        if (topLineView != null) {
            topLineView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses the content layout by dialogStyle: 15 and 16 get their own layouts and every other
     * value uses the general one. Any view field not looked up for the chosen layout stays null,
     * so later setup must touch only views that exist for that style.
     */
    private void initView() {
        if (info == null) {
            return;
        }

        switch (info.dialogStyle) {
        case 15:
            dialog.setContentView(R.layout.custom_bottom_dialog);
            dialog.setCancelable(true);
            dialog.closeOptionsMenu();
            dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
            recyclerView = (RecyclerView) dialog.findViewById(R.id.dialog_recycler);
            aniView = (LottieAnimationView) dialog.findViewById(R.id.dialog_ani_view);
            dialogImage = (ImageView) dialog.findViewById(R.id.dialog_img);
            bottomLayout = dialog.findViewById(R.id.dialog_bottom);
            dialogLeftBtn = (Button) dialog.findViewById(R.id.dialog_left_bt);
            dialogRightBtn = (Button) dialog.findViewById(R.id.dialog_right_bt);
            break;
        case 16:
            dialog.setContentView(R.layout.custom_bottom_list_dialog);
            dialog.setCancelable(true);
            dialog.closeOptionsMenu();
            dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
            listContainer = dialog.findViewById(R.id.dialog_list_container);
            listTitle = (TextView) dialog.findViewById(R.id.dialog_list_title);
            recyclerView = (RecyclerView) dialog.findViewById(R.id.dialog_recycler);
            aniView = (LottieAnimationView) dialog.findViewById(R.id.dialog_ani_view);
            dialogImage = (ImageView) dialog.findViewById(R.id.dialog_img);
            bottomLayout = dialog.findViewById(R.id.dialog_bottom);
            dialogLeftBtn = (Button) dialog.findViewById(R.id.dialog_left_bt);
            dialogRightBtn = (Button) dialog.findViewById(R.id.dialog_right_bt);
            break;
        default:
            dialog.setContentView(R.layout.custom_dialog);
            dialog.setCancelable(true);
            dialog.closeOptionsMenu();
            dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogMsg = (TextView) dialog.findViewById(R.id.dialog_msg);

            middleImgTextLayout = (LinearLayout) dialog.findViewById(R.id.middle_img_text_layout);
            middleImage = (SimpleDraweeView) dialog.findViewById(R.id.middle_img);
            middleText = (TextView) dialog.findViewById(R.id.middle_text);

            listView = (ListView) dialog.findViewById(R.id.dialog_list);
            dialogImage = (ImageView) dialog.findViewById(R.id.dialog_img);
            dialogLeftBtn = (Button) dialog.findViewById(R.id.dialog_left_bt);
            dialogRightBtn = (Button) dialog.findViewById(R.id.dialog_right_bt);
            notRemindCheckBox = (CheckBox) dialog.findViewById(R.id.not_remind);
            inputEdit = (EditText) dialog.findViewById(R.id.dialog_edit);

            topLayout = dialog.findViewById(R.id.dialog_top);
            middleLayout = dialog.findViewById(R.id.dialog_middle);
            bottomLayout = dialog.findViewById(R.id.dialog_bottom);
            verifyCodeLayout = dialog.findViewById(R.id.dialog_verifycode);
            divideLine = dialog.findViewById(R.id.msg_divide_line);
            topLineView = dialog.findViewById(R.id.custom_template_top_line);
            break;
        }

        // A second pass adds the verify-code views for the styles that use them; style 14 shares
        // this lookup even though it shows the input field instead.
        switch (info.dialogStyle) {
        case 6:
        case 7:
        case 8:
        case 14:
            inputChangeMsgText = (TextView) dialog.findViewById(R.id.dialog_input_change_msg);
            verifyCodeImage = (ImageView) dialog.findViewById(R.id.dialog_verifycode_img);
            inputErrorText = (TextView) dialog.findViewById(R.id.dialog_input_error_msg);
            verifyCodeEdit = (EditText) dialog.findViewById(R.id.dialog_verifycode_edit);
            break;
        default:
            break;
        }
    }

    /**
     * Appends the last element of info.items when the array length differs from the list size,
     * then refreshes the adapter. It needs list and an ArrayAdapter, so only styles 4, 13 and 18
     * with items qualify. Example: four items with hideLastItem give a three-entry list; calling
     * this adds items[3], because 4 differs from 3. Only one element is added per call, whatever
     * the difference in sizes.
     */
    public void appendItem() {
        int newLen = info.items.length;
        if (newLen != list.size()) {
            list.add(info.items[newLen - 1]);
            ((ArrayAdapter) listAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Each case decides which sections of the chosen layout are visible and fills them from info;
     * larger cases are split into helper methods. setupButtons runs afterwards so the buttonStyle
     * can still change backgrounds and bottom visibility.
     */
    private void applyLayout() {
        switch (info.dialogStyle) {
        case 1:
            topLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
            // Text is replaced only when the value is not blank, so otherwise the layout's own
            // text stays.
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
            }
            if (StringUtils2.isNotBlank(info.message)) {
                dialogMsg.setText(info.message);
            }
            dialogMsg.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            break;
        case 2:
            topLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.GONE);
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
            }
            break;
        case 3:
            topLayout.setVisibility(View.GONE);
            middleLayout.setVisibility(View.VISIBLE);
            // With the title bar gone, the message is the first visible block and takes the
            // white_top_selector background.
            dialogMsg.setBackgroundResource(R.drawable.white_top_selector);
            if (StringUtils2.isNotBlank(info.message)) {
                dialogMsg.setText(info.message);
            }
            dialogMsg.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            break;
        case 4:
            setupListWithTitle();
            break;
        case 5:
            topLayout.setVisibility(View.GONE);
            middleLayout.setVisibility(View.VISIBLE);
            // Without a title the list is the first block, so it takes the top background.
            listView.setBackgroundResource(R.drawable.white_top_selector);
            listView.setVisibility(View.VISIBLE);
            dialogMsg.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            break;
        // Styles 6, 7 and 8 show the verify-code block: 6 has the title and the change-image text,
        // 7 drops the title bar and moves the top background onto the block, 8 keeps the title but
        // hides the change-image text.
        case 6:
            topLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
            }
            inputChangeMsgText.setVisibility(View.VISIBLE);
            if (info.bitmap != null) {
                verifyCodeImage.setImageBitmap(info.bitmap);
            }
            // The tap on the image is handled by the listener bindClickListeners attaches for
            // these styles.
            verifyCodeImage.setClickable(true);
            listView.setVisibility(View.GONE);
            dialogMsg.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.VISIBLE);
            dialogImage.setVisibility(View.GONE);
            break;
        case 7:
            topLayout.setVisibility(View.GONE);
            middleLayout.setVisibility(View.VISIBLE);
            verifyCodeLayout.setBackgroundResource(R.drawable.white_top_selector);
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
            }
            inputChangeMsgText.setVisibility(View.VISIBLE);
            if (info.bitmap != null) {
                verifyCodeImage.setImageBitmap(info.bitmap);
            }
            verifyCodeImage.setClickable(true);
            listView.setVisibility(View.GONE);
            dialogMsg.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.VISIBLE);
            dialogImage.setVisibility(View.GONE);
            break;
        case 8:
            topLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
            }
            inputChangeMsgText.setVisibility(View.GONE);
            if (info.bitmap != null) {
                verifyCodeImage.setImageBitmap(info.bitmap);
            }
            verifyCodeImage.setClickable(true);
            listView.setVisibility(View.GONE);
            dialogMsg.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.VISIBLE);
            dialogImage.setVisibility(View.GONE);
            break;
        case 9:
            topLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
            }
            // A recycled Bitmap throws when drawn, so one that was already recycled is skipped and
            // the view keeps its layout image.
            if (info.bitmap != null && !info.bitmap.isRecycled()) {
                dialogImage.setImageBitmap(info.bitmap);
            }
            dialogMsg.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.VISIBLE);
            break;
        case 10:
            topLayout.setVisibility(View.GONE);
            middleLayout.setVisibility(View.VISIBLE);
            dialogImage.setBackgroundResource(R.drawable.white_top_selector);
            if (info.bitmap != null && !info.bitmap.isRecycled()) {
                dialogImage.setImageBitmap(info.bitmap);
            }
            dialogMsg.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.VISIBLE);
            break;
        case 11:
            setupCheckListDialog();
            break;
        case 12:
            topLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
            }
            // The custom adapter and its listener are installed only as a pair; if either is
            // missing the list is shown empty.
            if (info.adapter != null && info.itemClickListener != null) {
                listView.setAdapter(info.adapter);
                listView.setOnItemClickListener(info.itemClickListener);
            }
            listView.setVisibility(View.VISIBLE);
            dialogMsg.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            break;
        case 13:
            setupCenteredListDialog();
            break;
        case 14:
            topLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
                // A non-blank title is centred; a blank one removes the whole title bar.
                dialogTitle.setGravity(Gravity.CENTER);
            } else {
                topLayout.setVisibility(View.GONE);
            }
            if (StringUtils2.isNotBlank(info.message)) {
                dialogMsg.setText(info.message);
                dialogMsg.setVisibility(View.VISIBLE);
            } else {
                dialogMsg.setVisibility(View.GONE);
            }
            listView.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            // The hint is wrapped in a span that sets its size to 16dp for its full length,
            // independent of the field's text size.
            SpannableString spannableString = new SpannableString(info.inputHint);
            spannableString.setSpan(new AbsoluteSizeSpan(16, true), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString ss = new SpannableString(spannableString);
            inputEdit.setHint(ss);
            // A negative editType keeps the input type from the layout; zero and above are applied
            // as given.
            if (info.editType >= 0) {
                inputEdit.setInputType(info.editType);
            }
            // The length filter replaces any filters the field already had; zero or less leaves
            // input unlimited.
            if (info.inputMaxLength > 0) {
                //最大可输入字符长度
                inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(info.inputMaxLength)});
            }
            break;
        case 15:
            // Style 15 shows each piece only when info supplies it, leaving the layout's default
            // visibility for the rest.
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setVisibility(View.VISIBLE);
                dialogTitle.setText(info.title);
            }
            if (StringUtils2.isNotEmpty(info.animationName)) {
                aniView.setVisibility(View.VISIBLE);
                aniView.setAnimation(info.animationName);
                aniView.loop(true);
                // Lottie resolves the animation's image assets from the img/ folder under assets.
                aniView.setImageAssetsFolder("img/");
                aniView.playAnimation();
            }
            if (info.imageDrawable != null) {
                dialogImage.setVisibility(View.VISIBLE);
                dialogImage.setImageDrawable(info.imageDrawable);
            }
            if (StringUtils2.isNotBlank(info.message)) {
                dialogMsg.setVisibility(View.VISIBLE);
                dialogMsg.setText(info.message);
            }
            break;
        case 16:
            setupGridDialog();
            break;
        case 17:
            topLayout.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
            if (StringUtils2.isNotBlank(info.title)) {
                dialogTitle.setText(info.title);
                // Only the left padding is converted from dp; the top, right and bottom values are
                // raw pixels.
                dialogTitle.setPadding(ToastUtil.dip2px(16.0F), 45, 48, 40);
                dialogTitle.setTextColor(Color.parseColor("#3c3d3e"));
            }
            if (StringUtils2.isNotBlank(info.message)) {
                dialogMsg.setText(info.message);
            }
            dialogMsg.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            break;
        case 18:
            setupMiddleImageDialog();
            break;
        default:
            // Unknown dialogStyle: the dialog is dropped, so show and dismiss become no-ops.
            this.dialog = null;
            break;
        }

        setupButtons();

        // The checkbox sits inside a container, so the parent is made visible rather than the box
        // itself.
        if (info.showNotRemind) {
            ((View) notRemindCheckBox.getParent()).setVisibility(View.VISIBLE);
            dialogMsg.setTextColor(HiApplication.context.getResources().getColor(R.color.c_1));
        }
    }

    /**
     * Sets up style 4: a list of info.items under an optional title, clicked through
     * info.itemClickListener. The title bar is hidden only when the title is empty.
     */
    private void setupListWithTitle() {
        if (TextUtils.isEmpty(info.title)) {
            topLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
        }
        middleLayout.setVisibility(View.VISIBLE);
        if (StringUtils2.isNotBlank(info.title)) {
            dialogTitle.setText(info.title);
        }
        // Without items or a listener the list is shown with no adapter, so the dialog has an
        // empty body.
        if (info.items == null || info.items.length == 0 || info.itemClickListener == null) {
            listView.setVisibility(View.VISIBLE);
            dialogMsg.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            return;
        }

        // Arrays.asList gives a fixed-size view, so the items are copied into an ArrayList that
        // appendItem can grow.
        list = new ArrayList<>();

        boolean hidden = info.hideLastItem;
        // Example: items {"A", "B", "C"} with hideLastItem give subList(0, 2), so only A and B are
        // shown.
        list.addAll(Arrays.asList(info.items).subList(0, hidden ? info.items.length - 1 : info.items.length));
        if (info.showFreeTips) {
            // The free-tips adapter is built straight from info.items.
            listAdapter = new ContextMenuAdapter(info.context, info.items);
        } else {
            listAdapter = new ArrayAdapter<>(info.context, R.layout.context_menu_list_item,
                    R.id.context_menu_list_item, list);
        }
        listView.setAdapter(listAdapter);
        // Button style 2 later replaces this listener with one that also dismisses the dialog.
        listView.setOnItemClickListener(info.itemClickListener);
        listView.setVisibility(View.VISIBLE);
        dialogMsg.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);
        dialogImage.setVisibility(View.GONE);
    }

    /**
     * Sets up style 16: optional title, animation, image and list title, then a two-column grid of
     * icon items clicked through info.gridItemClickListener.
     */
    private void setupGridDialog() {
        if (StringUtils2.isNotBlank(info.title)) {
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(info.title);
        }

        if (StringUtils2.isNotEmpty(info.animationName)) {
            aniView.setVisibility(View.VISIBLE);
            aniView.setAnimation(info.animationName);
            aniView.loop(true);
            aniView.setImageAssetsFolder("img/");
            aniView.playAnimation();
        }

        if (info.imageDrawable != null) {
            dialogImage.setVisibility(View.VISIBLE);
            dialogImage.setImageDrawable(info.imageDrawable);
        }

        if (StringUtils2.isNotBlank(info.listTitle)) {
            listTitle.setVisibility(View.VISIBLE);
            listTitle.setText(info.listTitle);
        }

        // If items, icons or the grid listener is missing, the grid area is shown without an
        // adapter and gridAdapter stays null.
        if (info.items == null || info.items.length == 0 || info.itemIcons == null || info.itemIcons.length == 0 || info.gridItemClickListener == null) {
            listContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            dialogMsg.setVisibility(View.GONE);
            return;
        }

        gridAdapter = new com.baidu.hi.adapter.DialogGridAdapter(info.context, info.itemIcons, info.items);
        // Two columns; the same span count goes to SpacingDecoration so its offset test matches
        // the grid.
        GridLayoutManager manager = new GridLayoutManager(info.context, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new SpacingDecoration(ToastUtil.dip2px(6.0F), 2));
        recyclerView.setAdapter(gridAdapter);

        listContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        dialogMsg.setVisibility(View.GONE);
    }

    /**
     * Sets up style 18: an avatar image with optional text above a centred item list, with no
     * title bar.
     */
    private void setupMiddleImageDialog() {
        topLayout.setVisibility(View.GONE);
        middleLayout.setVisibility(View.VISIBLE);
        middleImgTextLayout.setVisibility(View.VISIBLE);
        if (StringUtils2.isNotBlank(info.message)) {
            dialogMsg.setText(info.message);
            divideLine.setVisibility(View.VISIBLE);
        }

        // 格式: id:avatar:type
        if (StringUtils2.isNotEmpty(info.middleImageInfo)) {
            // Expects exactly three parts, "id:avatar:type"; any other count loads nothing.
            // Example: "123:a.png:2" gives gid 123 and type 2. An avatar value containing ':'
            // produces more than three parts and is skipped.
            String[] param = info.middleImageInfo.split(":");
            if(param.length == 3) {
                String avatar = StringUtils2.isNotEmpty(param[1]) ? Group.normalizeAvatarPath(param[1]) : null;
                // A non-numeric id or type throws NumberFormatException out of the constructor.
                long gid = Long.parseLong(param[0]);
                int type = Integer.parseInt(param[2]);
                // Type 2 loads a group avatar, which also receives info.middleText; every other
                // type loads a topic avatar.
                if (type == 2) {
                    ImageLoader.getInstance().loadGroupAvatar(avatar, info.middleText, gid, middleImage);
                } else {
                    ImageLoader.getInstance().loadTopicAvatar(avatar, gid, middleImage);
                }
            }
        }

        if (StringUtils2.isNotEmpty(info.middleText)) {
            middleText.setVisibility(View.VISIBLE);
            middleText.setText(info.middleText);
        }

        // Without items or a listener the list is shown empty; the title is hidden in both paths.
        if (info.items == null || info.items.length == 0 || info.itemClickListener == null) {
            listView.setVisibility(View.VISIBLE);
            dialogTitle.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            return;
        }

        list = new ArrayList<>();
        // Unlike styles 4 and 13, hideLastItem is not applied here, so every item is shown.
        list.addAll(Arrays.asList(info.items));
        listAdapter = new ArrayAdapter<>(info.context, R.layout.context_menu_list_item_center,R.id.context_menu_list_item, list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(info.itemClickListener);
        listView.setVisibility(View.VISIBLE);
        dialogTitle.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);
        dialogImage.setVisibility(View.GONE);
    }

    /**
     * Sets up style 13: an optional message with a divider above a centred item list, with no
     * title bar.
     */
    private void setupCenteredListDialog() {
        topLayout.setVisibility(View.GONE);
        middleLayout.setVisibility(View.VISIBLE);
        if (StringUtils2.isNotBlank(info.message)) {
            dialogMsg.setText(info.message);
            divideLine.setVisibility(View.VISIBLE);
        }

        if (info.items == null || info.items.length == 0 || info.itemClickListener == null) {
            listView.setVisibility(View.VISIBLE);
            dialogTitle.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            return;
        }

        list = new ArrayList<>();
        boolean hidden = info.hideLastItem;
        // hideLastItem drops the final item from the shown list, as in setupListWithTitle.
        list.addAll(Arrays.asList(info.items).subList(0, hidden ? info.items.length - 1 : info.items.length));
        listAdapter = new ArrayAdapter<>(info.context, R.layout.context_menu_list_item_center,R.id.context_menu_list_item, list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(info.itemClickListener);
        listView.setVisibility(View.VISIBLE);
        dialogTitle.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);
        dialogImage.setVisibility(View.GONE);
    }

    /**
     * Sets up style 11: a multi-select list whose checked rows are tracked in checkedItems and
     * handed to info.checkListListener by button style 6.
     */
    private void setupCheckListDialog() {
        topLayout.setVisibility(View.VISIBLE);
        middleLayout.setVisibility(View.VISIBLE);
        if (StringUtils2.isNotBlank(info.title)) {
            dialogTitle.setText(info.title);
        }
        // Only items are required here; no click listener is needed because the toggle handler is
        // built in.
        if (info.items == null || info.items.length == 0) {
            listView.setVisibility(View.VISIBLE);
            dialogMsg.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            dialogImage.setVisibility(View.GONE);
            return;
        }

        final List<String> labels = new ArrayList<>();
        Collections.addAll(labels, info.items);

        // The map is cleared before seeding, so positions from an earlier setup do not persist.
        // info.checkedPositions is iterated without a null check. Example: {0, 2} stores keys "0"
        // and "2".
        checkedItems.clear();
        for (int check : info.checkedPositions) {
            checkedItems.put(String.valueOf(check), "");
        }

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return labels.size();
            }

            @Override
            public Object getItem(int position) {
                return labels.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row is inflated on every call, and the icon is always set from
                // checkedItems, so a row shows the map's state however the list redraws.
                TextView textView = (TextView) View.inflate(info.context, R.layout.context_menu_checkbox_list_item, null);
                textView.setText((String) getItem(position));
                if (checkedItems.containsKey(String.valueOf(position))) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_icon_selected, 0, 0, 0);
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_icon, 0, 0, 0);
                }
                return textView;
            }
        };
        listView.setAdapter(adapter);
        // Button style 5 replaces this toggle handler, because bindClickListeners sets its own
        // item listener for that button style.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap flips both the clicked row's icon and its key, so the view matches the
                // map without refreshing the adapter. Example: tapping row 2 while "2" is present
                // removes it and shows the empty box.
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    if (checkedItems.containsKey(String.valueOf(position))) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_icon, 0, 0, 0);
                        checkedItems.remove(String.valueOf(position));
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_icon_selected, 0, 0, 0);
                        checkedItems.put(String.valueOf(position), "");
                    }
                }
            }
        });
        listView.setVisibility(View.VISIBLE);
        dialogMsg.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);
        dialogImage.setVisibility(View.GONE);
    }

    /**
     * Arranges the bottom area by buttonStyle. Each value pairs with a handler set in
     * bindClickListeners, except 3, which wires nothing, and 14, which bindClickListeners does not
     * handle.
     */
    private void setupButtons() {
        switch (info.buttonStyle) {
        // Styles 1 and 7 show both buttons; their text changes only when info gives non-blank
        // text.
        case 1:
        case 7:
            if (StringUtils2.isNotBlank(info.leftButtonText)) {
                dialogLeftBtn.setText(info.leftButtonText);
            }
            if (StringUtils2.isNotBlank(info.rightButtonText)) {
                dialogRightBtn.setText(info.rightButtonText);
            }
            bottomLayout.setVisibility(View.VISIBLE);
            dialogLeftBtn.setVisibility(View.VISIBLE);
            dialogRightBtn.setVisibility(View.VISIBLE);
            break;
        // A single left button that disappears when it has no text; the right button is always
        // hidden.
        case 2:
            if (StringUtils2.isNotBlank(info.leftButtonText)) {
                dialogLeftBtn.setVisibility(View.VISIBLE);
                dialogLeftBtn.setText(info.leftButtonText);
            }else{
                dialogLeftBtn.setVisibility(View.GONE);
            }
            // Style 15 keeps the left button's own background from its layout.
            if (info.dialogStyle != 15) {
                dialogLeftBtn.setBackgroundResource(R.drawable.white_bottom_selector);
            }
            bottomLayout.setVisibility(View.VISIBLE);
            dialogRightBtn.setVisibility(View.GONE);
            break;
        // No buttons, so the middle section takes the bottom background; middleLayout is null for
        // styles 15 and 16, hence the check.
        case 3:
            bottomLayout.setVisibility(View.GONE);
            if (middleLayout != null) {
                middleLayout.setBackgroundResource(R.drawable.white_bottom_selector);
            }
            break;
        // The message itself acts as the button: it becomes clickable, takes the bottom
        // background, and the button bar is hidden.
        case 4:
            dialogMsg.setClickable(true);
            bottomLayout.setVisibility(View.GONE);
            dialogMsg.setBackgroundResource(R.drawable.white_bottom_selector);
            break;
        // Styles 13 and 16 keep their own middle background; the others take the bottom one, as in
        // case 3.
        case 5:
            if (info.dialogStyle != 13
                    && info.dialogStyle != 16 && middleLayout != null) {
                middleLayout.setBackgroundResource(R.drawable.white_bottom_selector);
            }
            bottomLayout.setVisibility(View.GONE);
            break;
        // Same arrangement as case 1; its handlers report the checked positions instead.
        case 6:
            if (StringUtils2.isNotBlank(info.leftButtonText)) {
                dialogLeftBtn.setText(info.leftButtonText);
            }
            if (StringUtils2.isNotBlank(info.rightButtonText)) {
                dialogRightBtn.setText(info.rightButtonText);
            }
            bottomLayout.setVisibility(View.VISIBLE);
            dialogLeftBtn.setVisibility(View.VISIBLE);
            dialogRightBtn.setVisibility(View.VISIBLE);
            break;
        // Like case 2 but without changing the left button's background.
        case 8:
            if (StringUtils2.isNotBlank(info.leftButtonText)) {
                dialogLeftBtn.setVisibility(View.VISIBLE);
                dialogLeftBtn.setText(info.leftButtonText);
            }else{
                dialogLeftBtn.setVisibility(View.GONE);
            }
            bottomLayout.setVisibility(View.VISIBLE);
            dialogRightBtn.setVisibility(View.GONE);
            break;
        // Leaves the buttons as the layout defines them.
        case 14:
            break;
        // Unknown buttonStyle: the dialog is dropped.
        default:
            this.dialog = null;
            break;
        }
    }

    /**
     * Attaches click handlers in two passes, first by dialogStyle for the verify-code image, then
     * by buttonStyle for buttons, rows, message or grid items. Any handler that has a listener
     * dismisses only when the listener allows it or, with no listener, dismisses directly.
     */
    private void bindClickListeners() {
        switch (info.dialogStyle) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            break;
        // Styles 6, 7 and 8 each route image taps to info.verifyCodeListener, read when tapped, so
        // it can be set after construction.
        case 6:
            verifyCodeImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.verifyCodeListener != null) {
                        info.verifyCodeListener.onClick();
                    }
                }
            });
            break;
        case 7:
            verifyCodeImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.verifyCodeListener != null) {
                        info.verifyCodeListener.onClick();
                    }
                }
            });
            break;
        case 8:
            verifyCodeImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.verifyCodeListener != null) {
                        info.verifyCodeListener.onClick();
                    }
                }
            });
            break;
        // A dialogStyle outside 1 to 18 drops the dialog here as well.
        default:
            dialog = null;
            break;
        }

        switch (info.buttonStyle) {
        case 1:
            // leftLogic and rightLogic return whether to close: true dismisses, false keeps the
            // dialog open, and with no buttonListener both buttons just dismiss.
            dialogLeftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.buttonListener != null) {
                        if (info.buttonListener.leftLogic()) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            dialogRightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.buttonListener != null) {
                        if (info.buttonListener.rightLogic()) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            break;
        case 2:
            dialogLeftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.buttonListener != null) {
                        if (info.buttonListener.leftLogic()) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // For style 4 a row tap calls info.itemClickListener and then dismisses; with no
            // listener a tap does nothing.
            if (info.dialogStyle == 4) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (info.itemClickListener != null) {
                            info.itemClickListener.onItemClick(parent, view, position, id);
                            dialog.dismiss();
                        }
                    }
                });
            }
            break;
        case 3:
            break;
        case 4:
            // Without info.messageClickListener a tap on the message neither calls anything nor
            // dismisses.
            dialogMsg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.messageClickListener != null) {
                        info.messageClickListener.onMessageClick();
                        dialog.dismiss();
                    }
                }
            });
            break;
        case 5:
            // Replaces any item listener set during layout, so every row tap calls
            // info.itemClickListener and dismisses when that listener exists.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (info.itemClickListener != null) {
                        info.itemClickListener.onItemClick(parent, view, position, id);
                        dialog.dismiss();
                    }
                }
            });
            break;
        case 6:
            // Builds an int array from the checkedItems keys and passes it to the listener; a true
            // return dismisses. Example: rows 0 and 2 checked give an array of length 2 holding 0
            // and 2, in HashMap iteration order, not row order.
            dialogLeftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.checkListListener != null) {

                        int[] positions = new int[checkedItems.size()];
                        int i = 0;
                        Iterator<String> iterator =checkedItems.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();//key is the index of origin array
                            positions[i++] = Integer.parseInt(key);
                        }

                        if (info.checkListListener.onLeftClick(positions)) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            dialogRightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.checkListListener != null) {

                        int[] positions = new int[checkedItems.size()];
                        int i = 0;
                        Iterator<String> iterator =checkedItems.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();//key is the index of origin array
                            positions[i++] = Integer.parseInt(key);
                        }

                        if (info.checkListListener.onRightClick(positions)) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            break;
        case 7:
            // The keyboard is hidden before the listener runs; the field's current Editable is
            // passed and a true return dismisses.
            dialogLeftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyboardUtil.hideKeyboard(inputEdit);
                    if (info.inputListener != null) {
                        if (info.inputListener.onLeftClick(inputEdit.getText())) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            dialogRightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyboardUtil.hideKeyboard(inputEdit);
                    if (info.inputListener != null) {
                        if (info.inputListener.onRightClick(inputEdit.getText())) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            break;
        case 8:
            dialogLeftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.buttonListener != null) {
                        if (info.buttonListener.leftLogic()) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // gridAdapter exists only when setupGridDialog had complete data, so grid taps are
            // wired only then.
            if (gridAdapter != null) {
            gridAdapter.setOnItemClickListener(new com.baidu.hi.adapter.DialogGridAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (info.gridItemClickListener != null) {
                        info.gridItemClickListener.onItemClick(view, position);
                        dialog.dismiss();
                    }
                }
            });
            }
            break;
        default:
            dialog = null;
            break;
        }

        // Runs for every style, so showNotRemind relies on the checkbox found in the general
        // layout.
        if (info.showNotRemind) {
            notRemindCheckBox.setOnCheckedChangeListener(info.notRemindListener);
        }
    }

    /**
     * One flag controls both back-key cancel and cancel on touch outside; skipped when the dialog
     * was dropped.
     */
    private void applyCancelable() {
        if (info != null && dialog != null) {
            dialog.setCancelable(info.isCancelable);
            dialog.setCanceledOnTouchOutside(info.isCancelable);
        }
    }

    /**
     * Private; within this class only showVerifyCode opens the dialog.
     */
    private void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Safe to call when the dialog was never created or was dropped.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Reports false when there is no dialog.
     */
    public boolean isDialogShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * Clears a visible input error, shows the new verify-code image and opens the dialog; for
     * styles without verify-code views it only opens the dialog.
     */
    public void showVerifyCode(Bitmap buf) {
        if (inputErrorText != null && inputErrorText.isShown()) {
            inputErrorText.setVisibility(View.GONE);
        }
        if (verifyCodeImage != null) {
            verifyCodeImage.setImageBitmap(buf);
        }
        show();
    }

    /**
     * List adapter for style 4 when free tips are requested: each row shows an item and, for the
     * voice-call entries while HolyCardLogic reports an active card, an extra tip label.
     */
    private class ContextMenuAdapter extends BaseAdapter {
        final Context context;
        final String[] items;

        ContextMenuAdapter(Context context, String[] items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return (position >= 0 && position < items.length) ? items[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through convertView, with the two text views cached in a ViewHolder
            // stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.context_menu_list_item_text_icon, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.context_menu_list_item_text);
                holder.freeTipsView = (TextView) convertView.findViewById(R.id.data_free_tips_in_list_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position >= 0 && position < items.length && items[position] != null) {
                holder.titleView.setText(items[position]);
                // The tip shows only when the item equals one of the two voice-call strings and
                // the card is active; visibility is set on every bind so a reused row does not
                // keep an old tip.
                boolean isShowTips = (items[position]
                        .equals(context.getResources().getString(R.string.voice_call)) || items[position]
                        .equals(context.getString(R.string.voice_call_reply))) && HolyCardLogic.getInstance().isHolyCardActive();
                holder.freeTipsView.setVisibility(isShowTips ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the title and tip views of one row to avoid repeated lookups.
         */
        class ViewHolder {
            TextView titleView;
            TextView freeTipsView;
        }
    }

    /**
     * Grid decoration that adds right-hand spacing to items whose layout position is below
     * spanCount - 1.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;

        SpacingDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Example: spanCount 2 gives max 1, so only position 0 gets the right offset of
            // spacing pixels; positions 1 and above get none. An item not yet laid out reports -1,
            // which also passes the test.
            int max = spanCount - 1;
            int position = parent.getChildLayoutPosition(view);
            if (position < max) {
                outRect.right = spacing;
            }
        }
    }
}
