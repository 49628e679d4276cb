package com.baidu.hi.wallet;

import android.app.Activity;
import android.widget.Toast;

/**
 * The app's wallet (balance and payments). The wallet service is outside this build: the stand-in
 * has no balance to show and answers every payment unpaid, unless a test itself says payments
 * go through (setPaymentsAccepted).
 */
public final class WalletManager {

    /** The end of a payment. */
    public interface PayCallback {
        void onPayResult(boolean paid);
    }

    private static final WalletManager INSTANCE = new WalletManager();

    private volatile boolean paymentsAccepted;
    private volatile boolean initialized;

    private WalletManager() {
    }

    public static WalletManager getInstance() {
        return INSTANCE;
    }

    /** For a test that exercises the paid path. */
    public void setPaymentsAccepted(boolean accepted) {
        paymentsAccepted = accepted;
    }

    public void initWallet(Activity activity) {
        initialized = true;
    }

    /** Opens the wallet: there is none to open. */
    public void startWallet(Activity activity) {
        Toast.makeText(activity, "Wallet unavailable", Toast.LENGTH_SHORT).show();
    }

    /** Pays the order of amount fen; unpaid unless payments are accepted. */
    public void pay(Activity activity, String orderId, long amount, PayCallback callback) {
        if (!initialized) {
            initWallet(activity);
        }
        callback.onPayResult(paymentsAccepted);
    }
}
