/*
 * Drives the bottom input bar of a web page. It finds or inflates the input view and a cover view
 * in the activity, wires the send, emotion and touch listeners to the shared callback, and reports
 * the bar's height in dp on every global layout. The current input key is shared state:
 * openInputBar and configureInputBar set it, and closing through hide, a cover touch or a send
 * clears it to empty. bindContext relies on the activity field already being set, because it looks
 * up the views through it on first use. When the bar is fixed, a listener on the root panel
 * resizes the web layout as the panel shows and hides.
 */
package com.baidu.hi.webapp.core.webview.input;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.kpswitch.widget.KPSwitchPanelLinearLayout;
import com.baidu.hi.listener.ChatEventListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页底部输入栏
 */
public class WebInputBarImpl implements WebInputBar {

    Activity activity;

    Context context;

    HiWebInputView inputView;

    View coverView;

    RelativeLayout webLayout;

    /**
     * Pixel value of the 50 dp offset that is subtracted when the height is reported; it is
     * recomputed on each initInputView.
     */
    int bottomOffset;

    InputCallBack callback;

    /**
     * Key of the page input the bar is serving; it is an empty string once the bar has been
     * closed.
     */
    String inputKey;

    /**
     * Stub the bar was inflated from; it stays null when the views are found directly in the
     * activity.
     */
    private ViewStub inputStub;

    /**
     * Stops a second panel height listener from being added; that listener clears the flag when it
     * removes itself.
     */
    private boolean panelSyncRegistered;


    /**
     * Reports zero when the bar is hidden, and otherwise the input height minus the offset and the
     * status bar height, converted to dp. Example: a 900 px input, a 150 px offset and a 75 px
     * status bar at density 3 give 675 / 3 + 0.5, which is 225 dp.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = 0;
                    if (inputView != null && inputView.getVisibility() == View.VISIBLE) {
                        height = inputView.getInputHeight() - bottomOffset - StatusBarUtil.getStatusBarHeight(activity);
                    }
                    int dp = (int) (1.0f * height / context.getResources().getDisplayMetrics().density + 0.5f);
                    if (callback != null) {
                        callback.onGlobalChange(inputKey, dp);
                    }
                }
            };

    /**
     * Only refreshes the expression panel, and does nothing before the view exists.
     */
    @Override
    public void reset() {
        if (inputView != null) {
            inputView.refreshExpressionPanel();
        }
    }

    /**
     * Opens in mode 2 without custom operation panels and shows the cover, so that a touch outside
     * the bar can close it.
     */
    @Override
    public void openInputBar(Activity activity, String inputKey) {
        this.activity = activity;
        this.inputKey = inputKey;
        initInputView(false);
        inputView.openInMode(2);
        coverView.setVisibility(View.VISIBLE);
    }

    @Override
    public void configureInputBar(
            Activity activity, String inputKey, ArrayList<String> list, boolean fixed,
            int limit, String placeHolder, int inputType, String draft, List<String> accepts,
            int cameraMode, boolean supportGif, int maxChooseLimit, String voiceInputParams) {
        this.activity = activity;
        this.inputKey = inputKey;
        // Operation panels are built only when the list holds something other than just "emotion".
        // For example, ["emotion"] uses keyboard panels and ["emotion", "image"] uses operation
        // panels. The panel kind is fixed by the first call that creates the view.
        if (list != null && (list.size() != 1 || !list.contains("emotion"))) {
            initInputView(true);
        } else {
            initInputView(false);
        }
        inputView.setInputId(this.inputKey);
        inputView.setFixed(fixed);
        inputView.setAccepts(accepts);
        inputView.setMultiple(cameraMode);
        inputView.setMaxSize(maxChooseLimit);
        // Passes 1 when a list is given without "emotion", and 0 when there is no list or the list
        // contains "emotion".
        inputView.showInputWithDraft(
                list != null && !list.contains("emotion") ? 1 : 0,
                inputKey);
        inputView.applyInputState(inputType, draft, supportGif);
        // Removes "emotion" from the caller's own list, so that only custom buttons remain for the
        // checks below.
        if (list != null) {
            list.remove("emotion");
        }
        // With no custom buttons left, the plain send button is shown; otherwise the buttons
        // replace it and the operation layout is built.
        if (list == null || list.size() <= 0) {
            inputView.setSendButtonVisible(true);
            inputView.setCustomBar(null);
        } else {
            inputView.setSendButtonVisible(false);
            inputView.setCustomBar(list);
            inputView.initOperationLayout(activity);
            inputView.setVoiceInputParams(voiceInputParams);
        }
        // A limit of zero or less, or an empty placeholder, leaves whatever the view already had.
        if (limit > 0) {
            inputView.setInputLimit(limit);
        }
        if (!TextUtils.isEmpty(placeHolder)) {
            inputView.setPlaceHolder(placeHolder);
        }
        coverView.setVisibility(View.VISIBLE);
        // A configure call with fixed set adds the panel height listener if none is registered.
        if (fixed) {
            syncWebHeightWithPanel();
        }
    }

    /**
     * Sets the key only long enough to save the draft under it, then clears it; the call is
     * ignored before the view exists.
     */
    @Override
    public void hideInputBar(String inputKey) {
        if (inputView != null) {
            this.inputKey = inputKey;
            inputView.closeAndSaveDraft(this.inputKey);
            coverView.setVisibility(View.GONE);
            this.inputKey = "";
        }
    }

    /**
     * Removing the listener before adding it keeps a single registration across repeated binds;
     * below API 16 the removal method has a different name.
     */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void bindContext(Context context) {
        this.context = context;
        initInputView(false);
        if (Build.VERSION.SDK_INT < 16) {
            inputView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        } else {
            inputView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        inputView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Returns false when there is no view or it is not visible; otherwise it saves the draft and
     * clears the key. Unlike hideInputBar, it leaves the cover view as it is.
     */
    @Override
    public boolean closeIfShowing() {
        if (inputView == null || inputView.getVisibility() != View.VISIBLE) {
            return false;
        }
        inputView.closeAndSaveDraft(inputKey);
        inputKey = "";
        return true;
    }

    @Override
    public void setCallback(InputCallBack callback) {
        this.callback = callback;
    }

    @Override
    public void hideInputStub() {
        if (inputStub != null) {
            inputStub.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideCoverView() {
        if (coverView != null) {
            coverView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the views once, preferring to inflate the input_layout stub and otherwise looking
     * them up in the activity. The callback and all listeners are reattached on every call, so a
     * callback set later takes effect on the next open.
     */
    private void initInputView(boolean isCustomOption) {
        bottomOffset = ToastUtil.dip2px(50f);
        if (inputView == null) {
            inputStub = activity.findViewById(R.id.input_layout);
            if (inputStub != null) {
                View viewGroup = inputStub.inflate();
                inputView = viewGroup.findViewById(R.id.emoji_input_view);
                coverView = viewGroup.findViewById(R.id.cover_view);
            } else {
                inputView = activity.findViewById(R.id.emoji_input_view);
                coverView = activity.findViewById(R.id.cover_view);
            }
            if (isCustomOption) {
                inputView.initOperationPanels(activity);
            } else {
                inputView.initKeyboardPanels(activity);
            }
        }
        // After inflation, a stub's visibility applies to the inflated bar, so this undoes
        // hideInputStub.
        if (inputStub != null) {
            inputStub.setVisibility(View.VISIBLE);
        }
        inputView.setCallBack(callback);
        inputView.setupExpressionListener();
        // A touch on the cover closes a visible non-fixed bar and saves its draft; for a fixed bar
        // it only hides the soft keyboard.
        coverView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!inputView.isFixed()) {
                    if (inputView.getVisibility() == View.VISIBLE) {
                        inputView.closeAndSaveDraft(inputKey);
                        coverView.setVisibility(View.GONE);
                        inputKey = "";
                    }
                } else {
                    inputView.hideInputMethod();
                }
                // Returning false leaves the touch unconsumed, so it still reaches other handlers.
                return false;
            }
        });

        inputView.setOnSendClickListtener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content is read for the callback before the text is cleared below. After a
                // send, a non-fixed bar closes and drops its draft, while a fixed bar stays open
                // with its draft dropped and its text cleared.
                if (callback != null) {
                    callback.sendInputContent(inputKey, inputView.getInputContent());
                }
                if (!inputView.isFixed()) {
                    inputView.close();
                    inputView.removeDraft(inputKey);
                    inputKey = "";
                } else {
                    inputView.removeDraft(inputKey);
                    inputView.clearInputText();
                }

            }
        });
        inputView.setExpressListener(new ChatEventListener() {
            @Override
            public void onExpressClickListener(ChatImageEntity cCEmotionEntity) {
                // Emotions are forwarded only while the view is in expression mode and a callback
                // is set.
                if (inputView.isExpressionMode() && callback != null) {
                    callback.sendInputEmotion(inputKey, cCEmotionEntity.emotionId);
                }
            }

            @Override
            public void onExpressLongClickListener(View view, View anchorView, ChatImageEntity cCEmotionEntity) {

            }

            @Override
            public void onExpressUpListener() {

            }
        });
    }

    @Override
    public int getInputHeight() {
        // Raw pixel height, unlike the dp value reported by the layout listener.
        return inputView == null ? 0 : inputView.getHeight();
    }

    @Override
    public HiWebInputView getInputView() {
        return inputView;
    }

    @Override
    public boolean isInputFixed() {
        return inputView != null && inputView.isFixed();
    }

    @Override
    public void setWebLayout(RelativeLayout webLayout) {
        this.webLayout = webLayout;
    }

    /**
     * Adds one layout listener to the root panel that changes the web layout height by the panel
     * height whenever the panel's effective height changes. Nothing is added when there is no root
     * panel or a listener is already registered.
     */
    private void syncWebHeightWithPanel() {
        final KPSwitchPanelLinearLayout rootPanel = inputView.getRootPanel();
        if (rootPanel != null && !panelSyncRegistered) {
            panelSyncRegistered = true;
            rootPanel.getViewTreeObserver()
                     .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                         int prevHeight;
                         int curHeight;

                         @SuppressLint("ObsoleteSdkInt")
                         @Override
                         public void onGlobalLayout() {
                             // Once the bar is no longer fixed, the listener unregisters itself
                             // and clears the flag, but it still handles this last layout pass.
                             if (!inputView.isFixed()) {
                                 panelSyncRegistered = false;
                                 if (Build.VERSION.SDK_INT < 16) {
                                     rootPanel.getViewTreeObserver()
                                              .removeGlobalOnLayoutListener(this);
                                 } else {
                                     rootPanel.getViewTreeObserver()
                                              .removeOnGlobalLayoutListener(this);
                                 }
                             }
                             curHeight = rootPanel.getHeight();
                             // A gone panel counts as height 0, whatever getHeight reports.
                             if (rootPanel.getVisibility() == View.GONE) {
                                 curHeight = 0;
                             }
                             LogUtil.d("HiWebInputViewStubImp",
                                     "rootpanel changed: " + prevHeight + " : " + curHeight);
                             if (prevHeight != curHeight) {
                                 int webHeight = webLayout.getHeight();
                                 int panelHeight = rootPanel.getHeight();
                                 LogUtil.d("HiWebInputViewStubImp",
                                         "web height: " + webHeight + " root panel: " + panelHeight);
                                 int finalHeight = webHeight - panelHeight;
                                 // Example: a 1600 px web layout with a 600 px panel shown becomes
                                 // 1000. When the panel goes and still reports 600, the layout
                                 // becomes 1000 + 600, which is 1600.
                                 if (curHeight == 0) {
                                     finalHeight = webHeight + panelHeight;
                                 }
                                 LogUtil.d("HiWebInputViewStubImp", "final height: " + finalHeight);
                                 RelativeLayout.LayoutParams params =
                                         (RelativeLayout.LayoutParams) webLayout.getLayoutParams();
                                 params.height = finalHeight;
                                 webLayout.setLayoutParams(params);
                                 // prevHeight starts at 0, so the first non-zero panel height
                                 // triggers a resize.
                                 prevHeight = curHeight;
                             }
                         }
                     });
        }
    }

}
