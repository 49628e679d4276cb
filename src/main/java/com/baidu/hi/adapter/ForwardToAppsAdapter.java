/*
 * Shows the apps that offer an extension for the given function code, each with its logo and
 * extension name. The constructor starts a background task. That task reads every agent from the
 * repository and keeps the agents for which EappConfig returns an extension for func. It sorts
 * them by the extension's configured order and hands the list back to the adapter on the main
 * thread. Until a non-empty result arrives, apps stays null and the list has no rows.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ForwardToAppsAdapter extends BaseAdapter {
    /**
     * Stays null until the load task delivers a non-empty list. getCount and getItem check for
     * null, but getView relies on being asked only for positions below getCount.
     */
    List<EappEntity> apps;
    private final Context context;
    private final int func;

    public ForwardToAppsAdapter(final Context context, int func) {
        this.context = context;
        this.func = func;
        initData();
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps == null ? null : apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder;
        // A row is inflated and its holder stored as the tag only when convertView is null. A
        // recycled row gets its holder back from the tag, and only its logo and name are rebound.
        if (convertView == null) {
            holder = new AppViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.share_target_conversation_item, parent, false);
            holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        String logoUrl = apps.get(position).getLogo();
        ImageLoader.getInstance().loadEappIconDefault(logoUrl, holder.avatar);
        // The label is looked up with the same func that the load task used to select the app.
        holder.nameView.setText(EappConfig.getExtensionName(apps.get(position), "contact_selector", func));
        return convertView;
    }

    private void initData() {
        // The task runs on AsyncTask's shared thread pool instead of the default serial executor.
        LoadAppsTask task = new LoadAppsTask(this, func);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * An empty list is ignored, so an earlier non-empty list stays shown. apps must be non-null,
     * or isEmpty throws.
     */
    void setApps(List<EappEntity> apps) {
        if (!apps.isEmpty()) {
            this.apps = apps;
            notifyDataSetChanged();
        }
    }

    static class AppViewHolder {
        SimpleDraweeView avatar;
        TextView nameView;
    }

    static class LoadAppsTask extends AsyncTask<Integer, Void, List<EappEntity>> {
        /**
         * The reference is weak so a pending task does not keep the adapter and its Context alive.
         * If the adapter is collected first, deliverApps drops the result.
         */
        private final WeakReference<ForwardToAppsAdapter> adapterRef;
        private final int func;

        LoadAppsTask(ForwardToAppsAdapter adapter, int func) {
            this.adapterRef = new WeakReference<>(adapter);
            this.func = func;
        }

        @Override
        protected List<EappEntity> doInBackground(final Integer... integers) {
            LogUtil.d("ForwardToAppsAdapter", "func: " + func);
            // Matching agents keep repository order in intersection. Their extensions are stored
            // by agent id so the sort below can read each order.
            final List<EappEntity> apps = EappAgentRepository.getInstance().getAgents();
            final List<EappEntity> intersection = new ArrayList<>();
            final LongSparseArray<EappExtensionEntity> extByAgentId = new LongSparseArray<>();
            for (final EappEntity eappEntity : apps) {
                final EappExtensionEntity extension = EappConfig.getExtension(eappEntity, this.func);
                if (extension != null) {
                    intersection.add(eappEntity);
                    extByAgentId.put(eappEntity.getAgentId(), extension);
                }
            }
            // Order the apps by the order configured in their extension
            Collections.sort(intersection, new Comparator<EappEntity>() {
                @Override
                public int compare(EappEntity e1, EappEntity e2) {
                    // Every app in intersection has a non-null entry in extByAgentId.
                    // Collections.sort is stable, so for orders 3, 1, 1 the two order-1 apps come
                    // first in repository order, then the order-3 app.
                    return Long.compare(extByAgentId.get(e1.getAgentId()).getExtArgs().getOrder(),
                            extByAgentId.get(e2.getAgentId()).getExtArgs().getOrder());
                }
            });
            return intersection;
        }

        @Override
        protected void onPostExecute(List<EappEntity> list) {
            deliverApps(list);
        }

        protected void deliverApps(List<EappEntity> list) {
            final ForwardToAppsAdapter adapter = this.adapterRef.get();
            if (adapter != null) {
                adapter.setApps(list);
            }
        }
    }
}
