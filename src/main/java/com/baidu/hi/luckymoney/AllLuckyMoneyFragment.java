/*
 * Loads the user's lucky money records once, when the view is created, and shows each as a text
 * row of message and amount. Tapping a row fetches that envelope's details and asks the hosting
 * LuckyMoneyActivity to switch to its envelope detail fragment.
 */
package com.baidu.hi.luckymoney;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The lucky money the user sent and took under its title bar (lucky_money_records); a tap shows one's details. */
public class AllLuckyMoneyFragment extends BaseFragment implements PresenterViewHost {

    /**
     * Holds each row's JSON in the same order as the adapter's strings, so one list position
     * indexes both; a tap reads moneyid from here.
     */
    private final List<JSONObject> records = new ArrayList<>();

    @Override
    public PresenterHost getPresenterHost() {
        // With no presenter, BaseFragment.getPresenter returns null and attaches nothing.
        return null;
    }

    @Override
    public PresenterViewHost getViewHost() {
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lucky_money_records, container, false);
        ListView list = (ListView) root.findViewById(R.id.lucky_money_records);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Asks for page 1 of the tapped envelope's details.
                LuckyMoneyLogic.getInstance().details(records.get(position).getString("moneyid"), 1,
                        new LuckyMoneyLogic.Callback() {
                            @Override
                            public void onResult(JSONObject data, String error) {
                                // Nothing happens when the fetch fails (data is null) or when the
                                // fragment is no longer in a LuckyMoneyActivity; getActivity
                                // returns null once it is detached.
                                if (data != null && getActivity() instanceof LuckyMoneyActivity) {
                                    ((LuckyMoneyActivity) getActivity()).changeFragment(
                                            LuckyMoneyActivity.ENVELOPE_DETAIL_FRAGMENT, new LuckyMoneyDetailsEvent(data));
                                }
                            }
                        });
            }
        });
        LuckyMoneyLogic.getInstance().records(new LuckyMoneyLogic.Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                // A failed request, or a reply without records, leaves the list empty.
                JSONArray items = data == null ? null : data.getJSONArray("records");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject record = items.getJSONObject(i);
                    records.add(record);
                    // The amount is divided by 100 and shown with two decimals, with Locale.US
                    // keeping the dot: msg "Hi" with amount 1250 shows "Hi  12.50".
                    // ArrayAdapter.add redraws the list by default.
                    adapter.add(String.format(Locale.US, "%s  %.2f", record.getString("msg"),
                            record.getLongValue("amount") / 100.0));
                }
            }
        });
        return root;
    }
}
