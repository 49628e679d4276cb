/*
 * Lists the files that the DownloadManager reports as downloaded. It reuses a shared file-list
 * layout and turns off the search box, loading bar, pull-to-refresh, transfer button and
 * file-chooser button. initView binds the widgets, initParam configures them and fills the list,
 * and the back button finishes the activity. The event bus registration made in initParam is
 * matched by unregistering in onDestroy.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.FileListAdapter;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.file.widget.PullToRefreshBase;
import com.baidu.hi.file.widget.PullToRefreshListView;
import com.baidu.hi.logic.DownloadManager;
import com.baidu.hi.utils.ActivityUtils;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

/**
 * 本地地文件列表的页面
 *
 */

public class LocalFileActivity extends SelectActivity implements View.OnClickListener {

    // 标题栏后退按钮
    private ImageButton backBtn;

    // 列表
    private PullToRefreshListView fileListView;

    // 标题栏文字
    private TextView titleTxt;

    // 传输文件按钮
    private GifImageView transferingBtn;

    // 打开文件选择按钮
    private ImageButton openFileChooserBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file_list;
    }

    @Override
    protected void initView(final Context context) {
        // 隐藏搜索框
        findViewById(R.id.search_box).setVisibility(View.GONE);

        fileListView = (PullToRefreshListView) findViewById(R.id.file_list);
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        transferingBtn = (GifImageView) findViewById(R.id.transfering_btn);
        openFileChooserBtn = (ImageButton) findViewById(R.id.open_file_chooser_btn);
        final ProgressBar loadingPbr = (ProgressBar) findViewById(R.id.loading_pbr);
        final RelativeLayout emptyView = (RelativeLayout) findViewById(R.id.empty_list_view);
        // The list shows the empty layout by itself whenever the adapter has no rows.
        fileListView.getRefreshableView().setEmptyView(emptyView);
        titleTxt = (TextView) findViewById(R.id.title_txt);
        // 隐藏加载进度条
        loadingPbr.setVisibility(View.GONE);
    }

    @Override
    protected void initParam(final Context context) {
        HiApplication.getEventBus().register(this);

        // The adapter starts with an empty list; its fileList field is replaced below with the
        // manager's downloaded files.
        final ArrayList<HttpDownloadFile> fileList = new ArrayList<HttpDownloadFile>();
        final FileListAdapter fileAdapter = new FileListAdapter(this, fileList);
        // 禁用下拉更新事件
        fileListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // 绑定适配器
        fileListView.getRefreshableView().setAdapter(fileAdapter);
        // 设置标题
        titleTxt.setText(R.string.downloaded);

        // 隐藏按钮
        transferingBtn.setVisibility(View.GONE);
        openFileChooserBtn.setVisibility(View.GONE);
        // Replacing fileList directly bypasses the adapter, so notifyDataSetChanged must follow
        // for the rows to appear.
        fileAdapter.fileList = DownloadManager.getInstance().getDownloadedFiles();

        fileAdapter.notifyDataSetChanged();
        fileListView.onRefreshComplete();
    }

    @Override
    protected Handler initHandler() {
        // Returns null; nothing in this screen sends or handles messages.
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        backBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getEventBus().unregister(this);
        ActivityUtils.clearReferences();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
        case R.id.back_btn:
            finish();
            break;

        default:
            break;
        }
    }
}
