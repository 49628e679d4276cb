/*
 * Presenter of an envelope screen. After attachView hands it the view, init reads the try-open or
 * open event the view holds, shows the sender, and decides whether the details button appears.
 * requestDetails asks the service for the details and either hands them to the view as a details
 * event or shows the service's error as a toast. attachView must run before init and
 * requestDetails, since both use the view field; init also stores the activity the failure toast
 * needs.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyOpenEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;

/** Drives the envelope: shows whose it is and, on request, fetches its details. */
public class EnvelopePresenter implements PresenterHost {

    /** The envelope screen. */
    public interface EnvelopeView extends PresenterViewHost {
        void setDetailButtonVisible(boolean visible);

        void showSender(long senderUid, String headerMd5, String displayName, String desc);

        LuckyMoneyTryOpenEvent getTryOpenEvent();

        LuckyMoneyOpenEvent getOpenEvent();

        void setLoading(boolean isLoading);

        void showDetails(LuckyMoneyDetailsEvent event);

        void startEnvelopeAnimation();
    }

    private EnvelopeView view;
    private Activity activity;

    @Override
    public void attachView(PresenterViewHost view) {
        // The cast means only an EnvelopeView can be attached; any other view host throws
        // ClassCastException here.
        this.view = (EnvelopeView) view;
    }

    public void init(Activity activity) {
        this.activity = activity;
        LuckyMoneyTryOpenEvent tryOpen = view.getTryOpenEvent();
        LuckyMoneyOpenEvent open = view.getOpenEvent();
        // When both events are present, the try-open event is used; with neither, no sender is
        // shown and the button is left as it was.
        if (tryOpen != null) {
            view.showSender(tryOpen.getSenderUid(), tryOpen.getSenderHead(),
                    LuckyMoneyLogic.getInstance().getDisplayName(tryOpen.getSenderName(), tryOpen.getSenderUid()),
                    tryOpen.getMessage());
            // A try-open status of 0 hides the details button and any other status shows it; after
            // an open, details are always offered.
            view.setDetailButtonVisible(tryOpen.getStatus() != 0);
        } else if (open != null) {
            view.showSender(open.getSenderUid(), open.getSenderHead(),
                    LuckyMoneyLogic.getInstance().getDisplayName(open.getSenderName(), open.getSenderUid()),
                    open.getMessage());
            view.setDetailButtonVisible(true);
        }
    }

    public void requestDetails(String moneyId) {
        view.setLoading(true);
        // Only page 1 is requested.
        LuckyMoneyLogic.getInstance().details(moneyId, 1, new LuckyMoneyLogic.Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                // Loading ends on both success and failure; LuckyMoneyLogic delivers this result
                // on the main thread, so the view can be touched directly.
                view.setLoading(false);
                if (data != null) {
                    view.showDetails(new LuckyMoneyDetailsEvent(data));
                } else if (activity != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
