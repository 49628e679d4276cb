/*
 * Shows the contents of one directory path, filtered by a file type, as a list of folders and
 * selectable files. Arguments are packed by newInstance and read back in onCreate, which also
 * registers on the event bus and links the fragment to a host FileActivityHandle. The view starts
 * in a loading state and asks FileDataLoader for the path; onGetFileData then shows either the
 * list or the empty view, but only for an event matching this fragment's path, type and loadType.
 * Tapping a folder asks the host to enter it. File rows toggle selection through the host's
 * add/remove calls, and tapping a file's icon opens the detail screen. setFilterParams swaps the
 * path and sets flags that the next un-hide acts on.
 */
package com.baidu.hi.file.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.data.FileDataLoader;
import com.baidu.hi.file.entity.FileEntry;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.file.view.FileActivityHandle;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表Fragment
 */
public class FileListFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {

    /**
     * Must not be null: onCreate throws when the argument is missing, and onGetFileData calls
     * path.equals.
     */
    private String path;        // 需要载入的路径
    private ListView listView;  // 列表View
    private Activity activity;  // 当前的Activity
    private TextView pathView;  // 路径提示View
    private ProgressBar progressbar; // 读取数据的提示
    private RelativeLayout emptyView; // 没有数据的提示
    private FileListAdapter listAdapter; // 文件列表的数据适配器
    private FileType fileType;           // 文件类型
    private boolean showPath;   // 是否需要显示路径View
    /**
     * Both flags are read by onHiddenChanged on the next un-hide and cleared there;
     * setFilterParams sets them again.
     */
    private boolean needInitViews = true;
    private boolean needLoadData = true;

    /**
     * Stays null when the host activity does not implement FileActivityHandle.
     */
    FileActivityHandle activityHandle;

    /**
     * The keys must match those read in onCreate; fileType is stored as its code and rebuilt with
     * FileType.parse.
     */
    public static FileListFragment newInstance(String path, FileType fileType, boolean showPath) {
        FileListFragment fragment = new FileListFragment();

        Bundle args = new Bundle(3);
        args.putString("path", path);
        args.putInt("file_type", fileType.getCode());
        args.putBoolean("show_path", showPath);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers on the bus before reading the arguments. Everything else is set only when
     * arguments exist, so a fragment built without newInstance keeps a null path and type.
     */
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HiApplication.getEventBus().register(this);

        if (getArguments() != null) {
            path = getArguments().getString("path");
            if (path == null) {
                throw new RuntimeException("paramter path should not be null");
            }
            fileType = FileType.parse(getArguments().getInt("file_type"));
            showPath = getArguments().getBoolean("show_path");

            if (getActivity() instanceof FileActivityHandle) {
                activityHandle = (FileActivityHandle) getActivity();
            }
            activity = getActivity();
            if (activityHandle != null) {
                activityHandle.setFragmentHandle(this);
            }

            // Worked out once at creation, so every row is labelled relative to the day the
            // fragment was created.
            today = DateUtil.getToday();
            yesterday = DateUtil.getYesterday();
            dayBeforeYesterday = DateUtil.getDayBeforeYesterday();
        }
    }

    /**
     * Builds the list with an empty adapter, so getCount is 0 until data arrives. It shows the
     * loading state and starts the first load right away.
     */
    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle paramBundle) {
        View view = inflater.inflate(R.layout.fragment_file_list_layout, group, false);
        listView = (ListView) view.findViewById(R.id.list_file_list);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_list_view);
        progressbar = (ProgressBar) view.findViewById(R.id.loading);
        pathView = (TextView) view.findViewById(R.id.path);
        View divider = view.findViewById(R.id.divider);
        List<FileEntry> fileList = new ArrayList<>();
        listAdapter = new FileListAdapter(activity, fileList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        if (!showPath) {
            pathView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // The progress bar is shown before the load starts, so onGetFileData always has a loading
        // state to replace.
        initViews();
        loadFileList();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The host may show several fragments in turn, so each un-hide re-registers this one as the
     * handle the chooser refreshes. Init and reload run only if setFilterParams asked for them,
     * and each runs once per request because its flag is cleared.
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
            loadFileList();
            needLoadData = false;
        }
    }

    @Override

    public void onDestroy() {
        super.onDestroy();
        HiApplication.getEventBus().unregister(this);
    }

    /**
     * 更新路径，以及下次显示时是否重新初始化界面和重新载入数据
     */
    public void setFilterParams(String path, int param1, int param2, boolean needInitViews, boolean needLoadData) {
        // The new path takes effect only through a later loadFileList, which runs when
        // needLoadData is true and the fragment is shown again. param1 and param2 are not stored.
        this.path = path;
        this.needInitViews = needInitViews;
        this.needLoadData = needLoadData;
    }

    /**
     * Only folder rows react here. File rows get their own click listener in getView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry fileEntry = listAdapter.fileList.get(position);
        if (fileEntry.isFolder) {
            if (TextUtils.isEmpty(fileEntry.filePath)) {
                LogUtil.e("FileSendChooseListFragment", "initListener-fileList.get-null");
            } else {
                activityHandle.enterFragment(fileEntry.filePath);
            }
        }
    }

    @Override
    public void refresh() {

    }

    /**
     * Leaves the progress bar and the list visible and the empty view hidden until results arrive.
     */
    private void initViews() {
        hideAllViews();
        progressbar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns nothing. The list is filled only when onGetFileData receives a matching
     * FileDataRetEvent.
     */
    private void loadFileList() {
        FileDataLoader dataLoader = new FileDataLoader();
        dataLoader.loadFiles(path, fileType);
    }

    private void hideAllViews() {
        progressbar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Every registered fragment receives every FileDataRetEvent, so this one keeps only events
     * whose path and file type equal its own, whose loadType is 102, and whose list is non-null.
     * Any other event, including one for a path replaced by setFilterParams, is ignored.
     */
    @Subscribe

    public void onGetFileData(FileDataRetEvent dataRetEvent) {
        if (dataRetEvent == null) {
            return;
        }

        if (dataRetEvent.fileList != null && !TextUtils.isEmpty(dataRetEvent.path)
                && dataRetEvent.loadType == 102 && path.equals(dataRetEvent.path)
                && fileType == dataRetEvent.fileType) {

            hideAllViews();
            pathView.setText(dataRetEvent.path);

            // An empty result shows only the empty view. The adapter keeps its previous list, but
            // that list stays hidden.
            if (dataRetEvent.fileList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                listAdapter.fileList = dataRetEvent.fileList;
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * fileList is replaced as a whole by onGetFileData and is never edited in place. Row selection
     * is kept in the host, and entry.isSelected mirrors it.
     */
    private class FileListAdapter extends BaseAdapter {
        final Context context;
        final LayoutInflater inflater;
        List<FileEntry> fileList;

        FileListAdapter(Context context, List<FileEntry> fileList) {
            this.context = context;
            this.fileList = fileList;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        // 位置越界时返回最后一项
        public FileEntry getFileItem(int position) {
            // Out-of-range positions give the last entry instead of failing. With 3 entries,
            // position 1 gives index 1 and position 5 gives index 2. A negative position, a null
            // list or an empty list gives null.
            FileEntry fileEntry = null;
            int count;
            if (position >= 0 && fileList != null && (count = fileList.size()) > position) {
                fileEntry = fileList.get(position);
            } else if (position >= 0 && fileList != null && (count = fileList.size()) != 0) {
                fileEntry = fileList.get(count - 1);
            }

            return fileEntry;
        }

        @Override
        public Object getItem(int position) {
            return getFileItem(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A new row gets the holder subclass that matches its view type. A recycled row gets its
         * holder back from the tag that createView set. Only file rows (type 1) get the whole-row
         * select listener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                if (getItemViewType(position) == 1) {
                    holder = new FileViewHolder();
                } else {
                    holder = new FolderViewHolder();
                }
                convertView = holder.createView(null, parent);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bindData(position);
            holder.bindActions(position);

            if (getItemViewType(position) == 1) {
                bindSelectListener(convertView, holder, position);
            }

            return convertView;
        }

        /**
         * Reads fileList when the click happens, not when the listener is bound. A row still bound
         * to an old position uses the current list at that index.
         */
        private void bindSelectListener(View view, final ViewHolder holder, final int position) {

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileEntry currFileEntry = fileList.get(position);

                    // Counts a file as selected if either the local flag or the host says so. The
                    // UI and the flag change only when the host returns 31 for a remove or 21 for
                    // an add, so any other return leaves the row as it was.
                    if (currFileEntry.isSelected || activityHandle.isFileElementSelected(currFileEntry.filePath)) {
                        if (activityHandle.removeFileElement(currFileEntry.filePath) == 31) {
                            holder.setSelected(false);
                            currFileEntry.isSelected = false;
                        }
                    } else {
                        if (activityHandle.addFileElement(currFileEntry.filePath) == 21) {
                            holder.setSelected(true);
                            currFileEntry.isSelected = true;
                        }
                    }
                }
            });
        }

        /**
         * Folders are type 0 and files type 1. Together with getViewTypeCount returning 2, this
         * makes the ListView hand back a recycled view of the same type, so the holder taken from
         * the tag is the right subclass.
         */
        @Override
        public int getItemViewType(int position) {
            return fileList.get(position).isFolder ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Each row view owns one holder, linked through the view tag. getView calls bindData and
         * then bindActions on every bind.
         */
        private abstract class ViewHolder {
            protected abstract View createView(View convertView, ViewGroup viewGroup);

            protected abstract void bindData(int position);

            protected abstract void bindActions(int position);

            protected abstract void setSelected(boolean isChecked);
        }

        class FileViewHolder extends ViewHolder {

            LinearLayout selectContainer;
            CheckBox checkBox;
            SimpleDraweeView iconView;
            TextView nameView;   // 文件名
            TextView infoView;   // 文件大小
            TextView timeView; // 文件的创建时间

            public int getLayoutId() {
                return R.layout.file_item;
            }

            /**
             * The passed-in view is ignored and a new row is inflated. If the inflater is null,
             * the incoming value is returned and no tag is set.
             */
            @Override
            public View createView(View view, ViewGroup viewGroup) {
                if (inflater != null) {
                    view = inflater.inflate(getLayoutId(), viewGroup, false);

                    selectContainer = (LinearLayout) view.findViewById(R.id.file_selected_container);
                    checkBox = (CheckBox) view.findViewById(R.id.file_selected);
                    iconView = (SimpleDraweeView) view.findViewById(R.id.file_icon);
                    nameView = (TextView) view.findViewById(R.id.file_name);
                    infoView = (TextView) view.findViewById(R.id.item_info);
                    timeView = (TextView) view.findViewById(R.id.item_time);
                    view.setTag(this);
                }
                return view;
            }

            @Override
            public void bindData(final int position) {

                final FileEntry entry = fileList.get(position);

                if (entry == null) {
                    LogUtil.e("FileSendChooseListFragment.FileListAdapter", "initItemView-fileList.get-null");
                    return;
                }

                // Checked state comes from the host's selection, not from entry.isSelected, so a
                // recycled row shows the state of its current file.
                if (activityHandle != null && activityHandle.isFileElementSelected(entry.filePath)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                int iconResId = FileUtil.getFileIconResId(entry.fileType);
                String url = FileUtil.getIconUrl(entry.filePath);
                // A missing icon URL becomes an empty string before ImageLoader receives it.
                if (url == null) {
                    url = "";
                }
                ImageLoader.getInstance().loadFileImage(iconView, entry.fileName, url, iconResId, null);

                // Same toggle rule as bindSelectListener, but it captures this entry directly
                // instead of looking it up by position at click time.
                selectContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (entry.isSelected || activityHandle.isFileElementSelected(entry.filePath)) {
                            if (activityHandle.removeFileElement(entry.filePath) == 31) {
                                checkBox.setChecked(false);
                                entry.isSelected = false;
                            }
                        } else {
                            if (activityHandle.addFileElement(entry.filePath) == 21) {
                                checkBox.setChecked(true);
                                entry.isSelected = true;
                            }
                        }
                    }
                });

                nameView.setText(entry.fileName);
                infoView.setText(Formatter.formatFileSize(context, entry.fileSize));
                // createTime formatted as yyyy-MM-dd is compared with the three stored day
                // strings. Today shows HH:mm, the next two days show fixed labels, and older files
                // show the date without its first two year digits, so yyyy-MM-dd becomes yy-MM-dd.
                // If the formatting throws, the current time is shown.
                try {
                    String dateStr = DateUtil.formatTime(entry.createTime, "yyyy-MM-dd");
                    if (dateStr.equals(today)) {
                        timeView.setText(DateUtil.formatTime(entry.createTime, "HH:mm"));
                    } else if (dateStr.equals(yesterday)) {
                        timeView.setText(R.string.yestoday);
                    } else if (dateStr.equals(dayBeforeYesterday)) {
                        timeView.setText(R.string.day_before_yestoday);
                    } else {
                        timeView.setText(dateStr.substring(2));
                    }
                } catch (Exception e) {
                    timeView.setText(DateUtil.formatTime(System.currentTimeMillis(), "HH:mm"));
                }

            }

            /**
             * The icon opens the detail screen. FShareActivity.setFShareFile is called before
             * startActivity, and chatInformation is cleared first, so the new screen reads this
             * file with no chat context. The file is marked FINISHED because it already exists
             * locally.
             */
            @Override
            public void bindActions(final int position) {
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FShareFile fShareFile = new FShareFile();
                        FileEntry item = fileList.get(position);
                        if (item != null) {
                            fShareFile.fileName = item.fileName;
                            fShareFile.fileSize = item.fileSize;
                            fShareFile.fileType = item.fileType;
                            fShareFile.filePath = item.filePath;
                            fShareFile.status = FileStatus.FINISHED;

                            FShareActivity.chatInformation = null;
                            Intent intent = new Intent();
                            intent.setClass(context, FShareActivity.class);

                            // 详情界面
                            FShareActivity.setFShareFile(fShareFile);
                            context.startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void setSelected(boolean isChecked) {
                checkBox.setChecked(isChecked);
            }
        }

        /**
         * Folder rows only bind an icon and a name. Selection and actions are empty because folder
         * taps go through onItemClick.
         */
        class FolderViewHolder extends ViewHolder {

            SimpleDraweeView iconView;
            TextView nameView;   // 文件夹名

            public int getLayoutId() {
                return R.layout.folder_item;
            }

            @Override
            public View createView(View convertView, ViewGroup viewGroup) {
                View view = null;
                if (inflater != null) {
                    view = inflater.inflate(getLayoutId(), viewGroup, false);
                    iconView = (SimpleDraweeView) view.findViewById(R.id.file_icon);
                    nameView = (TextView) view.findViewById(R.id.file_name);
                    view.setTag(this);
                }
                return view;
            }

            @Override
            public void bindData(final int position) {
                FileEntry entry = fileList.get(position);
                if (entry == null) {
                    LogUtil.e("FileSendChooseListFragment.FileListAdapter", "initItemView-fileList.get-null");
                    return;
                }

                // The resource icon is decoded at the px_45 dimension in both axes instead of full
                // size.
                final int px_45 = iconView.getResources().getDimensionPixelSize(R.dimen.px_45);
                ResizeOptions resizeOptions = new ResizeOptions(px_45, px_45);
                ImageLoader.getInstance().loadResourceImage(R.drawable.file_icon_folder, resizeOptions, iconView);

                nameView.setText(entry.fileName);
            }

            @Override
            public void bindActions(final int position) {

            }

            @Override
            public void setSelected(boolean isChecked) {

            }
        }

    }

    // 用于判断文件时间显示方式的日期字符串
    String today;
    /**
     * bindData matches these by string equality against createTime formatted as yyyy-MM-dd.
     */
    String yesterday;
    String dayBeforeYesterday;
}
