/*
 * Opened either from a fragment for a result, or from any context with a callback held in a static
 * field until the screen ends. onCreate fetches the country list on a background task and shows it
 * on the UI thread. Tapping a row sets the result, calls onSuccess on a pending callback, and
 * finishes. If the activity finishes without a choice, onDestroy calls onFail. The callback is
 * cleared after either call, so it fires at most once.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.AuthManager;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.hi.R;
import com.baidu.hi.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the country calling codes from the auth server; the picked code (e.g. "86") is the
 * result extra "country_code", or goes to the callback of a web page that asked for it.
 */
public class CountrySelectActivity extends Activity {

    public interface CountrySelectCallback {
        void onSuccess(String countryCode);

        void onFail();
    }

    private static final int REQUEST_CODE = 101;
    /**
     * Static, so only one callback can be pending; a second selectCountryCode with a callback
     * replaces the first, which then gets neither call.
     */
    private static CountrySelectCallback pendingCallback;

    private final List<CountryInfo> countries = new ArrayList<>();

    public static void selectCountryCode(Fragment fragment) {
        // The answer reaches the fragment's onActivityResult under request code 101; no callback
        // is involved.
        fragment.startActivityForResult(new Intent(fragment.getContext(), CountrySelectActivity.class), REQUEST_CODE);
    }

    public static void selectCountryCode(Context context, CountrySelectCallback callback) {
        pendingCallback = callback;
        Intent intent = new Intent(context, CountrySelectActivity.class);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_select);
        final ListView listView = (ListView) findViewById(R.id.country_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // countries and the labels are in the same order, so the row position picks the
                // country.
                choose(String.valueOf(countries.get(position).code));
            }
        });
        // Called before the background task uses AuthManager.
        LoginDelegateYunDuo.init();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A network call, so it runs off the UI thread; only AuthException is caught.
                    final List<CountryInfo> list = AuthManager.getInstance().getApi().getCountryList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(listView, list);
                        }
                    });
                } catch (final AuthException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the list stays empty, and leaving the screen then
                            // triggers onFail.
                            Toast.makeText(CountrySelectActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void show(ListView listView, List<CountryInfo> list) {
        countries.clear();
        countries.addAll(list);
        // Chinese names are used when the device language is Chinese, English names otherwise;
        // code 86 becomes "+86" followed by two spaces and the name.
        boolean chinese = Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
        List<String> labels = new ArrayList<>();
        for (CountryInfo info : countries) {
            labels.add("+" + info.code + "  " + (chinese ? info.nameZh : info.nameEn));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    private void choose(String countryCode) {
        // The result is set on both paths, even when a callback is present.
        setResult(RESULT_OK, new Intent().putExtra("country_code", countryCode));
        if (pendingCallback != null) {
            pendingCallback.onSuccess(countryCode);
            pendingCallback = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Left without a choice.
        if (pendingCallback != null && isFinishing()) {
            pendingCallback.onFail();
            pendingCallback = null;
        }
        super.onDestroy();
    }
}
