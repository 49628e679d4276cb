/*
 * Shows the stored transfer records whose target_id equals the "gid" extra as a plain list of name
 * and size, newest first. Tapping a row opens that record's local copy in any app that accepts a
 * view intent, but only when the file exists on disk; otherwise the tap does nothing.
 */
package com.baidu.hi.file.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files sent and fetched in one group ("gid"), newest first; a tap opens a fetched copy.
 */
public class FileListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which then queries records with target_id 0.
        long gid = getIntent().getLongExtra("gid", 0);
        // Without a database manager the list is simply empty.
        final List<TransferRecord> records = FileDbManager.getInstance() == null ? new ArrayList<TransferRecord>()
                : FileDbManager.getInstance().queryList("target_id=?", new String[]{String.valueOf(gid)}, "time DESC");
        List<String> rows = new ArrayList<>();
        for (TransferRecord r : records) {
            // Each row is the name, two spaces and the formatted size, built in the same order as
            // records.
            rows.add(r.getName() + "  " + FileUtil.formatFileSize(r.getSize()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows and records share order, so the tapped position indexes records directly.
                String path = records.get(position).getPath();
                // Records with no path or a deleted file ignore the tap.
                if (path != null && new File(path).exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(path)), "*/*");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // no viewer for this type
                    }
                }
            }
        });
        setContentView(list);
    }
}
