/*
 * Shows the envelope screen for a lucky money packet: the sender's avatar, name and a description,
 * a details button, and a loading overlay. The fragment arguments carry either a
 * LuckyMoneyTryOpenEvent or a LuckyMoneyOpenEvent, and the presenter reads them back through
 * getTryOpenEvent and getOpenEvent. The presenter is initialised in onActivityCreated and drives
 * the view through showSender, setDetailButtonVisible, setLoading and startEnvelopeAnimation. A
 * tap on the details button asks the presenter for details by money id. The presenter's
 * showDetails answer then switches the host activity to the details screen. Tapping the envelope
 * or the close button finishes the activity.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyOpenEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StatusBarUtil;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

public class LuckyMoneyEnvelopeFragment extends BaseFragment implements EnvelopePresenter.EnvelopeView {

    /**
     * Guards startEnvelopeAnimation so the bounce plays at most once per fragment instance.
     */
    private boolean hasStart = false;

    private SimpleDraweeView senderHeader;
    private TextView senderName;
    private TextView descText;
    private TextView detailButton;
    private FrameLayout loadingContainer;
    private RelativeLayout envelopeContainer;

    /**
     * At most one of these two is non-null, because onCreateView assigns through an if/else-if on
     * the argument's type.
     */
    LuckyMoneyTryOpenEvent tryOpenEvent = null;
    LuckyMoneyOpenEvent openEvent = null;

    @Override
    public PresenterHost getPresenterHost() {
        return createPresenter();
    }

    @Override
    public PresenterViewHost getViewHost() {
        return getPresenterView();
    }

    public EnvelopePresenter createPresenter() {
        return new EnvelopePresenter();
    }

    public EnvelopePresenter.EnvelopeView getPresenterView() {
        return this;
    }


    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Plays a short scale bounce on the envelope, only once per fragment instance.
     */
    @Override
    public void startEnvelopeAnimation() {
        if (!hasStart) {
            AnimationSet animationSet = new AnimationSet(true);
            // First step: from 96% to 102% over 200 ms. The pivot is half the parent's width and
            // height.
            Animation animation = new ScaleAnimation(0.96f, 1.02f, 0.96f, 1.02f,
                    Animation.RELATIVE_TO_PARENT, 0.5F, Animation.RELATIVE_TO_PARENT, 0.5f);
            animation.setDuration(200);

            Animation animation2 = new ScaleAnimation(1.02f, 1.00f, 1.02f, 1.00f,
                    Animation.RELATIVE_TO_PARENT, 0.5F, Animation.RELATIVE_TO_PARENT, 0.5f);
            animation2.setDuration(200);
            // The 200 ms offset starts this step just as the first ends: 102% back to 100% from
            // 200 to 400 ms, for a 400 ms bounce in total.
            animation2.setStartOffset(200);

            animationSet.addAnimation(animation);
            animationSet.addAnimation(animation2);
            envelopeContainer.startAnimation(animationSet);

            hasStart = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasStart = false;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.fitStatusBar(getActivity(), R.id.container_loading, false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lucky_money_envelope, container, false);

        ImageButton closeBtn = (ImageButton) rootView.findViewById(R.id.close_btn);
        senderHeader = (SimpleDraweeView) rootView.findViewById(R.id.sender_header);
        senderName = (TextView) rootView.findViewById(R.id.sender_name);
        descText = (TextView) rootView.findViewById(R.id.desc);
        detailButton = (TextView) rootView.findViewById(R.id.lucky_money_detail);
        loadingContainer = (FrameLayout) rootView.findViewById(R.id.container_loading);
        envelopeContainer = (RelativeLayout) rootView.findViewById(R.id.container_envelope);
        // A tap on the envelope closes the whole activity, not just this fragment, the same as the
        // close button.
        envelopeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The try-open event is checked first. If both are null, for example when the
                // arguments were missing, the tap does nothing.
                if (tryOpenEvent != null) {
                    final String packetId = tryOpenEvent.getMoneyId();
                    ((EnvelopePresenter) getPresenter()).requestDetails(packetId);
                } else if (openEvent != null) {
                    final String packetId = openEvent.getMoneyId();
                    ((EnvelopePresenter) getPresenter()).requestDetails(packetId);
                }
            }
        });

        Bundle bundle = getArguments();
        Parcelable parcelable = null;
        if (bundle != null) {
            // The key must match the one the caller used when filling the arguments.
            parcelable = bundle.getParcelable("parcelable_key");
        }

        // instanceof is false for null and for any other Parcelable type, leaving both event
        // fields null.
        if (parcelable instanceof LuckyMoneyTryOpenEvent) {
            tryOpenEvent = (LuckyMoneyTryOpenEvent) parcelable;
        } else if (parcelable instanceof LuckyMoneyOpenEvent) {
            openEvent = (LuckyMoneyOpenEvent) parcelable;
        }
        return rootView;
    }

    @Override
    public void setDetailButtonVisible(boolean visible) {
        if (visible) {
            detailButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so hiding it does not shift the
            // views around it.
            detailButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showSender(long senderUid, String headerMd5, String displayName, String desc) {

        // The avatar is decoded as a square of the px_99 dimension.
        int size = senderHeader.getResources().getDimensionPixelSize(R.dimen.px_99);
        ResizeOptions resizeOptions = new ResizeOptions(size, size);
        ImageLoader.getInstance().loadFriendAvatarWithSize(headerMd5, senderUid, resizeOptions, senderHeader);

        RoundingParams params = senderHeader.getHierarchy().getRoundingParams();
        // Without rounding params on the hierarchy, the border step is skipped entirely.
        if (params != null) {
            float border = senderHeader.getResources().getDimension(R.dimen.px_3);
            // A fixed colour is used here, unlike the white border on the details screen, with a
            // width of the px_3 dimension.
            params.setBorder(Color.parseColor("#ecca8e"), border);
        }

        senderName.setText(displayName);

        descText.setText(desc);
    }

    @Override
    public LuckyMoneyTryOpenEvent getTryOpenEvent() {
        return tryOpenEvent;
    }

    @Override
    public LuckyMoneyOpenEvent getOpenEvent() {
        return openEvent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((EnvelopePresenter) getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showDetails(LuckyMoneyDetailsEvent event) {
        LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
        // Switches only when getTopFragment() reports 1, passing the event to changeFragment with
        // 3. Otherwise the details event is dropped. The cast succeeds only if the host is a
        // LuckyMoneyActivity.
        if (activity != null && activity.getTopFragment() == 1) {
            activity.changeFragment(3, event);
        }
    }

    @Override
    protected void checkFling(int direction) {
        // Only FLING_RIGHT is handled. It goes back with a slide toward the right, and other
        // directions are ignored.
        switch (direction) {
            case FLING_RIGHT:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                    // Called right after onBackPressed, so the closing transition uses these slide
                    // animations instead of the default.
                    activity.overridePendingTransition(R.anim.act_finish_in_from_left,
                            R.anim.act_finish_out_to_right);
                }
                break;
        }

    }

}
