/*
 * Backs a list of public accounts and builds each row in code as a vertical LinearLayout holding
 * two TextViews, name first and description second. A recycled row is reused when it is a
 * LinearLayout.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.entity.PublicAccount;

import java.util.List;

/**
 * The public accounts found by a search: each row shows the account's name and description.
 */
public class AccountListAdapter extends BaseAdapter {

    private final Context context;
    private final List<PublicAccount> accounts;

    public AccountListAdapter(Context context, List<PublicAccount> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty instead of throwing here.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The account's own id serves as the row id.
        return accounts.get(position).getPublicAccountId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a LinearLayout is reused, and the rows built below are LinearLayouts whose children
        // 0 and 1 are the two TextViews filled in afterwards.
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(new TextView(context));
            row.addView(new TextView(context));
        }
        PublicAccount account = accounts.get(position);
        ((TextView) row.getChildAt(0)).setText(account.getName());
        ((TextView) row.getChildAt(1)).setText(account.getDescription());
        return row;
    }
}
