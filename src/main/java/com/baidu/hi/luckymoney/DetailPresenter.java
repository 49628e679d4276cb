/*
 * Fills the envelope detail screen from the LuckyMoneyDetailsEvent that the view holds. The header
 * shows taken/total and uses the wallet variant when the user is among the takers. When the list
 * scrolls to its end, the next page is fetched, its items are appended to the event, the header is
 * redrawn and the list refreshed. page records the last page loaded, and loading keeps fetches
 * from overlapping.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;

import java.util.Locale;

/** Drives the details of an envelope: the header, the takers, and more takers at the list's end. */
public class DetailPresenter implements PresenterHost, ListScrollHelper.ScrollCallback {

    /** The detail screen. */
    public interface DetailView extends PresenterViewHost {
        void onDetailsReady();

        void refreshList();

        void setLoading(boolean isLoading);

        LuckyMoneyDetailsEvent getDetailsEvent();

        void showHeaderInfo(LuckyMoneyDetailsEvent event, String desc, boolean isShowWalletPay);

        void showHeaderWithWallet(LuckyMoneyDetailsEvent event, String desc);
    }

    private DetailView view;
    /**
     * Page 1 is taken to come with the event, so the first fetch asks for page 2.
     */
    private int page = 1;
    private boolean loading;

    @Override
    public void attachView(PresenterViewHost view) {
        // A view that is not a DetailView makes this cast throw ClassCastException.
        this.view = (DetailView) view;
    }

    public void init(Activity activity) {
        // The header is drawn before the view is told the details are ready.
        show();
        view.onDetailsReady();
    }

    private void show() {
        LuckyMoneyDetailsEvent event = view.getDetailsEvent();
        if (event == null) {
            return;
        }
        // When the user is among the takers, the wallet header is shown; otherwise the plain
        // header is shown with wallet pay off.
        if (event.isGetterContainerMe()) {
            view.showHeaderWithWallet(event, desc(event));
        } else {
            view.showHeaderInfo(event, desc(event), false);
        }
    }

    /** How many of the envelopes were taken, e.g. "3/5". */
    private static String desc(LuckyMoneyDetailsEvent event) {
        return String.format(Locale.US, "%d/%d", event.getTakenCount(), event.getCount());
    }

    @Override
    public void onScrollToEnd() {
        final LuckyMoneyDetailsEvent event = view.getDetailsEvent();
        // Does nothing when there is no event or a fetch is already running.
        if (event == null || loading) {
            return;
        }
        loading = true;
        view.setLoading(true);
        LuckyMoneyLogic.getInstance().details(event.getMoneyId(), page + 1, new LuckyMoneyLogic.Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                loading = false;
                view.setLoading(false);
                JSONArray more = data == null ? null : data.getJSONArray("items");
                // page only advances when the reply has items, so an empty or failed reply leaves
                // it unchanged and the next scroll to the end asks for the same page again.
                if (more != null && !more.isEmpty()) {
                    page++;
                    // The raw JSON takers are appended to the event's own list.
                    event.getDetailItems().addAll(more);
                    show();
                    view.refreshList();
                }
            }
        });
    }
}
