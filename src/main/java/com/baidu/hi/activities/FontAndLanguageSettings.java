/*
 * Hosts the chat settings page: it shows the current app language and auto-translate language,
 * saves the auto-translate switch, and opens the font size and translate language screens. Both
 * language indexes are read from PreferenceUtil in initParam, and the translate one is read again
 * in onResume. Choosing an app language from the list dialog saves the index and applies the
 * language. It then finishes the open activities and this page, and restarts at MainActivity. The
 * dialog, its adapter and its click listener share mDialog, mLanguageShowArray and
 * mCurSelectedLanguageIndex.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.net.HybridPushManager;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ReportManager;
import com.baidu.hi.utils.report.UserOptionReport;
import com.baidu.hi.widget.ChatViewState;
import com.baidu.hi.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设置聊天中字体大小页面和多语言页面的页面跳转
 *
 */
public class FontAndLanguageSettings extends BaseActivity implements View.OnClickListener {
    /**
     * tag
     */
    static final String TAG = FontAndLanguageSettings.class.getSimpleName();

    /**
     * dialog
     */
    Dialog mDialog;

    /**
     * 语言textview
     */
    private TextView mCurSelectLanguageView;

    /**
     * 语言array
     */
    String[] mLanguageShowArray;

    /**
     * 已选择语言index
     */
    long mCurSelectedLanguageIndex;

    /**
     * 多语言红点通知图标
     */
    private ImageView multiLanguageNotificationImg;

    // 自动翻译总开关
    private Switch autoTranslateSwitch;

    /**
     * Shows the entry of translateLanguageData at translateLanguageIndex, or keeps its layout text
     * when the index is out of range.
     */
    private TextView translateLanguage;

    // 自动翻译语言列表
    private String[] translateLanguageData;

    // 自动翻译当前选择的语言
    private int translateLanguageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.font_and_language;
    }

    @Override
    protected void initView(Context context) {
        mCurSelectLanguageView = (TextView) findViewById(R.id.setting_menu_multilanguage_value);
        multiLanguageNotificationImg = (ImageView) findViewById(R.id.setting_multilanguage_notification);
        translateLanguage = (TextView) findViewById(R.id.setting_translate_language);
        autoTranslateSwitch = (Switch) findViewById(R.id.setting_translate_auto_switch);
        // The switch starts checked only when the stored flag is exactly 1; any other stored value
        // shows it off.
        autoTranslateSwitch.setChecked(PreferenceUtil.getAutoTranslateFlag() == 1);
    }

    @Override
    protected void initParam(Context context) {
        mLanguageShowArray = getResources().getStringArray(R.array.language_show);
        mCurSelectedLanguageIndex = PreferenceUtil.getMultiLanguageIndex();
        // The stored index is used without a range check, so it must be a valid position in
        // language_show.
        mCurSelectLanguageView.setText(mLanguageShowArray[(int) mCurSelectedLanguageIndex]);

        translateLanguageData = getResources().getStringArray(R.array.translate_language);
        translateLanguageIndex = PreferenceUtil.getTranslateLanguageIndex();
        // An index at or past the array length leaves the label unchanged instead of throwing.
        if (translateLanguageData != null && translateLanguageIndex < translateLanguageData.length) {
            translateLanguage.setText(translateLanguageData[translateLanguageIndex]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the index again on every resume picks up a value stored while this page was in
        // the background.
        translateLanguageIndex = PreferenceUtil.getTranslateLanguageIndex();
        if (translateLanguageData != null && translateLanguageIndex < translateLanguageData.length) {
            translateLanguage.setText(translateLanguageData[translateLanguageIndex]);
        }
    }

    @Override
    protected Handler initHandler() {
        // No handler is needed, since this page posts no messages.
        return null;
    }

    @Override
    protected void initListener(Context context) {

        autoTranslateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                // Stores 1 or 0, the same encoding that initView compares against 1.
                PreferenceUtil.setAutoTranslateFlag(isChecked ? 1 : 0);
                // The report code depends on the new state: 4 when switched on, 5 when switched
                // off.
                ReportManager.getInstance().report(new UserOptionReport(isChecked ? 4 : 5));

                // Switching off stops translation at once, while switching on only stores
                // auto-translate state 3.
                if (!isChecked) {
                    TranslateLogic.getInstance().stopAutoTranslate();
                } else {
                    PreferenceUtil.setAutoTranslateState(3);

                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes through the inherited dispatchTouchProcess, which is how fling
        // directions reach checkFling.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        // Only FLING_RIGHT closes the page; every other direction is ignored.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 设置聊天中字体大小按钮
     *
     * @param view
     */
    public void settingChatFontSize(View view) {
        // Takes a View so the method can serve as a click handler.
        startActivity(new Intent(this, FontSizeActivity.class));
    }

    /**
     * 设置聊天中翻译语言按钮
     *
     * @param view
     */
    public void settingTransferLanguage(View view) {
        // The translate language chosen on the opened screen is shown again when onResume reads
        // the index back.
        startActivity(new Intent(this, TranslateLanguageActivity.class));
    }

    /**
     * 设置聊天中多语言按钮
     *
     * @param view
     */
    public void settingMultiLanguage(View view) {
        // 多语言点击红点去掉
        if (multiLanguageNotificationImg != null) {
            multiLanguageNotificationImg.setVisibility(View.GONE);
            // Clearing the flag runs only when the dot view exists, so the stored flag and the
            // hidden dot change together.
            PreferenceUtil.putInt("flag_multilanguage", 0);
        }
        // Any earlier dialog is dismissed first, because its reference is about to be overwritten
        // and could not be closed later.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // The returned dialog is kept in mDialog so the item click listener can dismiss it after a
        // choice.
        mDialog = DialogManager.getInstance().showListDialog(this,
                getResources().getString(R.string.menu_multilanguage),
                new LanguageListAdapter(this),
                mMultiLanguageListDialogItemClickListener,
                null);
    }

    /**
     * @Class ViewHolder
     */
    class ViewHolder {
        /**
         * Caches the row's text and check icon so recycled rows skip findViewById.
         */
        TextView contentText;
        ImageView selectIcon;
    }

    /**
     * @Class LanguageListAdapter
     */
    private class LanguageListAdapter  extends BaseAdapter {
        /**
         * Copy of the language names, one row per entry of language_show.
         */
        private final List<String> list = new ArrayList<>();
        private final LayoutInflater inflater;

        LanguageListAdapter(final Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            initData();
        }

        private void initData() {
            // Falls back to loading the array if it has not been set yet, so the adapter works
            // even before initParam.
            if (mLanguageShowArray == null) {
                mLanguageShowArray = getResources().getStringArray(R.array.language_show);
            }
            Collections.addAll(list, mLanguageShowArray);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(final int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View view, final ViewGroup viewgroup) {
            ViewHolder viewHolder;
            // A new row is inflated only when the list passes no recycled view, and a recycled row
            // reuses the holder kept in its tag.
            if (view == null) {
                view = inflater.inflate(R.layout.single_choice_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.contentText = (TextView) view.findViewById(R.id.content_txt);
                viewHolder.selectIcon = (ImageView) view.findViewById(R.id.select_img);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.contentText.setText(list.get(position));
            // Only the row whose position equals the saved index shows the check mark; with index
            // 2, only the third row does.
            if (mCurSelectedLanguageIndex == position) {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * 多语言对话框item点击事件
     */
    private final AdapterView.OnItemClickListener mMultiLanguageListDialogItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterview, final View view, final int i, final long l) {
            LogUtil.d(TAG, "multi language onItemClick: " + i);
            PreferenceUtil.setMultiLanguageIndex(i);
            // The old index is compared before it is overwritten, so the push manager's re-login
            // runs only when the language actually changes.
            if (mCurSelectedLanguageIndex != i) {
                LogUtil.i("HybridPushManager", "onLoginSuccess since of language changed");
                HybridPushManager.getInstance().onLoginSuccess(FontAndLanguageSettings.this);
            }
            // Picking the current language still runs every step below, so the app restarts at
            // MainActivity either way.
            mCurSelectedLanguageIndex = i;
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // The chosen language is applied before the activities are finished, so the screens
            // rebuilt afterwards use it.
            HiApplication.applyLanguage();
            // 多语言切换时finish相关Activity
            for (Activity activity : activities) {
                activity.finish();
            }
            TranslateLogic.getInstance().onLanguageChanged();
            // finish current activity
            finish();
            Intent intent = new Intent();
            intent.setClass(FontAndLanguageSettings.this, MainActivity.class);
            // Resets the static chat position to 0 before the new MainActivity starts.
            ChatViewState.adapterPosition = 0;
            startActivity(intent);
        }
    };
}
