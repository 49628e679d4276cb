/*
 * Builds its views in code: a list of the albums from MediaStoreQuery and, hidden at first, a
 * four-column grid. Tapping an album loads its photos, or all visible videos for a video album,
 * into a new PhotoAdapter and swaps the list for the grid; back swaps them again. The adapter
 * reports checks through photoItemSelected, which keeps the picked paths and enables the done
 * button. Previews start from a copy of this screen's intent, and UIEvent message 12344 closes the
 * screen, so sentHandler is registered in onCreate and unregistered in onDestroy.
 */
package com.baidu.hi.activities.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.hi.adapter.FolderAdapter;
import com.baidu.hi.adapter.PhotoAdapter;
import com.baidu.hi.entity.Album;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.utils.MediaStoreQuery;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The album (ActivityLauncher.startAlbum): the phone's albums (FolderAdapter), then the photos or videos of the one
 * tapped (PhotoAdapter), at most "select_max_count" picked. A tapped photo, or the picked ones, go to
 * PreviewImageDetailsForSend, a tapped video to PreviewVideoDetailsForSend; those send them for the caller
 * ("from_class_name", "select_image_type"), and this screen closes with them (UIEvent 12344).
 */
public class FolderPhotos extends Activity {
    /**
     * Paths of the checked photos, kept without duplicates; here they only decide whether done is
     * enabled.
     */
    private final ArrayList<String> picked = new ArrayList<>();
    private Button done;
    private ListView folders;
    private GridView grid;
    private PhotoAdapter photoAdapter;
    /**
     * Replaced by showAlbum; grid taps index into it, so it must stay the same list the adapter
     * was given.
     */
    private List<Photo> photos = new ArrayList<>();
    private boolean video;
    /**
     * Defaults to 9 when the caller sets no "select_max_count".
     */
    private int maxCount;

    /**
     * Bound to the main looper so finish runs on the UI thread; every message other than 12344 is
     * ignored.
     */
    private final Handler sentHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 12344) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra("select_max_count", 9);
        final List<Album> albums = MediaStoreQuery.getInstance().getAlbumList(this, 1000);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        folders = new ListView(this);
        folders.setAdapter(new FolderAdapter(this, albums));
        folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showAlbum(albums.get(position));
            }
        });
        // Height 0 with weight 1 lets the list, and the grid that shares the space, fill what the
        // done button leaves.
        root.addView(folders, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setVisibility(View.GONE);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A video is previewed alone. A photo opens the preview on the whole album,
                // starting at the tapped position.
                if (video) {
                    preview(photos.get(position));
                } else {
                    preview(photos.toArray(new Photo[0]), position);
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        done = new Button(this);
        done.setText(android.R.string.ok);
        done.setEnabled(false);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the photos to the preview in the order they were picked, starting at the
                // first.
                preview(photoAdapter.getSortedPhotos(PreviewImageDetailsForSend.FLAG_IMAGE_SELECTED_ORDER), 0);
            }
        });
        root.addView(done);
        setContentView(root);
        // Paired with the unregister in onDestroy.
        UIEvent.getInstance().registerHandler(sentHandler);
    }

    @Override
    protected void onDestroy() {
        UIEvent.getInstance().unregisterHandler(sentHandler);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // From an album's grid, back returns to the album list instead of closing; the picks are
        // kept until another album is opened.
        if (grid.getVisibility() == View.VISIBLE) {
            grid.setVisibility(View.GONE);
            folders.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackPressed();
    }

    /** The album's photos, or all videos for the video album. */
    void showAlbum(Album album) {
        video = album.isVideo;
        photos = video ? MediaStoreQuery.getInstance().getVisibleVideos(this)
                : MediaStoreQuery.getInstance().getPhotosInBucket(this, album.bucketId);
        // A new album starts with nothing picked, so done stays disabled until a check is
        // reported.
        picked.clear();
        done.setEnabled(false);
        // A video album allows one pick and a photo album up to maxCount.
        photoAdapter = new PhotoAdapter(this, photos, video ? 1 : maxCount, 0, video);
        grid.setAdapter(photoAdapter);
        folders.setVisibility(View.GONE);
        grid.setVisibility(View.VISIBLE);
    }

    private void preview(Photo[] list, int position) {
        // Copying the caller's intent carries extras such as "from_class_name" and
        // "select_image_type" on to the preview.
        Intent intent = new Intent(getIntent()).setClass(this, PreviewImageDetailsForSend.class);
        // The photos go through PhotoCache rather than as extras, keyed by the intent's hashCode,
        // the same value put under KEY_IMAGES_ARRAY_ID for the preview to look up.
        PhotoCache.putPhotos(intent.hashCode(), list);
        intent.putExtra(PreviewImageDetailsForSend.KEY_IMAGES_ARRAY_ID, intent.hashCode());
        intent.putExtra(PreviewImageDetailsForSend.KEY_IMAGE_POSITION, position);
        startActivity(intent);
    }

    private void preview(Photo videoPhoto) {
        Intent intent = new Intent(getIntent()).setClass(this, PreviewVideoDetailsForSend.class);
        intent.putExtra(PreviewVideoDetailsForSend.PARAMS_VIDEO_PATH, videoPhoto.path);
        intent.putExtra(PreviewVideoDetailsForSend.PARAMS_VIDEO_ID, videoPhoto.id);
        startActivity(intent);
    }

    /**
     * Called by the adapter after a photo was checked or unchecked.
     */
    public void photoItemSelected(Photo photo) {
        if (photo.isChecked) {
            // Prevents a duplicate path when the same photo is reported checked twice.
            if (!picked.contains(photo.path)) {
                picked.add(photo.path);
            }
        } else {
            picked.remove(photo.path);
        }
        // For example, checking two photos and then unchecking one leaves one path, so done stays
        // enabled; unchecking the other disables it.
        done.setEnabled(!picked.isEmpty());
    }
}
