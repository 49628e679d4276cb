/*
 * Lists public accounts in sort-key order. A letter header sits above the first row and above each
 * row whose sort key starts with a different letter from the row before. It also implements
 * SectionIndexer over the sections # and A to Z for a fast-scroll index. getSectionTitle derives
 * each row's title from its sort key, and the two indexer methods map between section indexes and
 * list positions through it. setData swaps the list without notifying, and rows whose ids are in
 * the set given to setNewAccountIds show a new flag.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.woozzu.android.util.StringMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SectionedPublicAccountAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * View Holder
     * 
     */
    static class SectionAccountViewHolder {
        TextView nameView;
        SimpleDraweeView avatarView;
        ImageView corpFlagView;
        View startLayout;
        TextView startText;
        SimpleDraweeView schemeView; // 接收消息的方式
        ImageView newFlagView;// new标识
    }

    final Context context;
    List<PublicAccount> mList;
    private Set<Long> newPublicAccountIds;
    /**
     * Index 0 is #, and 1 to 26 are A to Z. getSections and both position lookups index into this
     * string.
     */
    private final String sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public SectionedPublicAccountAdapter(@NonNull Context context, final List<PublicAccount> datas) {
        this.context = context;
        // A null list becomes an empty one, so getCount and the title lookup never see null.
        if (datas != null) {
            mList = datas;
        } else {
            mList = new ArrayList<>();
        }
    }

    /**
     * Does not notify, so the caller has to refresh the list view afterwards.
     */
    public void setData(final List<PublicAccount> datas) {
        if (datas != null) {
            mList = datas;
        } else {
            mList = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(final int position) {
        return mList.get(position);
    }

    /**
     * Returns # when the list is empty, the account is null or its sort key is empty. A sort key
     * starting with a space maps to the localized new-accounts title; otherwise the sort key is
     * returned as is, without upper-casing. position has to be in range when the list is
     * non-empty.
     */
    private String getSectionTitle(final int position) {
        String temp = "#";
        if (mList != null && mList.size() > 0) {
            PublicAccount account = mList.get(position);
            if (account != null && !TextUtils.isEmpty(account.getSortKey())) {
                if (account.getSortKey().startsWith(" ")) {
                    temp = context.getString(R.string.new_publicaccount);
                } else {
                    temp = account.getSortKey();
                }
            }
        }
        return temp;
    }

    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PublicAccount entry = mList.get(position);
        SectionAccountViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.public_account_item, parent, false);
            holder = new SectionAccountViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_acc_name);
            holder.avatarView = convertView.findViewById(R.id.iv_acc_header);
            holder.corpFlagView = convertView.findViewById(R.id.iv_acc_eflag);
            holder.startLayout = convertView.findViewById(R.id.public_start_lay);
            holder.startText = convertView.findViewById(R.id.public_start);
            holder.schemeView = convertView.findViewById(R.id.acc_scheme);
            holder.newFlagView = convertView.findViewById(R.id.iv_acc_nflag);
            convertView.setTag(holder);
        }
        // Read back from the tag in both cases, so new and recycled rows are handled the same way.
        holder = (SectionAccountViewHolder) convertView.getTag();

        // Header and new flag are reset first, because a recycled row may have shown them for
        // another account.
        holder.startLayout.setVisibility(View.GONE);
        holder.newFlagView.setVisibility(View.GONE);
        if (newPublicAccountIds != null && newPublicAccountIds.contains(entry.getAccountId())) {
            holder.newFlagView.setVisibility(View.VISIBLE);
        } else {
            holder.newFlagView.setVisibility(View.GONE);
        }

        // The first row always has a header: the new-accounts title if that account is flagged
        // new, else the upper-cased first letter of its sort key, or # when it has none.
        if (position == 0) {
            holder.startLayout.setVisibility(View.VISIBLE);
            if (newPublicAccountIds != null && newPublicAccountIds.contains(entry.getAccountId())) {
                holder.startText.setText(context.getString(R.string.new_publicaccount));
            } else {
                if (!TextUtils.isEmpty(entry.getSortKey())) {
                    holder.startText.setText(String.valueOf(entry.getSortKey().toUpperCase().charAt(0)));
                } else {
                    holder.startText.setText("#");
                }
            }
        } else {
            // Named next, but this is the row above. A header appears only when both sort keys are
            // non-empty and their upper-cased first letters differ: after apple, Bank gets a B
            // header, while after Apple, avocado gets none.
            PublicAccount nextAccount = mList.get(position - 1);
            if (!TextUtils.isEmpty(nextAccount.getSortKey()) && !TextUtils.isEmpty(entry.getSortKey())) {
                char currentChar = entry.getSortKey().toUpperCase().charAt(0);
                char lastChar = nextAccount.getSortKey().toUpperCase().charAt(0);
                if (currentChar != lastChar) {
                    holder.startLayout.setVisibility(View.VISIBLE);
                    holder.startText.setText(String.valueOf(currentChar));
                }
            }
        }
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
                    // Looks the account up again at click time. A cached full account goes to the
                    // detail screen; otherwise a stub holding only the id goes.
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
            // Mode 1 hides the icon, 2 and 4 show the notify icon, and anything else shows the
            // shield.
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

        return convertView;
    }

    public void setNewAccountIds(Set<Long> newIds) {
        newPublicAccountIds = newIds;
    }

    @Override
    public Object[] getSections() {
        // One section per character: # and then A to Z, 27 in all.
        String[] sections = new String[sectionLetters.length()];
        for (int i = 0; i < sectionLetters.length(); i++) {
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Searches from the requested section downwards. For C it scans all rows for a title
        // matching C, then B, then A, and finally # looks for titles starting with a digit 0 to 9.
        // It returns the first matching row, or 0 if nothing matches. Each section tried costs a
        // pass over every row.
        for (int i = sectionIndex; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                if (i == 0) {
                    // "#"分组匹配以数字开头的条目
                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(getSectionTitle(j).charAt(0)), String.valueOf(k))) {
                            return j;
                        }
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(getSectionTitle(j).charAt(0)), String.valueOf(sectionLetters.charAt(i)))) {
                        return j;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int sectionIndex = 0;
        String section = getSectionTitle(position);

        if (!TextUtils.isEmpty(section)) {
            // Looks up the title's first character in sectionLetters, so a title of Bank gives 2.
            // Any character not in the string, such as a lower-case letter, leaves section 0, the
            // # section.
            int detectedIndex = sectionLetters.indexOf(section.charAt(0));

            if (detectedIndex >= 0) {
                sectionIndex = detectedIndex;
            }
        }

        return sectionIndex;
    }
}
