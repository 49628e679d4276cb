/*
 * Renders a list of approval cards, each showing the source app's name and logo, a relative
 * timestamp, a title and up to four key/value rows, with a two-tap delete control. The list is
 * held by reference and set through setApprovals. getView reads one item, looks up its app through
 * EappConfig by appId and corpId, and binds every view of a recycled or newly inflated holder.
 * Deleting is reported, not performed: the second tap passes the adapter's approvalId and
 * approvalType, together with the tapped item, to the DeleteListener given at construction.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.response.ApprovalCardResponse;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 审批卡片列表Adaper
 *
 */
public class ApprovalCardAdapter extends BaseAdapter {
    /**
     * Passed unchanged to DeleteListener.onDelete on every delete; the adapter uses it for nothing
     * else.
     */
    final long approvalId;
    /**
     * Stored as a long although the constructor takes an int; like approvalId, it only travels to
     * DeleteListener.onDelete.
     */
    final long approvalType;
    private final Context context;
    private final LayoutInflater mInflater;
    private final SimpleDateFormat dateTimeFormat;
    private final SimpleDateFormat timeFormat;
    final DeleteListener deleteListener;
    /**
     * Square decode size for card logos, built once in the constructor from the px_21 dimension so
     * every row requests the same size.
     */
    private final ResizeOptions imageSize;
    /**
     * Null until setApprovals is called; getCount treats null as an empty list, but getItem and
     * getView index into it directly.
     */
    private List<ApprovalCardResponse.Approval> approvals;

    public List<ApprovalCardResponse.Approval> getApprovals() {
        return approvals;
    }

    /**
     * Only replaces the reference and does not call notifyDataSetChanged, so the list shows the
     * new items only once the caller triggers a refresh.
     */
    public void setApprovals(List<ApprovalCardResponse.Approval> approvals) {
        this.approvals = approvals;
    }

    public ApprovalCardAdapter(final long approvalId,
                               final int approvalType,
                               @NonNull final Context context,
                               @NonNull final DeleteListener deleteListener) {
        this.approvalId = approvalId;
        this.approvalType = approvalType;
        approvals = null;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        // Both formats use the default locale; formatTime chooses between the full date-time form
        // and the time-only form.
        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.deleteListener = deleteListener;
        ImageLoader.getInstance();

        // Width and height use the same pixel size, e.g. a px_21 value of 63 px gives
        // ResizeOptions(63, 63).
        int size = context.getResources().getDimensionPixelSize(R.dimen.px_21);
        this.imageSize = new ResizeOptions(size, size);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the adapter can be attached before any data arrives.
        return approvals == null ? 0 : approvals.size();
    }

    @Override
    public Object getItem(int position) {
        return approvals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApprovalCardHolder holder;
        // Views are looked up once per inflated layout and cached in the holder stored as the view
        // tag; recycled views skip the lookups.
        if(convertView == null) {
            holder = new ApprovalCardHolder();
            convertView = mInflater.inflate(R.layout.item_erp_approval_card, parent, false);
            holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.card_icon);
            holder.sourceView = (TextView) convertView.findViewById(R.id.card_source);
            holder.timeView = (TextView) convertView.findViewById(R.id.card_time);
            holder.titleView = (TextView) convertView.findViewById(R.id.card_title);
            holder.firstLine = convertView.findViewById(R.id.first_line);
            holder.firstLineKey = (TextView) convertView.findViewById(R.id.first_line_key);
            holder.firstLineValue = (TextView) convertView.findViewById(R.id.first_line_value);
            // The layout's own colours are saved here, before any highlight is applied, so a
            // recycled row can be reset after it last showed a highlighted value.
            holder.firstLineValueColors = holder.firstLineValue.getTextColors();

            holder.secondLine = convertView.findViewById(R.id.second_line);
            holder.secondLineKey = (TextView) convertView.findViewById(R.id.second_line_key);
            holder.secondLineValue = (TextView) convertView.findViewById(R.id.second_line_value);
            holder.secondLineValueColors = holder.secondLineValue.getTextColors();

            holder.thirdLine = convertView.findViewById(R.id.third_line);
            holder.thirdLineKey = (TextView) convertView.findViewById(R.id.third_line_key);
            holder.thirdLineValue = (TextView) convertView.findViewById(R.id.third_line_value);
            holder.thirdLineValueColors = holder.thirdLineValue.getTextColors();

            holder.fourthLine = convertView.findViewById(R.id.forth_line);
            holder.fourthLineKey = (TextView) convertView.findViewById(R.id.forth_line_key);
            holder.fourthLineValue = (TextView) convertView.findViewById(R.id.forth_line_value);
            holder.fourthLineValueColors = holder.fourthLineValue.getTextColors();

            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
            holder.deleteText = (TextView) convertView.findViewById(R.id.delete_text);
            convertView.setTag(holder);
        } else {
            holder = (ApprovalCardHolder) convertView.getTag();
        }

        //设置卡片信息
        ApprovalCardResponse.Approval single = approvals.get(position);
        //设置icon
        EappEntity app = EappConfig.getInstance().getApp(single.appId, single.corpId);
        // When the app is unknown to EappConfig, the source name is cleared and the loader is
        // given a null logo, so a recycled row does not keep the previous card's app.
        holder.sourceView.setText(app != null ? app.getName() : null);
        ImageLoader.getInstance().loadCardImage(app != null ? app.getLogo() : null, imageSize, holder.iconView);

        //设置删除
        holder.deleteIcon.setVisibility(View.VISIBLE);
        // The delete control is reset on every bind because a recycled view may still show the
        // confirmation text from an earlier tap. A fresh listener is attached so that it captures
        // this row's item.
        holder.deleteText.setVisibility(View.GONE);
        holder.deleteIcon.setOnClickListener(new DeleteClickListener(holder.deleteIcon,
                holder.deleteText,
                single));

        // The card and its content list are read without null checks, so every approval bound here
        // must carry a card with a non-null content list.
        ApprovalCardResponse.Card card = single.getCard();

        //设置时间
        String time = this.formatTime(single.timestamp, System.currentTimeMillis());
        // The label is computed against the clock at bind time, so a row keeps its earlier form
        // past midnight until it is bound again.
        holder.timeView.setText(time);
        //设置标题
        holder.titleView.setText(card.title);


        // Rows fill from the first content entry onward: two entries show rows one and two and
        // hide rows three and four, and entries beyond the fourth are never shown. The key always
        // ends with one colon: "Amount" becomes "Amount:", "Amount:" stays as is, and a missing
        // key yields ":".
        if (card.content.size() >= 1) {
            final JSONObject value = card.content.get(0);
            holder.firstLine.setVisibility(View.VISIBLE);
            String s1 = value.optString("key", "");
            if (!s1.endsWith(":")) {
                s1 = s1 + ":";
            }
            holder.firstLineKey.setText(s1);
            holder.firstLineValue.setText(value.optString("value", ""));
            int valueHighlight = value.optInt("valueHighlight", 0);
            // Only a value of 1 highlights. Any other value, or none, restores the layout's colour.
            if (valueHighlight == 1) {
                holder.firstLineValue.setTextColor(context.getResources().getColor(R.color.c_1));
            } else {
                holder.firstLineValue.setTextColor(holder.firstLineValueColors);
            }
        } else {
            holder.firstLine.setVisibility(View.GONE);
        }

        // Same binding as the first row, applied to the second content entry; the third and fourth
        // rows below follow the same pattern.
        if (card.content.size() >= 2) {
            final JSONObject value = card.content.get(1);
            holder.secondLine.setVisibility(View.VISIBLE);
            String s1 = value.optString("key", "");
            if (!s1.endsWith(":")) {
                s1 = s1 + ":";
            }
            holder.secondLineKey.setText(s1);
            holder.secondLineValue.setText(value.optString("value", ""));
            int valueHighlight = value.optInt("valueHighlight", 0);
            if (valueHighlight == 1) {
                holder.secondLineValue.setTextColor(context.getResources().getColor(R.color.c_1));
            } else {
                holder.secondLineValue.setTextColor(holder.secondLineValueColors);
            }
        } else {
            holder.secondLine.setVisibility(View.GONE);
        }

        if (card.content.size() >= 3) {
            final JSONObject value = card.content.get(2);
            holder.thirdLine.setVisibility(View.VISIBLE);
            String s1 = value.optString("key", "");
            if (!s1.endsWith(":")) {
                s1 = s1 + ":";
            }
            holder.thirdLineKey.setText(s1);
            holder.thirdLineValue.setText(value.optString("value", ""));
            int valueHighlight = value.optInt("valueHighlight", 0);
            if (valueHighlight == 1) {
                holder.thirdLineValue.setTextColor(context.getResources().getColor(R.color.c_1));
            } else {
                holder.thirdLineValue.setTextColor(holder.thirdLineValueColors);
            }
        } else {
            holder.thirdLine.setVisibility(View.GONE);
        }

        if (card.content.size() >= 4) {
            final JSONObject value = card.content.get(3);
            holder.fourthLine.setVisibility(View.VISIBLE);
            String s1 = value.optString("key", "");
            if (!s1.endsWith(":")) {
                s1 = s1 + ":";
            }
            holder.fourthLineKey.setText(s1);
            holder.fourthLineValue.setText(value.optString("value", ""));
            int valueHighlight = value.optInt("valueHighlight", 0);
            if (valueHighlight == 1) {
                holder.fourthLineValue.setTextColor(context.getResources().getColor(R.color.c_1));
            } else {
                holder.fourthLineValue.setTextColor(holder.fourthLineValueColors);
            }
        } else {
            holder.fourthLine.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the views of one card and, for each row, the colour list the layout gave its value
     * text, which getView uses to undo a highlight.
     */
    static class ApprovalCardHolder {
        SimpleDraweeView iconView;
        TextView sourceView;
        TextView timeView;
        TextView titleView;

        View firstLine;
        TextView firstLineKey;
        TextView firstLineValue;
        ColorStateList firstLineValueColors;

        View secondLine;
        TextView secondLineKey;
        TextView secondLineValue;
        ColorStateList secondLineValueColors;

        View thirdLine;
        TextView thirdLineKey;
        TextView thirdLineValue;
        ColorStateList thirdLineValueColors;

        View fourthLine;
        TextView fourthLineKey;
        TextView fourthLineValue;
        ColorStateList fourthLineValueColors;

        ImageView deleteIcon;
        TextView deleteText;
    }

    /**
     * Compares calendar days in the default time zone, not 24-hour spans, and tests yesterday
     * before today. With now at 09:00, a stamp at 23:30 on the previous day gives the yesterday
     * string plus " 23:30", and a stamp at 08:15 the same day gives "08:15". A stamp two days
     * back, or on any later day, gives the full "yyyy-MM-dd HH:mm" form.
     */
    public String formatTime(long time, long now) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(new Date(time));
        Calendar cNow = Calendar.getInstance();
        cNow.setTime(new Date(now));
        Calendar cYesterday = Calendar.getInstance();
        cYesterday.setTime(new Date(now));
        // Subtracting from DAY_OF_YEAR also rolls the year back, so on the first day of a year
        // yesterday is the last day of the previous year and the year check below still matches.
        cYesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (c1.get(Calendar.DAY_OF_YEAR) == cYesterday.get(Calendar.DAY_OF_YEAR)
                && c1.get(Calendar.YEAR) == cYesterday.get(Calendar.YEAR)) {
            return context.getString(R.string.yestoday) + " " + timeFormat.format(time);
        }
        if (c1.get(Calendar.DAY_OF_YEAR) == cNow.get(Calendar.DAY_OF_YEAR)
                && c1.get(Calendar.YEAR) == cNow.get(Calendar.YEAR)) {
            return timeFormat.format(time);
        }
        return dateTimeFormat.format(time);
    }

    /**
     * Called only from the confirmation text's click handler; removing the item and refreshing the
     * list are up to the implementation.
     */
    public interface DeleteListener {
        void onDelete(long approvalId, long approvalType, ApprovalCardResponse.Approval cards);
    }

    /**
     * Two-step delete for one row: the first tap on the icon hides it and fades in the
     * confirmation text, and only a tap on that text reports the delete.
     */
    private class DeleteClickListener implements View.OnClickListener {
        final ImageView deleteIcon;
        final TextView deleteText;
        final ApprovalCardResponse.Approval approval;

        DeleteClickListener(ImageView deleteIcon, TextView deleteText,
                            ApprovalCardResponse.Approval approval) {
            this.deleteIcon = deleteIcon;
            this.deleteText = deleteText;
            this.approval = approval;
        }

        @Override
        public void onClick(View v) {
            deleteIcon.setVisibility(View.GONE);
            deleteText.setVisibility(View.VISIBLE);
            // Fades the text from fully transparent to opaque over 500 ms, easing in and out.
            AlphaAnimation a = new AlphaAnimation(0, 1);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(500l);

            deleteText.setAnimation(a);
            a.start();

            // The text's listener is set here rather than at bind time, so the text can trigger a
            // delete only after the icon has been tapped for this item.
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteListener.onDelete(approvalId, approvalType, approval);
                }
            });
        }
    }
}
