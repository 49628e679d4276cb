/*
 * Screen for one received file: shows its name and size and a button that hands the file to
 * whatever app the user picks. The file reaches the screen through the static setFShareFile, which
 * must be called before the activity starts; without it the screen closes at once.
 */
package com.baidu.hi.file.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.file.fileshare.FShareFile;

import java.io.File;

/**
 * Shown for a received file the system has no viewer for: its name and size, and a button that
 * offers it to any app that takes files.
 */
public class FileOpenExcess extends Activity {
    /**
     * Static handoff slot, read in onCreate; it keeps the last file set until replaced.
     */
    private static FShareFile fShareFile;

    public static void setFShareFile(FShareFile file) {
        fShareFile = file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied to a final local so the click listener keeps this file even if the static slot
        // changes.
        final FShareFile file = fShareFile;
        if (file == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(file.fileName + "\n" + file.getFileSizeText());
        root.addView(name);
        Button open = new Button(this);
        // The button label is the system's OK text.
        open.setText(android.R.string.ok);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(file.filePath)), "*/*");
                try {
                    // The chooser is titled with the file name.
                    startActivity(Intent.createChooser(intent, file.fileName));
                } catch (ActivityNotFoundException e) {
                    // When no app can take the file, a short toast shows the file name and nothing
                    // opens.
                    Toast.makeText(FileOpenExcess.this, file.fileName, Toast.LENGTH_SHORT).show();
                }
            }
        });
        root.addView(open);
        setContentView(root);
    }
}
