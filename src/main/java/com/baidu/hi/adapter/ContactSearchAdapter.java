/*
 * Backs a list of phone contacts for the voice entry, showing matched contacts first and then the
 * full contact list as one sequence. getView resolves each position through getItem and fills a
 * recycled row through its ViewHolder. It picks a default avatar by contact type and colours the
 * first occurrence of the current keyword inside the first phone number. The three setters replace
 * the keyword or the lists and call notifyDataSetChanged so the rows are rebuilt with the new
 * state.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 语音入口下联系人列表的adapter
 */
public class ContactSearchAdapter extends BaseAdapter {

    /**
     * Starts as an empty string, which highlights nothing: indexOf returns 0, end is 0 and the
     * span is empty.
     */
    private String keyWord = "";

    private final LayoutInflater inflater;

    private final int highlightColor = Color.parseColor("#FF4A9EFF");

    private List<ContactEntity> allContacts;

    /**
     * Shown ahead of allContacts; positions below its size map here.
     */
    private List<ContactEntity> matchedContacts;

    public ContactSearchAdapter(@NonNull LayoutInflater inflater, @NonNull List<ContactEntity> allContacts,
            @NonNull List<ContactEntity> matchedContacts) {
        this.inflater = inflater;
        this.allContacts = allContacts;
        this.matchedContacts = matchedContacts;
    }

    @Override
    public int getCount() {
        // The two lists are counted side by side, so 2 matched and 5 total contacts give 7 rows.
        return allContacts.size() + matchedContacts.size();
    }

    @Override
    public Object getItem(int position) {
        int matchedSize = matchedContacts.size();
        // With 2 matched contacts, position 3 falls past the matched block and reads
        // allContacts.get(1).
        return position < matchedSize
                ? matchedContacts.get(position)
                : allContacts.get(position - matchedSize);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.voice_phone_contact_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
            holder.phoneView = (TextView) convertView.findViewById(R.id.contact_phone_num);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
            holder.headImage = (SimpleDraweeView) convertView.findViewById(R.id.head_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactEntity contactEntity = (ContactEntity) getItem(position);
        // Falls back to the first phone number when the name is empty, so getCellphone() must hold
        // at least one entry.
        holder.nameView.setText(StringUtils2.isNotEmpty(contactEntity.getName()) ? contactEntity.getName() : contactEntity.getCellphone()[0]);

        int defaultImage = R.drawable.voip_phone_contact;
        // Types 1 and 2 get their own default head icons; any other type keeps the phone-contact
        // icon.
        if (contactEntity.getType() == 1) {
            defaultImage = R.drawable.ic_default_headicon9;
        } else if (contactEntity.getType() == 2) {
            defaultImage = R.drawable.ic_default_headicon2;
        }

        String abbrName
                = NameAbbreviator.abbreviateName(StringUtils2.isNotEmpty(contactEntity.getName()) ? contactEntity.getName() : contactEntity.getCellphone()[0]);
        // The abbreviation of the same name-or-number text goes to the avatar loader together with
        // the chosen default image.
        ImageLoader.getInstance().loadContactAvatar(holder.headImage, abbrName, defaultImage);

        String firstCellPhone = String.valueOf(contactEntity.getCellphone()[0]);
        SpannableStringBuilder builder = new SpannableStringBuilder(firstCellPhone);
        int start = 0;
        int end = 0;
        if (keyWord != null && firstCellPhone != null) {
            // For number 5551234 and keyword 12, start is 3 and end is 5, so characters 3 and 4
            // are coloured.
            start = firstCellPhone.indexOf(keyWord);
            end = start + keyWord.length();
            // A missed keyword gives start -1; both ends are reset to 0 so setSpan gets a valid,
            // empty range.
            if (start == -1 || end == -1) {
                start = end = 0;
            }
            builder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        holder.phoneView.setText(builder);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return position < matchedContacts.size() ? 2 : 1;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
        // Triggers a rebind so the new keyword is highlighted in every visible row.
        notifyDataSetChanged();
    }

    public void setMatchedContacts(List<ContactEntity> matchedContacts) {
        this.matchedContacts = matchedContacts;
        notifyDataSetChanged();
    }

    public void setContacts(List<ContactEntity> allContacts, List<ContactEntity> matchedContacts) {
        this.allContacts = allContacts;
        this.matchedContacts = matchedContacts;
        notifyDataSetChanged();
    }

    /**
     * Caches the child views of one inflated row; getView stores it as the row's tag and reads it
     * back when the row is recycled.
     */
    class ViewHolder {

        TextView nameView;
        TextView phoneView;
        ImageView selectIcon;
        SimpleDraweeView headImage;
    }

}
