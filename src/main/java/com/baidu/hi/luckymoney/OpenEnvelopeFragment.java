/*
 * Shows an openable envelope, built in code from the try-open event in its arguments. The open
 * button chains two service calls: open for the current user, then page 1 of the details. When
 * both succeed, the host LuckyMoneyActivity switches to the linked detail fragment carrying those
 * details. The button stays disabled while the calls run and is enabled again if either fails,
 * with the service's message shown as a toast. A fling to the right acts as the back key.
 */
package com.baidu.hi.luckymoney;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;

/**
 * An envelope that can be opened (the LuckyMoneyTryOpenEvent of the arguments): whose it is, its
 * words and the open button; opened, its details follow.
 */
public class OpenEnvelopeFragment extends BaseFragment implements PresenterViewHost {

    private LuckyMoneyTryOpenEvent event;
    private Button openButton;

    @Override
    public PresenterHost getPresenterHost() {
        // No presenter drives this fragment; it calls LuckyMoneyLogic itself and acts as its own
        // view host.
        return null;
    }

    @Override
    public PresenterViewHost getViewHost() {
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If there are no arguments, or no event under the key, the sender and words stay empty
        // and open() returns at once.
        if (getArguments() != null) {
            event = getArguments().getParcelable(LuckyMoneyActivity.PARCELABLE_KEY);
        }
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView sender = new TextView(inflater.getContext());
        TextView words = new TextView(inflater.getContext());
        if (event != null) {
            // An empty sender name falls back to the user's own name, the contact's name or the
            // uid, as getDisplayName decides.
            sender.setText(LuckyMoneyLogic.getInstance().getDisplayName(event.getSenderName(), event.getSenderUid()));
            words.setText(event.getMessage());
        }
        openButton = new Button(inflater.getContext());
        openButton.setText("Open");
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        layout.addView(sender);
        layout.addView(words);
        layout.addView(openButton);
        return layout;
    }

    private void open() {
        if (event == null) {
            return;
        }
        // Disabling before the call stops a second tap from sending another open while one is
        // pending.
        openButton.setEnabled(false);
        // Final so that both nested callbacks use the same id.
        final String moneyId = event.getMoneyId();
        LuckyMoneyLogic.getInstance().open(moneyId, new LuckyMoneyLogic.Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                if (data == null) {
                    openButton.setEnabled(true);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // The details are fetched only once the open has succeeded, and their first page
                // is what the detail screen receives.
                LuckyMoneyLogic.getInstance().details(moneyId, 1, new LuckyMoneyLogic.Callback() {
                    @Override
                    public void onResult(JSONObject details, String detailsError) {
                        if (details == null) {
                            openButton.setEnabled(true);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), detailsError, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // Under any other host activity the details are fetched but not shown, and
                        // the button stays disabled.
                        if (getActivity() instanceof LuckyMoneyActivity) {
                            ((LuckyMoneyActivity) getActivity()).changeFragment(
                                    LuckyMoneyActivity.ENVELOPE_DETAIL_LINKED_FRAGMENT, new LuckyMoneyDetailsEvent(details));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void checkFling(int direction) {
        // Flings in any other direction are ignored.
        if (direction == FLING_RIGHT && getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
