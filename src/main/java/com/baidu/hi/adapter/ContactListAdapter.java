/*
 * Lists contacts given as user ids, taking each row's name from a caller-supplied id-to-name map
 * and its avatar from contact records loaded off the main thread. The constructor starts a
 * background task that looks up one contact per id, in order. When the task finishes on the main
 * thread, the list is stored and the view is told to redraw. Until then, rows show their names and
 * an avatar requested with a null URL and id 0.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 转发目标选择界面数据适配器
public class ContactListAdapter extends BaseAdapter {

    /** Told of a tap on a contact row. */
    public interface OnItemClickListener {
        void onItemClick(int pos, Contact2 contact, View view);
    }

    /**
     * Row source for getCount and getItem; position i here matches position i of contacts because
     * loadContacts walks this list in order.
     */
    final List<Long> ids;
    private final Context context;
    private final Map<Long, String> vipPersonName;
    /**
     * Null until the background load delivers; it is written in setContacts on the main thread and
     * read in getView.
     */
    List<Contact2> contacts;

    public ContactListAdapter(Context context, List<Long> ids, Map<Long, String> vipPersonName) {
        this.context = context;
        this.ids = ids;
        this.vipPersonName = vipPersonName;
        initData();
    }

    @Override
    public int getCount() {
        return ids == null ? 0 : ids.size();
    }

    @Override
    public Object getItem(int position) {
        return ids == null ? null : ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.share_target_conversation_item, parent, false);

            holder.avatar = (SimpleDraweeView) convertView
                    .findViewById(R.id.iv_avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The name comes from the map rather than the contact record, so it shows before the load
        // finishes; an id missing from the map sets null text.
        holder.nameText.setText(vipPersonName.get(ids.get(position)));

        long imId = 0;
        String url = null;
        Contact2 contact2;
        // The assignment inside the condition reads this position's contact once; a null entry,
        // from a failed lookup, keeps the defaults.
        if (contacts != null && (contact2 = contacts.get(position)) != null) {
            url = contact2.eappHeadUrl;
            imId = contact2.imId;
        }

        ImageLoader.getInstance().loadFriendAvatar(url, imId, holder.avatar);
        return convertView;
    }

    private void initData() {
        LoadContactsTask loadTask = new LoadContactsTask(this);
        if (loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
        }
    }

    /**
     * Runs on a pool thread; a lookup that returns null is still added, so indexes stay aligned
     * with ids.
     */
    List<Contact2> loadContacts() {
        List<Contact2> contacts = new ArrayList<>();
        for (Long uid : ids) {
            contacts.add(ContactManager3.getInstance().getContact(uid));
        }
        return contacts;
    }

    void setContacts(final List<Contact2> sortedContacts) {
        this.contacts = sortedContacts;
        notifyDataSetChanged();
    }

    static class LoadContactsTask extends AsyncTask<Integer, Integer, List<Contact2>> {
        /**
         * The weak reference lets the adapter be collected if the screen goes away before the task
         * ends; both steps then do nothing.
         */
        private final WeakReference<ContactListAdapter> adapterRef;

        LoadContactsTask(final ContactListAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<Contact2> doInBackground(final Integer... params) {
            ContactListAdapter adapter = adapterRef.get();
            if (adapter != null) {
                return adapter.loadContacts();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final List<Contact2> contacts) {
            deliverContacts(contacts);
        }

        protected void deliverContacts(final List<Contact2> contacts) {
            ContactListAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.setContacts(contacts);
            }
        }
    }

    static class ViewHolder {
        SimpleDraweeView avatar; // 显示头像
        TextView nameText;
    }
}
