/*
 * Shows the root entry list of the file chooser and turns a tap on it into a host navigation to
 * one of four fixed paths. Like FileListFragment, it registers on the event bus in onCreate, links
 * itself to a host FileActivityHandle, and shows a loading state while FileDataLoader.loadRootList
 * runs. onGetFileData accepts only events whose path is "*" with loadType 102 and shows the list
 * or the empty view. setFilterParams only sets the init and reload flags that the next un-hide
 * acts on.
 */
package com.baidu.hi.file.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.data.FileDataLoader;
import com.baidu.hi.file.entity.FileEntry;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FileActivityHandle;
import com.baidu.hi.file.view.FileSendChooser;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 文件选择的主Fragment
 */
public class MainFileFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {

    private ListView listView;  // 列表View
    private RelativeLayout emptyView; // 没有数据的提示
    private ProgressBar progressbar; // 读取数据的提示
    /**
     * Null when the host activity does not implement FileActivityHandle.
     */
    private FileActivityHandle activityHandle;

    private MainListAdapter listAdapter;

    private boolean needInitViews = true;

    private boolean needLoadData = true;

    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HiApplication.getEventBus().register(this);

        if (getActivity() instanceof FileActivityHandle) {
            activityHandle = (FileActivityHandle) getActivity();
        }
        activity = getActivity();

        if (activityHandle != null) {
            activityHandle.setFragmentHandle(this);
        }
    }

    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle paramBundle) {
        View view = inflater.inflate(R.layout.fragment_file_main_layout, group, false);
        listView = (ListView) view.findViewById(R.id.list_main);
        progressbar = (ProgressBar) view.findViewById(R.id.loading);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_list_view);
        // Starts with a null list, so getCount returns 0 until onGetFileData supplies entries.
        listAdapter = new MainListAdapter(activity, null);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        initViews();
        loadRoots();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Re-registers this fragment with the host on each un-hide. Init and reload run once per
     * request from setFilterParams.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && activityHandle != null) {
            // 当fragment从gone-visible时，再次设置本fragment为用于刷新chooser上的布局
            activityHandle.setFragmentHandle(this);
            activityHandle.updatePreviewView();
        }
        if (!hidden && needInitViews) {
            initViews();
            needInitViews = false;
        }
        if (!hidden && needLoadData) {
            loadRoots();
            needLoadData = false;
        }
    }

    @Override

    public void onDestroy() {
        super.onDestroy();
        HiApplication.getEventBus().unregister(this);
    }

    /**
     * The path argument is not stored, because this fragment always loads the root list.
     */
    public void setFilterParams(String oldPath, int param1, int param2, boolean needInitViews, boolean needLoadData) {
        this.needInitViews = needInitViews;
        this.needLoadData = needLoadData;
    }

    /**
     * The path is chosen by row position, not by entry content, so positions 0 to 3 must line up
     * with the order of the list loadRootList delivers. Any other position does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                activityHandle.enterFragment(FileSendChooser.PATH_VIRTUAL_DOWNLOAD);
                break;
            case 1:
                activityHandle.enterFragment("virtual_album");
                break;
            case 2:
                activityHandle.enterFragment(FileSendChooser.PATH_VIRTUAL_MEMORY);
                break;
            case 3:
                activityHandle.enterFragment(FileSendChooser.PATH_VIRTUAL_SD);
                break;
            default:
                break;
        }
    }


    @Override
    public void refresh() {

    }

    private void initViews() {
        hideAllViews();
        progressbar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Gives no result directly. Entries arrive only through onGetFileData.
     */
    private void loadRoots() {
        FileDataLoader dataLoader = new FileDataLoader();
        dataLoader.loadRootList(activity);
    }

    private void hideAllViews() {
        progressbar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }


    /**
     * "*" marks the root list, so events for directory paths meant for FileListFragment instances
     * are ignored. An empty result shows only the empty view.
     */
    @Subscribe

    public void onGetFileData(FileDataRetEvent dataRetEvent) {
        if (dataRetEvent == null) {
            return;
        }
        if (dataRetEvent.fileList != null && "*".equals(dataRetEvent.path)
                && dataRetEvent.loadType == 102) {
            hideAllViews();
            if (dataRetEvent.fileList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                listAdapter.fileList = dataRetEvent.fileList;
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    private class MainListAdapter extends BaseAdapter {

        List<FileEntry> fileList;

        /**
         * The inflater is taken from the fragment's activity field, not from the context argument.
         * getView fetches it again from context if it is null.
         */
        MainListAdapter(Context c, List<FileEntry> files) {
            context = c;
            fileList = files;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();

        }

        @Override
        public Object getItem(int i) {
            return fileList == null ? null : fileList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0.
            return 0;
        }

        /**
         * The holder is created and tagged only for a new view and is read back from the tag when
         * the view is recycled. A null entry leaves the row's previous content untouched.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ItemHolder holder = null;
            if (view == null) {
                holder = new ItemHolder();
                if (inflater == null) {
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                view = inflater.inflate(R.layout.main_foler_item, viewGroup, false);
                holder.iconView = (ImageView) view.findViewById(R.id.file_icon);
                holder.nameView = (TextView) view.findViewById(R.id.file_name);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }
            final FileEntry entry = fileList.get(i);
            if (entry != null) {
                if (!TextUtils.isEmpty(entry.fileName)) {
                    holder.nameView.setText(entry.getFileName());
                }
                holder.iconView.setImageResource(entry.iconResId);
            }
            return view;
        }

        class ItemHolder {

            ImageView iconView;
            TextView nameView;

        }

        /**
         * Not final, so getView can fill it lazily.
         */
        LayoutInflater inflater;

        final Context context;

    }

}
