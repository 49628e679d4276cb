package com.baidu.hi.activities.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.baidu.hi.adapter.PhotoAdapter;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.utils.MediaStoreQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of one album ("bucket_id") to pick from, at most "max_count"; the picked paths go back
 * to the caller as the "paths" extra.
 */
public class FolderPhotos extends Activity {
    private final ArrayList<String> picked = new ArrayList<>();
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long bucketId = getIntent().getLongExtra("bucket_id", 0);
        int maxCount = getIntent().getIntExtra("max_count", 9);
        List<Photo> photos = MediaStoreQuery.getInstance().getPhotosInBucket(this, bucketId);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setAdapter(new PhotoAdapter(this, photos, maxCount, 0, false));
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        done = new Button(this);
        done.setText(android.R.string.ok);
        done.setEnabled(false);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", picked));
                finish();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    /**
     * Called by the adapter after a photo was checked or unchecked.
     */
    public void photoItemSelected(Photo photo) {
        if (photo.isChecked) {
            if (!picked.contains(photo.path)) {
                picked.add(photo.path);
            }
        } else {
            picked.remove(photo.path);
        }
        done.setEnabled(!picked.isEmpty());
    }
}
