/*
 * Shows public accounts in a ListView, with an optional selection checkbox on each row. Alongside
 * the account list it keeps a parallel list of ContactItem wrappers at the same indexes; each
 * wrapper carries the selected flag and a reference to the row view currently showing it. getView
 * keeps that reference current as rows are recycled, so updateSelectionAt and updateSelection can
 * tick or untick one visible checkbox without a full refresh. setCheckBoxVisible takes effect on
 * the next getView call.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ContactItem;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 公众号列表
 *
 */
public class PublicAccountAdapter extends BaseAdapter {

    /**
     * View Holder
     *
     */
    static class AccountViewHolder {
        CheckBox checkBox;
        TextView nameView;
        SimpleDraweeView avatarView;
        ImageView corpFlagView;
        SimpleDraweeView schemeView; // 接收消息的方式
        ImageView newFlagView;
        /**
         * The wrapper most recently bound to this row. getView uses it to release the old
         * wrapper's view reference when the row is reused.
         */
        ContactItem boundItem;
    }

    final Context context;
    /**
     * Kept as the caller's list. accountItems is built from it in the constructor and is read at
     * the same positions.
     */
    List<PublicAccount> mList;
    private Set<Long> newPublicAccountIds;
    private boolean showCheckBox = false;
    private List<ContactItem> accountItems;

    public PublicAccountAdapter(final Context context, final List<PublicAccount> datas) {
        this.context = context;
        mList = datas;
        accountItems = wrapAccounts(datas);
    }

    /**
     * Wraps each account as a ContactItem holding its id, the type code 7 and its head icon, in
     * list order. It also assigns the field it returns.
     */
    private List<ContactItem> wrapAccounts(final List<PublicAccount> datas) {
        accountItems = new ArrayList<>();
        for (PublicAccount entry : datas) {
            ContactItem item = new ContactItem(entry.getAccountId(), 7, entry.getHeadIcon());
            accountItems.add(item);
        }
        return accountItems;
    }

    /**
     * position has to be in range, or get throws.
     */
    public ContactItem getAccountItem(final int position) {
        return accountItems == null ? null : accountItems.get(position);
    }

    /**
     * 单独更新某一个帐号
     */
    public void updateSelectionAt(final int position, ContactItem target) {
        // Copies the flag into the stored wrapper at position, then sets the checkbox on the row
        // view held by target. If target holds no view, only the flag changes.
        accountItems.get(position).setSelected(target.isSelected());
        View targetView = target.getView();
        if (targetView != null) {
            AccountViewHolder holder = (AccountViewHolder) targetView.getTag();
            if (target.isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }
    }

    /**
     * 单独更新某一个联系人的选择状态
     */
    public void updateSelection(final ContactItem target) {
        // Every wrapper with the same contact id gets the flag, but the checkbox updated is the
        // one on target's view.
        for (ContactItem item : accountItems) {
            if (java.util.Objects.equals(item.getContactId(), target.getContactId())) {
                item.setSelected(target.isSelected());
                View contactView = target.getView();
                if (contactView != null) {
                    AccountViewHolder holder = (AccountViewHolder) contactView.getTag();
                    if (target.isSelected()) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Linear scan. Returns null if no wrapper has this id.
     */
    public ContactItem findByAccountId(final long accountId) {
        for (ContactItem item : accountItems) {
            if (item.getContactId() == accountId) {
                return item;
            }
        }
        return null;
    }

    public void setCheckBoxVisible(final boolean show) {
        showCheckBox = show;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    public PublicAccount getAccount(final int position) {
        return mList.get(position);
    }

    public Object getItem(final int position) {
        return getAccount(position);
    }

    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PublicAccount entry = mList.get(position);
        AccountViewHolder holder = null;
        // A new row is inflated and its subviews are stored in a holder; a recycled row brings its
        // holder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.public_account_item_without_lay, parent, false);
            holder = new AccountViewHolder();
            holder.checkBox = convertView.findViewById(R.id.acc_check_box);
            if (showCheckBox) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            holder.nameView = convertView.findViewById(R.id.tv_acc_name);
            holder.avatarView = convertView.findViewById(R.id.iv_acc_header);
            holder.corpFlagView = convertView.findViewById(R.id.iv_acc_eflag);
            holder.schemeView = convertView.findViewById(R.id.acc_scheme);
            holder.newFlagView = convertView.findViewById(R.id.iv_acc_nflag);
            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }

        // 更新选择状态
        if (showCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (accountItems.get(position).isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        holder.newFlagView.setVisibility(View.GONE);
        // newPublicAccountIds can be null, in which case no row shows the new flag.
        if (newPublicAccountIds != null && newPublicAccountIds.contains(entry.getAccountId())) {
            holder.newFlagView.setVisibility(View.VISIBLE);
        } else {
            holder.newFlagView.setVisibility(View.GONE);
        }
        // Marks accounts whose corp id EappManager reports as the same corp.
        if (EappManager.getInstance().isSameCorp(entry.getCorpId())) {
            holder.corpFlagView.setVisibility(View.VISIBLE);
        } else {
            holder.corpFlagView.setVisibility(View.GONE);
        }
        String name = entry.getName();
        holder.nameView.setText(name);
        ImageLoader.getInstance().loadPublicHeadIconDefault(entry.getHeadIcon(), holder.avatarView);

        if (holder.avatarView != null) {
            holder.avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Looks the account up again at click time, by the position captured at bind.
                    // If the cache has the full account, that is passed on; otherwise a stub
                    // holding only the account id goes to the detail screen.
                    PublicAccount entry = mList.get(position);
                    if (entry != null) {
                        PublicAccountLogic plogic = PublicAccountLogic.getInstance();
                        PublicAccount account = plogic.getCachedAccount(entry.getAccountId());
                        final Intent intent = new Intent();
                        if (account != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("account", account);
                            intent.putExtras(bundle);
                            intent.setClass(context, PublicAccountDetail.class);
                            context.startActivity(intent);
                        } else {
                            PublicAccount publicAccount = new PublicAccount();
                            Bundle bundle = new Bundle();
                            publicAccount.setAccountId(entry.getAccountId());
                            bundle.putSerializable("account", publicAccount);
                            intent.putExtras(bundle);
                            intent.setClass(context, PublicAccountDetail.class);
                            context.startActivity(intent);
                        }
                    }
                }
            });

        }

        if (holder.schemeView != null) {
            int iconRes;
            // Receive mode 1 hides the icon, 2 and 4 show the notify icon, and any other value
            // shows the shield icon.
            switch (entry.getReceiveMode()) {
                case 1:
                    holder.schemeView.setVisibility(View.GONE);
                    iconRes = R.drawable.group_rcv_msg_icon;
                    break;
                case 2:
                case 4:
                    holder.schemeView.setVisibility(View.VISIBLE);
                    iconRes = R.drawable.group_notify_msg_icon;
                    break;
                default:
                    holder.schemeView.setVisibility(View.VISIBLE);
                    iconRes = R.drawable.shield;
                    break;
            }
            ImageLoader.getInstance().loadStatusIcon(iconRes, holder.schemeView);
        }

        // 记录View实例，做选中状态的单独更新
        // The account this row showed before lets go of it, so its updates no longer reach the row.
        ContactItem bound = holder.boundItem;
        // Example: a row view first bound to the wrapper at 0 and now reused for 7 clears wrapper
        // 0's view, so a later update to 0 leaves this row alone, and wrapper 7 then points at the
        // row. The view check spares a wrapper that has already moved to another row.
        ContactItem item = accountItems.get(position);
        if (bound != null && bound != item && bound.getView() == convertView) {
            bound.setView(null);
        }
        holder.boundItem = item;
        item.setView(convertView);

        return convertView;
    }
}
