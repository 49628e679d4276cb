/*
 * Shows one check-box row per VIP id, with the name taken from the supplied map and the avatar
 * from the contact cache. The constructor starts LoadContactsTask, which looks up a Contact2 for
 * each id off the main thread and then builds selectables, one ContactItem per id. ids, contacts
 * and selectables stay index-aligned, so a row position indexes all three. Selection is kept in
 * selectables; updateSelected and syncSelected copy an outside ContactItem's state into it and
 * onto that item's view.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.BaseActivity2;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactItem;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * VIP转发人
 */
public class VipPersonAdapter extends BaseAdapter {

	private final Context context;

    /**
     * Row source; its order fixes the order of contacts and selectables.
     */
    final List<Long> ids;

    private final Map<Long, String> vipPersonName;

    /**
     * Null until the load finishes; until then getView draws rows unchecked and without a contact
     * avatar.
     */
    List<Contact2> contacts;

    /**
     * Selection state per row, built by buildSelectables.
     */
    List<ContactItem> selectables;

    /**
     * When set, this activity is finished once the contacts have loaded.
     */
    BaseActivity2 activity;

    public void setActivity(final BaseActivity2 activity) {
        this.activity = activity;
    }

    public VipPersonAdapter(Context context, List<Long> ids, Map<Long, String> vipPersonName) {
		this.context = context;
		this.ids = ids;
		this.vipPersonName = vipPersonName;
		initData();
	}

	@Override
	public int getCount() {
		return this.ids == null ? 0 : this.ids.size();
	}

	@Override
	public Object getItem(int position) {
		return this.ids == null ? null : this.ids.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ContactItem getSelectable(int i) {
        return selectables == null ? null : selectables.get(i);
    }

    /**
     * Linear search by uid that returns the first match or null. Call it only after loading, since
     * it iterates selectables directly.
     */
    public ContactItem findById(long uid) {
        for (ContactItem item : selectables) {
            if (item.getUid() == uid) {
                return item;
            }
        }

        return null;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VipViewHolder holder;
		View result = convertView;
		if (result == null) {
			holder = new VipViewHolder();
		    result = LayoutInflater.from(context).inflate(R.layout.share_multi_target_conversation_item, parent, false);
		    holder.avatar = (SimpleDraweeView) result.findViewById(R.id.iv_avatar);
			holder.nameText = (TextView) result.findViewById(R.id.tv_name);
			holder.checkBox = (CheckBox) result.findViewById(R.id.iv_checkbox);
			holder.checkBox.setVisibility(View.VISIBLE);
			result.setTag(holder);
		} else {
			holder = (VipViewHolder)result.getTag();
		}
		
		if (selectables != null && selectables.get(position).isSelected()) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		holder.nameText.setText(vipPersonName.get(ids.get(position)));
		String avatarUrl = null;
		// Without a loaded contact, the avatar is requested with a null url and id 0.
		long imId = 0;
		if (contacts != null) {
			Contact2 contact = contacts.get(position);
			if (contact != null) {
				avatarUrl = contact.headUrl;
				imId = contact.imId;
			}
		}
		ImageLoader.getInstance().loadFriendAvatar(avatarUrl, imId, holder.avatar);
		return result;
	}

	/**
	 * An inner class rather than a static one, because it reads ids and writes the adapter's
	 * fields; the lint warning is suppressed for that reason.
	 */
	@SuppressLint("StaticFieldLeak")
    class LoadContactsTask extends AsyncTask<Integer, Integer, List<Contact2>> {
	    @Override
        protected List<Contact2> doInBackground(Integer... params) {
            return loadContacts(params);
        }

        @Override
        protected void onPostExecute(List<Contact2> result) {
            onLoaded(result);
        }

        /**
         * Yields one entry per id, with null where the cache has no contact, so positions stay
         * aligned with ids.
         */
        protected List<Contact2> loadContacts(Integer... params) {
            List<Contact2> list = new ArrayList<Contact2>();
            for (Long id : ids) {
                list.add(ContactManager3.getInstance().getContact(id));
            }

            return list;
        }

        /**
         * Runs on the main thread: fills both lists, finishes the activity, then redraws.
         */
        protected void onLoaded(List<Contact2> result) {
            contacts = result;
            selectables = buildSelectables(contacts);
            if (activity != null) {
                activity.finish();
            }
            notifyDataSetChanged();
        }
    }
	
	private void initData() {
        LoadContactsTask task = new LoadContactsTask();
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
	
	/**
	 * Copies item's selected flag to the entry at position and sets the check box of item's view,
	 * whose tag must be the VipViewHolder set by getView.
	 */
	public void updateSelected(int position, ContactItem item) {
        selectables.get(position).setSelected(item.isSelected());
        View view = item.getView();
        if (view != null) {
            VipViewHolder holder = (VipViewHolder)view.getTag();
            if (item.isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }

    }
	
	/**
	 * Works like updateSelected but finds entries by uid, updating every entry with a matching
	 * uid.
	 */
	public void syncSelected(ContactItem item) {
        for (ContactItem i : selectables) {
            if (java.util.Objects.equals(i.getUid(), item.getUid())) {
                i.setSelected(item.isSelected());
                View view = item.getView();
                if (view != null) {
                    VipViewHolder holder = (VipViewHolder)view.getTag();
                    if (item.isSelected()) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }

            }
        }
    }
	
	/**
	 * A null contact still yields an entry so positions stay aligned; its uid is the id at the
	 * current list size. Example: [c0, null] gives the second entry ids.get(1). The result is also
	 * stored in the field.
	 */
	List<ContactItem> buildSelectables(List<Contact2> list) {
        selectables = new ArrayList<ContactItem>();
        for (Contact2 contact : list) {
            if (contact == null) {
                selectables.add(new ContactItem(ids.get(selectables.size()), 1, null));
                continue;
            }
            selectables.add(new ContactItem(Long.valueOf(contact.getImid()), 1
                    , contact.getAvatarUrl()));
        }
        return selectables;
    }
	
	static class VipViewHolder {
	    
	    SimpleDraweeView avatar;
	    
	    TextView nameText;
	    
	    CheckBox checkBox;
	    
	}

}
