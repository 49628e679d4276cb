/*
 * A form, built in code, for sending a lucky money of the kind a subclass names through getKind
 * and hasCount. Sending parses the amount into fen and the count, then runs three steps in order:
 * create the lucky money at the service, which returns its money id and order; pay that order
 * through the wallet; then report it paid, after which the activity finishes. Any failing step
 * re-enables the send button and shows a toast through fail. The chat type and id come from the
 * arguments and read as 0 when absent.
 */
package com.baidu.hi.luckymoney;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.wallet.WalletManager;

import java.math.BigDecimal;

/**
 * The form of a lucky money to send into the chat of the arguments (key_chat_type, key_chat_id):
 * amount in yuan, number of envelopes where the kind has several, and words. Sending creates it
 * at the service, pays it with the wallet, then tells the service it is paid.
 */
abstract class SendFragment extends BaseFragment implements PresenterViewHost {

    private EditText amountInput;
    private EditText countInput;
    private EditText wordsInput;
    private Button sendButton;

    /** The service's name of this kind: single, random or like. */
    abstract String getKind();

    /** Whether the sender chooses how many envelopes. */
    abstract boolean hasCount();

    @Override
    public PresenterHost getPresenterHost() {
        return null;
    }

    @Override
    public PresenterViewHost getViewHost() {
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        amountInput = new EditText(inflater.getContext());
        amountInput.setHint("0.00");
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(amountInput);
        countInput = new EditText(inflater.getContext());
        countInput.setHint("1");
        countInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // When the count field is hidden, send uses a count of 1 whatever the field holds.
        countInput.setVisibility(hasCount() ? View.VISIBLE : View.GONE);
        layout.addView(countInput);
        wordsInput = new EditText(inflater.getContext());
        layout.addView(wordsInput);
        sendButton = new Button(inflater.getContext());
        sendButton.setText(R.string.lucky_money);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        layout.addView(sendButton);
        return layout;
    }

    private void send() {
        final long amount;
        final int count;
        try {
            // Converts yuan to fen exactly: "12.34" becomes 1234, while "12.345" gives 1234.5,
            // which is not a whole number and throws ArithmeticException. An empty field throws
            // NumberFormatException.
            amount = new BigDecimal(amountInput.getText().toString().trim()).movePointRight(2).longValueExact();
            String countText = countInput.getText().toString().trim();
            // An empty count field means one envelope.
            count = hasCount() && !countText.isEmpty() ? Integer.parseInt(countText) : 1;
        } catch (NumberFormatException | ArithmeticException e) {
            return;
        }
        // Input that parses but is not positive also stops here, for example "0.00", which becomes
        // 0.
        if (amount <= 0 || count <= 0) {
            return;
        }
        // Missing arguments give an empty bundle, so chat type and id read as 0, which
        // LmChatType.parse maps to unknown.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The button stays disabled until fail() runs or the activity finishes.
        sendButton.setEnabled(false);
        LuckyMoneyLogic.getInstance().create(getKind(), args.getInt(LuckyMoneySend.KEY_CHAT_TYPE),
                args.getLong(LuckyMoneySend.KEY_CHAT_ID), amount, count, wordsInput.getText().toString(),
                new LuckyMoneyLogic.Callback() {
                    @Override
                    public void onResult(JSONObject data, String error) {
                        FragmentActivity activity = getActivity();
                        // Once the fragment has left its activity the result is dropped and the
                        // button is not re-enabled.
                        if (activity == null) {
                            return;
                        }
                        if (data == null) {
                            fail(error);
                            return;
                        }
                        // The wallet is charged the same fen amount that was sent to create.
                        pay(activity, data.getString("moneyid"), data.getString("order"), amount);
                    }
                });
    }

    private void pay(final FragmentActivity activity, final String moneyId, final String order, long amount) {
        WalletManager.getInstance().pay(activity, order, amount, new WalletManager.PayCallback() {
            @Override
            public void onPayResult(boolean paid) {
                // A refused payment stops here without calling the service again; the form is
                // reset for another try.
                if (!paid) {
                    fail("Payment refused");
                    return;
                }
                // The service is told of the payment only after the wallet reports paid, with the
                // money id and order that create returned.
                LuckyMoneyLogic.getInstance().paid(moneyId, order, new LuckyMoneyLogic.Callback() {
                    @Override
                    public void onResult(JSONObject data, String error) {
                        if (data == null) {
                            fail(error);
                        } else if (getActivity() != null) {
                            // Success closes the whole activity, not just this fragment.
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Every failing step ends here; pressing send again after a failure runs the whole sequence
     * from create.
     */
    private void fail(String message) {
        sendButton.setEnabled(true);
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
