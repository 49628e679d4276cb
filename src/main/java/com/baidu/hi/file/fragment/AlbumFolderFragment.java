/*
 * Lists album folders and lets the user open one. When its view is created it shows a progress bar
 * and asks FileDataLoader to load the folders. The result comes back later as a FileDataRetEvent
 * on the application event bus, which the fragment joins in onCreate and leaves in onDestroy. The
 * handler keeps only events with load type 102 and path "virtual_album", then shows either the
 * empty view or the list. A tap on a folder passes that folder's id to the host activity's
 * FileActivityHandle.
 */
package com.baidu.hi.file.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.Album;
import com.baidu.hi.file.data.FileDataLoader;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FileActivityHandle;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.squareup.otto.Subscribe;

import java.util.List;

public class AlbumFolderFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {
    /**
     * Built in onCreateView before the adapter draws any row, and used for every thumbnail so
     * images decode at one square size.
     */
    ResizeOptions imageResizeOptions;
    private FolderAdapter folderAdapter;

    private Activity activity;
    private String path;

    private ListView listView;
    private ProgressBar progressbar;
    private RelativeLayout emptyView;

    private FileActivityHandle activityHandle;
    /**
     * These two flags are read by onHiddenChanged. Each one triggers at most one rerun and is then
     * cleared; init can set them again.
     */
    private boolean needInitViews = true;
    private boolean needLoadFolders = true;

    /**
     * The path goes into the arguments bundle, so the framework restores it when it recreates the
     * fragment, and onCreate reads it back.
     */
    public static AlbumFolderFragment newInstance(final String path){
        AlbumFolderFragment fragment = new AlbumFolderFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("path", path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers for FileDataRetEvent delivery to onGetFileData; the matching unregister is in
        // onDestroy.
        HiApplication.getEventBus().register(this);

        Bundle bundle = getArguments();
        // If arguments exist they must carry a path. Without arguments, path keeps whatever init
        // assigned.
        if (bundle != null) {
            path = bundle.getString("path");

            if (path == null) {
                throw new RuntimeException("paramter path should not be null");
            }
        }

        if (getActivity() instanceof FileActivityHandle) {
            activityHandle = (FileActivityHandle) getActivity();
        }

        activity = getActivity();
        if (activityHandle != null) {
            activityHandle.setFragmentHandle(this);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_album_layout, container, false);
        listView = (ListView) view.findViewById(R.id.list_main);
        progressbar = (ProgressBar) view.findViewById(R.id.loading);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_list_view);
        // The adapter starts with a null list, so getCount returns 0 and the list stays empty
        // until an event supplies folders.
        folderAdapter = new FolderAdapter(activity, null);
        listView.setAdapter(folderAdapter);

        listView.setOnItemClickListener(this);

        // One dimension serves as both width and height, which gives square thumbnail decoding.
        int cardImageWidth  = getResources().getDimensionPixelSize(R.dimen.px_105);
        imageResizeOptions = new ResizeOptions(cardImageWidth, cardImageWidth);

        // Unlike onHiddenChanged, this shows the spinner and starts a load on every view creation,
        // whatever the flags say.
        initViews();
        loadFolders();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Each time the fragment becomes visible it takes the handle back and refreshes the
        // preview, because another fragment may have claimed the handle meanwhile.
        if (!hidden && activityHandle != null) {
            activityHandle.setFragmentHandle(this);
            activityHandle.updatePreviewView();
        }

        if (!hidden && needInitViews) {
            initViews();
            needInitViews = false;
        }

        if (!hidden && needLoadFolders) {
            loadFolders();
            needLoadFolders = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HiApplication.getEventBus().unregister(this);
    }

    /**
     * Only path and the two flags are stored; they decide whether the next showing reinitialises
     * the views and reloads.
     */
    public void init(final String path,
                     final int loadType,
                     final int pageSize,
                     final boolean needInitViews,
                     final boolean needLoadFolders) {
        this.path = path;
        this.needInitViews = needInitViews;
        this.needLoadFolders = needLoadFolders;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position indexes the adapter list directly. The id becomes a string by
        // concatenation, so id 42 is passed as "42".
        Album album = folderAdapter.folders.get(position);
        if (album != null) {
            activityHandle.enterFragment("" + album.id);
        }
    }


    @Override
    public void refresh() {
    }

    private void initViews() {
        //隐藏所有内容并显示加载进度
        hideViews();
        progressbar.setVisibility(View.VISIBLE);
    }

    private void loadFolders() {
        FileDataLoader fileDataLoader = new FileDataLoader();
        fileDataLoader.loadAlbumFolders(activity);
    }

    private void hideViews() {
        progressbar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Subscribe
    public void onGetFileData(FileDataRetEvent event) {
        // Events with no folder list are ignored. Events for any other load type or path are
        // dropped before the views change, because the bus also delivers events meant for other
        // screens.
        if (event != null && event.folderList != null) {
            if (event.loadType != 102) {
                return;
            }
            //验证数据合法性
            if (!event.path.equals("virtual_album")) {
                return;
            }

            // Hiding everything first clears the spinner, so only the empty view or only the list
            // ends up visible.
            hideViews();
            if (event.folderList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                // The list is replaced by reference, not copied, and notifyDataSetChanged makes
                // the ListView read it again.
                folderAdapter.folders = event.folderList;
                folderAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adapts a list of Album objects to rows that show a cover, a name and a count. The list field
     * is assigned directly by the event handler.
     */
    private class FolderAdapter extends BaseAdapter {
        List<Album> folders;

        private final Context context;

        private LayoutInflater inflater;

        FolderAdapter(final Context context, final List<Album> folders) {
            this.context = context;
            this.folders = folders;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return folders == null ? 0 : folders.size();
        }

        @Override
        public Object getItem(int position) {
            // A negative position or a null list gives null. A position past the end is clamped to
            // the last item; for example, with size 3, position 5 returns index 2. An empty list
            // gives null.
            if (position < 0 || folders == null) {
                return null;
            }

            int size = folders.size();
            if (size > position) {
                return folders.get(position);
            }

            return size == 0 ? null : folders.get(size - 1);
        }

        @Override
        public long getItemId(final int position) {
            // A null list gives 0; otherwise the position is used unchecked to read the album id.
            return folders != null ? folders.get(position).id : 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their child views cached in a ViewHolder tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();

                // Fetches the inflater again if it is missing before inflating.
                if (inflater == null) {
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                // Inflates with no parent, which is why the InflateParams lint warning is
                // suppressed above.
                convertView = inflater.inflate(R.layout.photo_folder_item, null);
                holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.photo_folder_cover);
                holder.name = (TextView) convertView.findViewById(R.id.photo_folder_name);
                holder.count = (TextView) convertView.findViewById(R.id.photo_folder_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            Album album = folders.get(position);
            if (album != null) {
                // A cover is loaded only for a nonzero mediaId. Videos load a thumbnail by media
                // id; other albums load their local imagePath.
                if (album.mediaId != 0) {
                    if (album.isVideo) {
                        ImageLoader.getInstance().loadMediaThumb(album.mediaId, imageResizeOptions, holder.cover);
                    }else {
                        ImageLoader.getInstance().loadLocalFile(album.imagePath, imageResizeOptions, holder.cover);
                    }

                }

                // A blank name is set to "" explicitly so a recycled row never shows the previous
                // album's name.
                if (StringUtils2.isNotEmpty(album.name)) {
                    holder.name.setText(album.name);
                } else {
                    holder.name.setText("");
                }

                holder.count.setText(String.format(context.getString(R.string.photo_folders_num), album.count));
            }

            return convertView;
        }

        class ViewHolder {
            SimpleDraweeView cover;
            TextView name;
            TextView count;
        }
    }

}
