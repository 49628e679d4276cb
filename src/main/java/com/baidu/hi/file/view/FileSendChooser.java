/*
 * Builds its layout in code: a frame that hosts the browsing fragments, with a send button under
 * it. The fragments call back through FileActivityHandle to move between screens and to toggle
 * selections. Selections live in the shared FileSelectionManager singleton, and every change
 * refreshes the button's count and enabled state. enterFragment pushes each new screen onto the
 * back stack under its path. Pressing send hands the selected paths to the web app or the chat,
 * clears the selection and closes the activity.
 */
package com.baidu.hi.file.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.fragment.AlbumFolderFragment;
import com.baidu.hi.file.fragment.FileListFragment;
import com.baidu.hi.file.fragment.FileTabsFragment;
import com.baidu.hi.file.fragment.MainFileFragment;
import com.baidu.hi.file.fragment.PhotoListFragment;
import com.baidu.hi.file.selection.FileSelectionManager;
import com.baidu.hi.logic.ChatManager;

import java.util.List;

/**
 * Picks local files to send: the root list (downloads, albums, phone memory, SD card), a folder's
 * files by tabs, an album's photos. The picked paths go to the chat given by the extras, or to the
 * web app that opened the chooser ("isWebApp").
 */
public class FileSendChooser extends FragmentActivity implements FileActivityHandle {
    /**
     * Path markers that enterFragment treats as virtual entries rather than folders: download,
     * memory and SD open the tab view, and the album marker opens the album list.
     */
    public static final String PATH_VIRTUAL_DOWNLOAD = "virtual_download";
    public static final String PATH_VIRTUAL_MEMORY = "virtual_memory";
    public static final String PATH_VIRTUAL_SD = "virtual_sd";
    private static final String PATH_VIRTUAL_ALBUM = "virtual_album";

    private int containerId;
    private Button sendButton;
    /**
     * Only enterFragment changes this. The download marker sets the download dir, the memory and
     * SD markers set DEFAULT_PATH, and an absolute path sets the path itself; album and photo
     * screens leave it as it was.
     */
    private String currentPath = Constant.DEFAULT_PATH;
    private boolean isWebApp;
    private boolean multiple;
    private long chatImid;
    private int chatType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isWebApp = getIntent().getBooleanExtra("isWebApp", false);
        // Read as an int: a missing extra (default 1) or any nonzero value allows many files, and
        // only 0 limits the selection to one, which addFileElement enforces.
        multiple = getIntent().getIntExtra("multiple", 1) != 0;
        // Both chat ids default to 0 when absent and are used only when the chooser is not serving
        // a web app.
        chatImid = getIntent().getLongExtra("com.baidu.hi.file.view.FileFolder.chatImid", 0);
        chatType = getIntent().getIntExtra("com.baidu.hi.file.view.FileFolder.chatType", 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        // Height 0 with weight 1 lets the fragment container take all the height the send button
        // leaves.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        sendButton = new Button(this);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        root.addView(sendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // The selection singleton outlives the activity, so it is cleared only on a fresh start; a
        // recreated activity keeps what the user had already picked.
        if (savedInstanceState == null) {
            FileSelectionManager.getInstance().clear();
        }
        // Needs sendButton to exist, so it runs after the layout is built; it shows either count 0
        // (disabled) or the count kept across recreation.
        updatePreviewView();
        // The root screen is added only on a fresh start, because after recreation the fragment
        // manager restores its own fragments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(containerId, new MainFileFragment()).commit();
        }
    }

    @Override
    public void setFragmentHandle(Fragment fragment) {
        // The fragment on screen registers itself; the chooser keeps no reference to it.
    }

    @Override
    public void enterFragment(String path) {
        Fragment fragment;
        // Memory and SD both start from DEFAULT_PATH, and only the download marker starts from
        // FILE_DOWNLOAD_DIR.
        if (PATH_VIRTUAL_DOWNLOAD.equals(path) || PATH_VIRTUAL_MEMORY.equals(path) || PATH_VIRTUAL_SD.equals(path)) {
            currentPath = PATH_VIRTUAL_DOWNLOAD.equals(path) ? Constant.FILE_DOWNLOAD_DIR : Constant.DEFAULT_PATH;
            FileTabsFragment tabs = new FileTabsFragment();
            tabs.setWebApp(isWebApp);
            fragment = tabs;
        } else if (PATH_VIRTUAL_ALBUM.equals(path)) {
            fragment = AlbumFolderFragment.newInstance(path);
        } else if (path.startsWith("/")) {
            currentPath = path;
            fragment = FileListFragment.newInstance(path, FileType.ALL, true);
        } else {
            // An album id: its photos.
            fragment = PhotoListFragment.newInstance(path, 101, 202);
        }
        // replace plus addToBackStack(path) makes Back return to the previous screen, with the
        // back stack entry named after the path.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).addToBackStack(path).commit();
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public FragmentTransaction getFragmentTransaction() {
        // Each call begins a new, uncommitted transaction; the caller has to commit it.
        return getSupportFragmentManager().beginTransaction();
    }

    @Override
    public long getChatImid() {
        return chatImid;
    }

    @Override
    public int getChatType() {
        return chatType;
    }

    @Override
    public boolean isFileElementSelected(String path) {
        return FileSelectionManager.getInstance().isSelected(path);
    }

    @Override
    public int addFileElement(String path) {
        // With single selection, any add after the first returns LIMIT and leaves the selection
        // unchanged; for example, with one file picked the count is 1 > 0, so the result is LIMIT.
        if (!multiple && FileSelectionManager.getInstance().getSelectedCount() > 0) {
            return LIMIT;
        }
        FileSelectionManager.getInstance().add(path);
        // The button is refreshed after every change so its count matches the manager.
        updatePreviewView();
        return ADDED;
    }

    @Override
    public int removeFileElement(String path) {
        // Reports REMOVED whether or not the path was selected.
        FileSelectionManager.getInstance().remove(path);
        updatePreviewView();
        return REMOVED;
    }

    @Override
    public void updatePreviewView() {
        int count = FileSelectionManager.getInstance().getSelectedCount();
        // Disabled at count 0, so the button can't fire with nothing picked; send still checks for
        // an empty list on its own.
        sendButton.setEnabled(count > 0);
        sendButton.setText(getString(R.string.folder_photos_send, count));
    }

    private void send() {
        List<String> paths = FileSelectionManager.getInstance().getSelectedPaths();
        // With nothing picked, send returns and the chooser stays open.
        if (paths.isEmpty()) {
            return;
        }
        if (isWebApp) {
            // For a web app, the paths go to the JavaScript function "LISTENR_FILE_CHOOSER" and
            // the chat ids are not used.
            CallJsFunctionEvent.callFunction("LISTENR_FILE_CHOOSER", paths);
        } else {
            ChatManager.getInstance().sendFiles(paths, chatImid, chatType);
        }
        // Cleared before finishing so the finished selection is not carried into anything that
        // reads the singleton next.
        FileSelectionManager.getInstance().clear();
        finish();
    }
}
