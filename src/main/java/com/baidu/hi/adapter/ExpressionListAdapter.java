/*
 * Lists emotion packages from a database cursor, one row per package. Each row has a thumbnail, a
 * name, a description, a marker and download controls that depend on the row's status column. The
 * adapter registers with the CustomFaceManager singleton for download progress. It keeps a static
 * SparseArray from emotion id to the ProgressBar of the row now bound to that id: bindView fills
 * the map and onProgressChanged reads it on the UI thread. The download button starts a download
 * for status 0, and the download container cancels an active or queued download for status 1.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.common.Constant;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.download.DownloadItem;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.UIEvent;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.Set;

public class ExpressionListAdapter extends ResourceCursorAdapter implements CustomFaceManager.DownloadProgressListener
{

    /**
     * 上下文
     */
    private final Context mContext;
    /**
     * 列表控件
     */
    private final ListView mListView;
    /**
     * 需要显示提醒标记的表情包 id
     */
    Set<Long> selectedIds;
    /**
     * 图标尺寸
     */
    private final ResizeOptions thumbnailSize;
    /**
     * progressBar
     */
    static final SparseArray<ProgressBar> progressBars = new SparseArray<ProgressBar>();
    /**
     * 构造器
     */
    public ExpressionListAdapter(Context context, Cursor cursor, ListView parentView, Set<Long> selectedIds)
    {
        super(context, R.layout.expression_item, cursor);
        this.mContext = context;
        this.mListView = parentView;
        this.selectedIds = selectedIds;
        // Once registered here, the adapter receives onProgressChanged for downloads the manager
        // reports, keyed by emotion id.
        CustomFaceManager.getInstance().addProgressListener(this);

        // Thumbnails are decoded to a square whose side is the hw_2 dimension, as in the edit
        // list.
        int smallSize = mContext.getResources().getDimensionPixelSize(R.dimen.hw_2);
        thumbnailSize = new ResizeOptions(smallSize, smallSize);
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row reports itself disabled, so the list neither highlights rows nor reports row
        // clicks. Interaction goes only through the button and container listeners set in
        // bindView.
        return false;
    }

    /**
     * 把所有数据放入控件
     * 结合事件处理方法，来完成界面交互
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The holder is created on the first bind of a freshly inflated view and reused whenever
        // that view is recycled.
        ExpressionItemHolder holder = (ExpressionItemHolder) view.getTag();
        if (null == holder)
        {
            holder = new ExpressionItemHolder();
            holder.thumbnail = (SimpleDraweeView) view.findViewById(R.id.express_thumbnail);
            holder.nameText = (TextView) view.findViewById(R.id.express_name);
            holder.downloadContainer = (ViewGroup) view.findViewById(R.id.download_button);
            holder.description = (TextView) view.findViewById(R.id.express_description);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.express_download_progress);
            holder.downloadInfo = (TextView) view.findViewById(R.id.express_download_info);
            holder.downloadButton = (Button) view.findViewById(R.id.express_download_btn);
            holder.notificationIcon = (ImageView) view.findViewById(R.id.express_notification);
            view.setTag(holder);
        }

        // The _id column is the emotion id used as the key everywhere below. download_url and
        // thumbnail_md5 are paths appended to the server url.
        final int id = BaseDBUtil.getInt(cursor, "_id");
        final String thumbnail = BaseDBUtil.getString(cursor, "thumbnail_md5");
        final String name = BaseDBUtil.getString(cursor, "name");
        final String description = BaseDBUtil.getString(cursor, "description");
        final int status = BaseDBUtil.getInt(cursor, "status");
        final String url = BaseDBUtil.getString(cursor, "download_url");

        if (null != holder.nameText)
        {
            if (StringUtils2.isNotEmpty(name))
            {
                holder.nameText.setText(name);
            }
            else
            {
                // With no name, the numeric id is shown instead, e.g. "42".
                holder.nameText.setText(String.valueOf(id));
            }
        }
        if (null != holder.description)
        {
            if (StringUtils2.isNotEmpty(description))
            {
                holder.description.setText(description);
            }
            else
            {
                // The empty string is set explicitly so a recycled row does not keep the previous
                // package's description.
                holder.description.setText("");
            }
        }
        // The marker shows only for ids still in selectedIds; a null set hides every marker.
        if (selectedIds != null && selectedIds.contains((long) id))
        {
            holder.notificationIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.notificationIcon.setVisibility(View.GONE);
        }

        // Status picks which control shows. Status 0 shows an enabled button with
        // download_download text, and 3 a disabled button with download_completed text. Status 1
        // shows the progress container with download_downloading text, and 2 the same container
        // with download_install text. Other values leave the views as the previous binding set
        // them.
        switch (status)
        {
            case 0:
                holder.progressBar.setProgress(0);
                holder.downloadContainer.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setEnabled(true);
                holder.downloadButton.setText(R.string.download_download);
                break;
            case 1:
                holder.downloadContainer.setVisibility(View.VISIBLE);
                holder.downloadInfo.setText(mContext.getString(R.string.download_downloading));
                holder.downloadButton.setVisibility(View.GONE);
                // The url is built exactly as in startDownload below, so the lookup finds the item
                // that was started for this package.
                String downloadUrl = Constant.SERVER_URL + "/" + url;
                DownloadItem downloadItem = CustomFaceManager.getInstance().getDownloadItem(downloadUrl);
                if (null != downloadItem)
                {
                    int curProgress = downloadItem.getProgress();
                    // A progress of 0 leaves the bar's current value in place.
                    if (curProgress > 0)
                    {
                        holder.progressBar.setProgress(curProgress);
                    }
                }
                break;
            case 2:
                holder.downloadContainer.setVisibility(View.VISIBLE);
                holder.downloadInfo.setText(mContext.getString(R.string.download_install));
                holder.downloadButton.setVisibility(View.GONE);
                break;
            case 3:
                holder.downloadContainer.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setEnabled(false);
                holder.downloadButton.setText(R.string.download_completed);
                break;
            default:
                break;
        }
        // The tag captures id, status and url at bind time. The container's click handler reads
        // them back from the view, so they follow the row each time it is rebound.
        DownloadTag downloadTag = new DownloadTag();
        downloadTag.emotionId = id;
        downloadTag.status = status;
        downloadTag.url = url;
        // Registers this row's bar under the id, so onProgressChanged can find it. A recycled bar
        // is first unregistered from the id it was bound to before.
        int oldIndex = progressBars.indexOfValue(holder.progressBar);
        if (oldIndex >= 0)
        {
            progressBars.removeAt(oldIndex);
        }
        progressBars.put(id, holder.progressBar);
        // holder2 is a final copy that the anonymous listener can capture.
        final ExpressionItemHolder holder2 = holder;
        holder.downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                holder2.notificationIcon.setVisibility(View.GONE);
                // Clicking the button clears the marker both on screen and in selectedIds,
                // whatever the status.
                selectedIds.remove((long) id);
                // Only status 0 starts a download. For status 3 the button is disabled, and for 1
                // and 2 it is hidden.
                if (status == 0)
                {
                    int cfaceId = 1;
                    CustomFaceManager.getInstance().startDownload(id, Constant.SERVER_URL + "/" + url, name, cfaceId);
                }
            }
        });
        holder.downloadContainer.setTag(downloadTag);
        holder.downloadContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Cancellation applies only to status 1; for any other status the click just logs.
                DownloadTag downloadTag = (DownloadTag) v.getTag();
                int eId = downloadTag.emotionId;
                int status = downloadTag.status;
                String url = Constant.SERVER_URL + "/" + downloadTag.url;
                ProgressBar mProgressBar = progressBars.get(eId);
                if (status == 1)
                {
                    // An existing download item is cancelled. Without one, the package is taken
                    // out of the waiting queue by id instead.
                    DownloadItem downloadItem = CustomFaceManager.getInstance().getDownloadItem(url);
                    if (null != downloadItem)
                    {
                        CustomFaceManager.getInstance().cancelDownload(downloadItem);
                        // Only when the item had a task is the user shown a toast, the bar reset
                        // to 0 and the id unregistered. A later bind then registers the bar
                        // afresh.
                        if (null != downloadItem.getTask())
                        {
                            Toast.makeText(HiApplication.context, R.string.download_stop_by_user, Toast.LENGTH_SHORT).show();
                            if (null != mProgressBar)
                            {
                                mProgressBar.setProgress(0);
                            }
                            progressBars.remove(eId);
                        }
                    }
                    else
                    {
                        CustomFaceManager.getInstance().removeWaitingDownload(eId);
                    }
                    // The UI event is sent after either cancel path, whether or not an item
                    // existed.
                    UIEvent.getInstance().sendEvent(458753);
                }
                if (null != mProgressBar)
                {
                    LogUtil.i("ExpressionListAdapter", "Express::Click id: " + eId + " status:  " + status + " progress: " + mProgressBar.getProgress());
                }
            }

        });

        ImageLoader.getInstance().loadExpressionIcon(
                TextUtils.isEmpty(thumbnail) ? null : Constant.SERVER_URL + "/" + thumbnail,
                thumbnailSize, holder.thumbnail);

    }

    @Override
    public void onProgressChanged(final int emotionId, final int percent)
    {
        // Posting to the list view runs the update on the UI thread, whatever thread reports the
        // progress.
        mListView.post(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressBar progressBar = null;
                // The bar is looked up when the runnable runs, not when progress is reported, so
                // it reaches whichever row holds the id by then. If no row is bound to the id,
                // only a log line results.
                progressBar = progressBars.get(emotionId);
                if (null != progressBar)
                {
                    LogUtil.i("ExpressionListAdapter", "Express::setProgress id: " + emotionId + "; percent: " + percent);

                    progressBar.setProgress(percent);
                    progressBar.invalidate();
                }
                else
                {
                    LogUtil.i("ExpressionListAdapter", "Express::Could not find that view " + emotionId);
                }
            }
        });
    }

    /**
     * 初始章已选择列表
     */
    public void setSelectedIds(Set<Long> selectedIds)
    {
        // Replacing the set does not redraw; visible markers change only when rows are next bound.
        this.selectedIds = selectedIds;
    }

    /**
     * Per-row snapshot of id, status and url, read by the container click handler.
     */
    class DownloadTag
    {
        int emotionId;
        int status;
        String url;
    }

    static class ExpressionItemHolder
    {
        TextView nameText;
        SimpleDraweeView thumbnail;
        ViewGroup downloadContainer;
        ProgressBar progressBar;
        TextView downloadInfo;
        Button downloadButton;
        ImageView notificationIcon;
        TextView description;
    }
}
