/*
 * Binds the member list built by EmailMemberDetailActivity to a ListView. Each row shows the
 * member's address, or the name when the address is empty. Rows are grouped by the MemberInfo type
 * code: a row shows a header label only when it is the first row or its type differs from the row
 * before it. The list must therefore already be ordered by type for each group to get exactly one
 * header. Row views are recycled through a ViewHolder kept in each view's tag.
 */
package com.baidu.hi.email.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.email.R;
import com.baidu.hi.email.ui.EmailMemberDetailActivity;

import java.util.ArrayList;

public class MemberAdapter extends BaseAdapter {

    private static final String TAG = MemberAdapter.class.getSimpleName();
    /**
     * The same list object the activity filled. The adapter reads it by position and never changes
     * it.
     */
    private final ArrayList<EmailMemberDetailActivity.MemberInfo> mMemberList;
    private final Context mContext;
    private final LayoutInflater mInflater;

    static class ViewHolder {
        View typeContainer;
        TextView typeText;
        TextView memberText;
    }

    public MemberAdapter(final Context context, final ArrayList<EmailMemberDetailActivity.MemberInfo> memberList) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mMemberList=memberList;

    }

    @Override
    public int getCount() {
        return mMemberList == null ? 0 : mMemberList.size();
    }

    @Override
    public Object getItem(final int position) {
        return mMemberList == null ? 0 : mMemberList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        ViewHolder mViewHolder;
        View newView = convertView;
        if (newView == null) {
            // Only new rows are inflated and given a holder. Recycled rows reuse the holder read
            // from their tag below.
            newView = mInflater.inflate(R.layout.hi_member_list_item, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.typeContainer = newView.findViewById(R.id.member_type_container);
            mViewHolder.typeText = (TextView) newView.findViewById(R.id.member_type);
            mViewHolder.memberText = (TextView) newView.findViewById(R.id.member);
            newView.setTag(mViewHolder);
        }

        final EmailMemberDetailActivity.MemberInfo currentMember = mMemberList.get(position);
        mViewHolder = (ViewHolder) newView.getTag();

        if (mViewHolder != null) {
            if (!TextUtils.isEmpty(currentMember.address)) {
                mViewHolder.memberText.setText(currentMember.address);
            } else {
                mViewHolder.memberText.setText(currentMember.name);
            }
            Log.d(TAG, "NotifyMail::getView " + position);
            // Compares with the previous row's type. For example, types 0, 1, 1, 2 show a header
            // on rows 0, 1 and 3 and hide it on row 2.
            final boolean showTypeHeader = position == 0
                    || mMemberList.get(position - 1).type != currentMember.type;
            if (showTypeHeader) {
                mViewHolder.typeContainer.setVisibility(View.VISIBLE);
                setTypeLabel(mViewHolder.typeText, currentMember.type);
            } else {
                // Resetting visibility on every bind clears a header left over on a recycled row.
                // GONE also removes the header's space.
                mViewHolder.typeContainer.setVisibility(View.GONE);
            }
        }
        return newView;
    }

    private void setTypeLabel(final TextView typeText, final int type) {

        // Codes 0 to 4 map to the From, To, Cc, Bcc and Reply-To strings. Negative codes and codes
        // above 4 leave the label text unchanged.
        if (typeText == null || type < 0) {
            return;
        }

        switch (type) {
            case 0:
                typeText.setText(mContext.getResources().getString(R.string.member_type_from));
                break;
            case 1:
                typeText.setText(mContext.getResources().getString(R.string.member_type_to));
                break;
            case 2:
                typeText.setText(mContext.getResources().getString(R.string.member_type_cc));
                break;
            case 3:
                typeText.setText(mContext.getResources().getString(R.string.member_type_bcc));
                break;
            case 4:
                typeText.setText(mContext.getResources().getString(R.string.member_type_replyto));
                break;
            default:
                break;
        }
    }
}
