/*
 * Shows the details of a lucky money packet: a header with the avatar, name, message, opened
 * amount and a description, and a list of detail items below it. The packet's
 * LuckyMoneyDetailsEvent is read from the fragment arguments when the view is built. The presenter
 * is initialised in onActivityCreated and then drives the screen through the DetailView callbacks
 * (setLoading, showHeaderInfo or showHeaderWithWallet, refreshList). List scrolling is forwarded
 * to the presenter. The close button and a right fling both go back through the activity.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.wallet.WalletManager;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

public class LuckyMoneyDetailFragment extends BaseFragment implements DetailPresenter.DetailView {

    private DetailAdapter adapter;
    private View headerView;
    private FrameLayout loadingContainer;

    private LuckyMoneyDetailsEvent detailsEvent;

    /**
     * Builds a new DetailPresenter on every call, since createPresenter holds no cached instance.
     */
    @Override
    public PresenterHost getPresenterHost() {
        return createPresenter();
    }

    @Override
    public PresenterViewHost getViewHost() {
        return getPresenterView();
    }


    public DetailPresenter createPresenter() {
        return new DetailPresenter();
    }

    public DetailPresenter.DetailView getPresenterView() {
        return this;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.fitStatusBar(getActivity(), R.id.navibar_layout, false);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // With no arguments, detailsEvent stays null and getDetailsEvent hands null to the
        // presenter.
        if (getArguments() != null) {
            // The key must match the one the caller used when filling the arguments, or this
            // yields null.
            detailsEvent = (LuckyMoneyDetailsEvent) getArguments().getParcelable("parcelable_key");
        }

        View rootView = inflater.inflate(R.layout.lucky_money_like_detail, container, false);

        ImageButton close = (ImageButton) rootView.findViewById(R.id.btn_close);

        ListView listView = (ListView) rootView.findViewById(R.id.list_details);
        loadingContainer = (FrameLayout) rootView.findViewById(R.id.container_loading);

        // The header is inflated with no parent because the ListView assigns its own layout params
        // to header views, which is why the lint warning is suppressed.
        headerView = inflater.inflate(R.layout.lucky_money_like_detail_header, null);
        // Passing false for isSelectable keeps the header from reacting as a list item. Older
        // platform versions require it to be added before setAdapter below.
        listView.addHeaderView(headerView, null, false);

        adapter = new DetailAdapter(getActivity(), listView);
        listView.setAdapter(adapter);

        ListScrollHelper listScrollHelper = new ListScrollHelper();
        // The cast throws ClassCastException unless the presenter also implements
        // ListScrollHelper.ScrollCallback.
        listScrollHelper.setScrollCallback((ListScrollHelper.ScrollCallback) getPresenter());
        listView.setOnScrollListener(listScrollHelper);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        return rootView;
    }

    /**
     * The presenter is initialised before the base class runs. By now onCreateView has set
     * detailsEvent, adapter, headerView and loadingContainer, so any view callback the presenter
     * makes can reach them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((DetailPresenter) getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetailsReady() {

    }

    @Override
    public void refreshList() {
        // Redraws the list from whatever items the adapter currently holds. No new data is loaded
        // here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the loading overlay takes no layout space while
            // hidden.
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public LuckyMoneyDetailsEvent getDetailsEvent() {
        return detailsEvent;
    }

    /**
     * Fills the header from the event and replaces the list contents. The row showing the opened
     * amount is visible only when isGetterContainerMe() is true; otherwise it is hidden, although
     * its text is still set.
     */
    @Override
    public void showHeaderInfo(LuckyMoneyDetailsEvent event, String desc, boolean isShowWalletPay) {

        LinearLayout openEnvelopeMoneyNumLayout = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        if (event.isGetterContainerMe()) {
            openEnvelopeMoneyNumLayout.setVisibility(View.VISIBLE);
        } else {
            openEnvelopeMoneyNumLayout.setVisibility(View.GONE);
        }

        TextView descText = (TextView) headerView.findViewById(R.id.txt_desc);
        // The description starts hidden in the header layout and is revealed here on every call.
        descText.setVisibility(View.VISIBLE);

        SimpleDraweeView contactHeader = (SimpleDraweeView) headerView.findViewById(R.id.header);
        TextView displayName = (TextView) headerView.findViewById(R.id.txt_displayname);
        TextView word = (TextView) headerView.findViewById(R.id.txt_word);
        TextView openedMoney = (TextView) headerView.findViewById(R.id.open_envelope_money_num);

        String headerUrl = event.getHeaderMd5();
        // The avatar is requested as a square of the px_120 dimension on both sides, so the image
        // pipeline decodes it near display size.
        int size = contactHeader.getResources().getDimensionPixelSize(R.dimen.px_120);
        ResizeOptions resizeOptions = new ResizeOptions(size, size);
        ImageLoader.getInstance().loadFriendAvatarWithSize(headerUrl, event.getUid(), resizeOptions, contactHeader);

        RoundingParams params = contactHeader.getHierarchy().getRoundingParams();
        // Rounding params are null when the drawee hierarchy has no rounding configured, and then
        // no border is drawn.
        if (params != null) {
            float border = contactHeader.getResources().getDimension(R.dimen.px_3);
            params.setBorder(Color.WHITE, border);
        }

        displayName.setText(event.getDisplayName());
        word.setText(event.getMessage());
        openedMoney.setText(event.getOpenedMoney());
        descText.setText(desc);

        // The adapter's items are replaced wholesale, not appended, so calling this twice does not
        // duplicate rows.
        adapter.setItems(DetailItemConverter.convert(event.getDetailItems()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Same header and list filling as showHeaderInfo, plus a wallet entry. The entry is shown and
     * given a click handler only when isGetterContainerMe() is true; otherwise both it and the
     * amount row are GONE.
     */
    @Override
    public void showHeaderWithWallet(LuckyMoneyDetailsEvent event, String desc) {
        LinearLayout openEnvelopeMoneyNumLayout = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        TextView walletPayBtn = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);

        if (event.isGetterContainerMe()) {
            openEnvelopeMoneyNumLayout.setVisibility(View.VISIBLE);
            walletPayBtn.setVisibility(View.VISIBLE);
            walletPayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap initialises the wallet before starting it, in that order.
                    WalletManager.getInstance().initWallet(getActivity());
                    WalletManager.getInstance().startWallet(getActivity());

                    // Runs after the wallet has been started, on every tap.
                    KickOutUtil.onWalletEntered();
                }
            });
        } else {
            openEnvelopeMoneyNumLayout.setVisibility(View.GONE);
            walletPayBtn.setVisibility(View.GONE);
        }

        TextView descText = (TextView) headerView.findViewById(R.id.txt_desc);
        descText.setVisibility(View.VISIBLE);

        SimpleDraweeView contactHeader = (SimpleDraweeView) headerView.findViewById(R.id.header);
        TextView displayName = (TextView) headerView.findViewById(R.id.txt_displayname);
        TextView word = (TextView) headerView.findViewById(R.id.txt_word);
        TextView openedMoney = (TextView) headerView.findViewById(R.id.open_envelope_money_num);

        String headerUrl = event.getHeaderMd5();
        int size = contactHeader.getResources().getDimensionPixelSize(R.dimen.px_120);
        ResizeOptions resizeOptions = new ResizeOptions(size, size);
        ImageLoader.getInstance().loadFriendAvatarWithSize(headerUrl, event.getUid(), resizeOptions, contactHeader);

        RoundingParams params = contactHeader.getHierarchy().getRoundingParams();
        if (params != null) {
            float border = contactHeader.getResources().getDimension(R.dimen.px_3);
            params.setBorder(Color.WHITE, border);
        }

        displayName.setText(event.getDisplayName());
        word.setText(event.getMessage());
        openedMoney.setText(event.getOpenedMoney());
        descText.setText(desc);

        adapter.setItems(DetailItemConverter.convert(event.getDetailItems()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Directions other than FLING_RIGHT fall through the switch and do nothing.
     */
    @Override
    protected void checkFling(int direction) {
        switch (direction) {
            // Only FLING_RIGHT is handled. It goes back with the default transition, unlike the
            // envelope screen, which overrides it.
            case FLING_RIGHT:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;
        }
    }
}
