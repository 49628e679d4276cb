/*
 * Shows a grid of picture or video thumbnails for one path and lets the user tick items for
 * sending. newInstance packs path, loadType and dataType into the arguments. onCreate unpacks
 * them, registers on the app event bus and derives dataType whenever loadType is not 102.
 * onCreateView sizes the grid and asks FileDataLoader for data. The results come back as a
 * FileDataRetEvent on the bus, and onGetFileData fills them into PhotoAdapter only if they match
 * this fragment's path and types. Ticks go through the host's FileActivityHandle and are mirrored
 * into FileSelectionManager; a tap opens PreviewMediaFileForSend with the whole list.
 */
package com.baidu.hi.file.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PhotoCache;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.data.FileDataLoader;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.selection.FileSelectionManager;
import com.baidu.hi.file.view.FileActivityHandle;
import com.baidu.hi.file.view.PreviewMediaFileForSend;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ScreenMetrics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PhotoListFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {
    Activity activity;

    /**
     * Together, path, loadType and dataType decide which loader results onGetFileData accepts;
     * updateArguments can change all three.
     */
    private String path;
    private int loadType;
    private int dataType;

    FileActivityHandle activityHandle;

    private GridView gridView;
    private RelativeLayout emptyView;
    private ProgressBar progressbar;
    private PhotoAdapter adapter;

    /**
     * Both flags start true and are cleared only in onHiddenChanged, so a reveal after
     * updateArguments with true flags re-inits the views and reloads once.
     */
    private boolean needInitViews = true;
    private boolean needLoadData = true;

    private boolean isWebApp = false;
    
    private boolean isInputBar = false;

    /**
     * Copied from the host once in onCreate and passed as intent extras with every preview.
     */
    private long mChatImid;
    private int mChatType;

    public void setWebApp(boolean isWebApp) {
        this.isWebApp = isWebApp;
    }

    public void setInputBar(boolean isInputBar) {
        this.isInputBar = isInputBar;
    }

    // Decode size of the grid thumbnails, one grid cell square
    ResizeOptions resizeOptions = null;

    /**
     * path must be non-empty, or onCreate throws.
     */
    public static PhotoListFragment newInstance(String path, int loadType, int dataType) {
        PhotoListFragment fragment = new PhotoListFragment();

        Bundle args = new Bundle(3);
        args.putString("path", path);
        args.putInt("load_type", loadType);
        args.putInt("data_type", dataType);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here lets this fragment receive loader events; the matching unregister is in
        // onDestroy.
        HiApplication.getEventBus().register(PhotoListFragment.this);

        Bundle bundle = getArguments();
        path = bundle.getString("path");

        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("paramter path should not be null");
        }

        loadType = bundle.getInt("load_type", -1);

        // With loadType 102, dataType is taken from the arguments. Any other loadType ignores the
        // argument and derives dataType from the path: "0" gives 201, anything else 202. For
        // example, newInstance("0", 101, 202) ends with dataType 201.
        if(loadType == 102) {
            dataType = bundle.getInt("data_type", -1);
        } else {
            if(path.equals("0")) {
                dataType = 201;
            } else {
                dataType = 202;
            }
        }
        activity = getActivity();

        if(activity instanceof FileActivityHandle) {
            activityHandle = (FileActivityHandle) activity;
        }

        if(activityHandle != null) {
            activityHandle.setFragmentHandle(this);
            mChatImid = activityHandle.getChatImid();
            mChatType = activityHandle.getChatType();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_file_pic_layout, container, false);

        gridView = (GridView) rootView.findViewById(R.id.grid);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_list_view);
        progressbar = (ProgressBar) rootView.findViewById(R.id.loading);

        int level = ScreenMetrics.getInstance().getDensityLevel();
        // Three columns at density level 1 or lower, four above that.
        final int columns = level <= 1 ? 3 : 4;

        gridView.setNumColumns(columns);
        int padding = getResources().getDimensionPixelSize(R.dimen.gridview_divider_padding);
        // Each cell's width is the screen width minus the gaps between columns, split evenly. For
        // example, a 1080 px screen with 3 columns and 6 px padding gives (1080 - 2 * 6) / 3 =
        // 356, which is used for both decode dimensions.
        int imageWidth = (ScreenMetrics.getInstance().getScreenWidth() - ((columns - 1) * padding)) / columns;
        resizeOptions = new ResizeOptions(
                imageWidth,
                imageWidth
        );

        // The adapter starts empty; onGetFileData later swaps in the loaded list.
        adapter = new PhotoAdapter(activity, new ArrayList<Photo>());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // The views are set up before loadData, because a loader result handled in onGetFileData
        // touches gridView and emptyView.
        initViews();
        loadData();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden && activityHandle != null) {
            activityHandle.setFragmentHandle(this);
        }
        // Order matters here: initViews puts up the progress bar first, and then loadData requests
        // the data that replaces it.
        if(!hidden && needInitViews) {
            initViews();
            needInitViews = false;
        }
        if(!hidden && needLoadData) {
            loadData();
            needLoadData = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HiApplication.getEventBus().unregister(PhotoListFragment.this);

    }

    public void updateArguments(String path, int loadType, int dataType, boolean needInitViews,
                                boolean needLoadData) {
        // Only stores the new values; no reload happens here. The reload runs on the next reveal
        // through onHiddenChanged when the flags are true. dataType follows the same rule as in
        // onCreate.
        this.path = path;
        this.needInitViews = needInitViews;
        this.needLoadData = needLoadData;
        this.loadType = loadType;
        if(loadType == 102) {
            this.dataType = dataType;
        } else {
            // When loadType is not 102, path must be non-null here, because equals is called on
            // it.
            if(path.equals("0")) {
                this.dataType = 201;
            } else {
                this.dataType = 202;
            }
        }
    }

    @Override
    public void refresh() {
        // Only rebinds the visible cells, so ticks changed elsewhere are redrawn; it does not
        // reload any data.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    private void initViews() {
        hideViews();
        // Loading state: the grid and the progress bar are visible and the empty view is hidden.
        progressbar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
    }

    private void loadData() {
        // loadType 101 treats path as a numeric folder id: 0 loads the video folder and any other
        // id loads that folder. A path that does not parse returns without a request, so no event
        // arrives and the progress bar stays visible.
        if(loadType == 101) {
            long folerId = 0;
            try {
                folerId = Long.parseLong(path);
            } catch (Exception e) {
                return;
            }

            if(folerId == 0) {
                new FileDataLoader().loadVideoFolder(activity);
            } else {
                new FileDataLoader().loadFolder(activity, folerId);
            }
        } else {
            // Any other loadType loads by dataType: 202 requests pictures under path, and any
            // other value requests videos.
            if(dataType == 202) {
                new FileDataLoader().loadPictures(activity, path);
            } else {
                new FileDataLoader().loadVideos(activity, path);
            }
        }

    }

    private void hideViews() {
        gridView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);
    }

    private void updatePreview() {
        // Rebuilds the selection manager from the host's selection. Each loaded photo whose path
        // the host reports as selected is marked checked and added again.
        for(Photo photo : adapter.photoList) {
            if(activityHandle.isFileElementSelected(photo.path)) {
                photo.isChecked = true;
                FileSelectionManager.getInstance().addPhoto(photo);
            }
        }
        activityHandle.updatePreviewView();
    }

    @Subscribe
    public void onGetFileData(FileDataRetEvent e) {
        // The bus delivers every loader result to every registered instance, such as both the
        // picture and the video tab. Only an event with this fragment's loadType, dataType and
        // path is taken.
        if(e == null || e.photoList == null || loadType != e.loadType ||
                dataType != e.dataType || !path.equals(e.path)) {
            return;
        }
        hideViews();

        // An empty result shows the empty view and also replaces the adapter's list.
        if(e.photoList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            adapter.photoList = e.photoList;
            adapter.notifyDataSetChanged();
        } else {
            gridView.setVisibility(View.VISIBLE);
            adapter.photoList = e.photoList;
            adapter.notifyDataSetChanged();
        }

        // The manager is cleared before updatePreview, so afterwards it holds only photos from the
        // new list that the host still has selected.
        FileSelectionManager.getInstance().clearPhotos();
        updatePreview();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Photo photo = null;
        if(adapter.photoList != null) {
            photo = adapter.photoList.get(position);
        }
        if(photo != null){
            // The whole list goes to the preview, not only the tapped item, together with the
            // tapped position.
            Photo[] photos = new Photo[adapter.photoList.size()];
            adapter.photoList.toArray(photos);

            // The handle reaches the preview through a static field on the preview class, not
            // through the intent.
            PreviewMediaFileForSend.activityHandle = activityHandle;
            Intent intent = new Intent(activity, PreviewMediaFileForSend.class);
            intent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", mChatImid);
            intent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", mChatType);
            // The photo array is stored in PhotoCache under the intent's hash code, and only that
            // key goes into the extras.
            PhotoCache.putPhotos(intent.hashCode(), photos);
            intent.putExtra("key_images_array_id", intent.hashCode());
            intent.putExtra("key_image_position", position);
            intent.putExtra("isWebApp", isWebApp);
            intent.putExtra("isInputBar", isInputBar);

            startActivity(intent);
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        LayoutInflater inflater;
        final Context context;
        List<Photo> photoList;

        PhotoAdapter(Context context, List<Photo> photoList) {
            super();
            this.context = context;
            this.photoList = photoList;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photoList == null ? 0 : photoList.size();
        }

        @Override
        public Object getItem(int position) {
            //设置为null的原因没有数据源 不影响
            return photoList == null ? null : photoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Photo item = photoList.get(position);
            ViewHolder holder;
            // A new cell inflates its child views and caches them in a ViewHolder; a recycled cell
            // reuses the holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                // The constructor sets inflater from the outer activity; this falls back to the
                // adapter's context if that returned null.
                if (inflater == null) {
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = inflater.inflate(R.layout.folder_photo_item, parent, false);
                holder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.folder_photo_image);

                holder.selectedContainer = convertView.findViewById(R.id.folder_photo_image_selected_container);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.folder_photo_image_selected);

                holder.videoIcon = (ImageView) convertView.findViewById(R.id.video_icon);
                holder.durationText = (TextView) convertView.findViewById(R.id.duration_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(item.isVideo) {
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
            } else {
                holder.videoIcon.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }

            // No thumbnail request is made when mediaId is 0.
            if(item.mediaId != 0L) {
                if (item.isVideo) {
                    ImageLoader.getInstance().loadMediaThumb(item.mediaId, resizeOptions,
                            holder.thumbnail);
                } else {
                    ImageLoader.getInstance().loadMediaThumb(item.mediaId, resizeOptions,
                            holder.thumbnail);
                }
            }

            if(item.isVideo && !TextUtils.isEmpty(item.path)) {
                // duration is divided by 1000 before formatting; for example, 65000 becomes 65.
                holder.durationText.setText(VideoEntity.formatDuration(item.duration / 1000L));
            }

            // The check state is set from the host's selection on every bind, because a recycled
            // cell still carries the previous item's state.
            if(activityHandle.isFileElementSelected(item.path)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            final CheckBox checkBox = holder.checkBox;
            // A new listener is attached on every bind, so it captures this position's item and
            // checkbox rather than those of the cell's earlier item.
            holder.selectedContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activityHandle.isFileElementSelected(item.path)) {
                        // The tick changes only when the host returns 31 here, or 21 from
                        // addFileElement below. Any other result leaves the checkbox, the photo
                        // and the manager unchanged.
                        if(activityHandle.removeFileElement(item.path) == 31) {
                            checkBox.setChecked(false);
                            item.isChecked = false;
                            FileSelectionManager.getInstance().removePhoto(item);
                            activityHandle.updatePreviewView();
                        }
                    } else {
                        if(activityHandle.addFileElement(item.path) == 21) {
                            checkBox.setChecked(true);
                            item.isChecked = true;
                            FileSelectionManager.getInstance().addPhoto(item);
                            activityHandle.updatePreviewView();
                        }
                    }
                }
            });


            return convertView;
        }

        class ViewHolder {
            SimpleDraweeView thumbnail;
            View selectedContainer;
            CheckBox checkBox;
            ImageView videoIcon;
            TextView durationText;
        }
    }
}
