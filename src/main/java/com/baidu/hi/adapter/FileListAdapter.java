/*
 * Shows downloaded files in a list, one row per HttpDownloadFile, with an icon, the name, a
 * formatted size and a finish time relative to today. Each row's views are held in a
 * FileViewHolder, which rebinds both data and listeners on every getView call. A tap opens the
 * file through DownloadManager. A long press opens a menu. Its delete entry confirms, then deletes
 * through the shared fileList. Its forward entry opens a selection screen, takes the first chosen
 * chat and confirms before sending the file's local path there.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.DownloadManager;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class FileListAdapter extends BaseAdapter {

    /**
     * The constructor stores the caller's list reference as-is, and deleteFile hands this same
     * list to DownloadManager, so whoever edits or replaces it must call notifyDataSetChanged.
     */
    public List<HttpDownloadFile> fileList;

    private final LayoutInflater inflater;
    /**
     * Used for size formatting, toasts and dialogs; the forward path also casts it to
     * SelectActivity, so that path needs the adapter built with that activity.
     */
    final Context context;

    /**
     * Fixed once at construction and compared with equals against each row's date formatted as
     * yyyy-MM-dd, so a row only gets a relative label when DateUtil returns that same form.
     */
    final String today;
    final String yesterday;
    final String dayBeforeYesterday;

    public FileListAdapter(Context context, List<HttpDownloadFile> fileList) {

        this.context = context;
        this.fileList = fileList;

        // 初始化界面生成器
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        today = DateUtil.getToday();
        yesterday = DateUtil.getYesterday();
        dayBeforeYesterday = DateUtil.getDayBeforeYesterday();

    }



    @Override
    public int getCount() {
        // A null list gives zero rows instead of failing.
        return fileList == null ? 0 : fileList.size();
    }

    @Override
    public Object getItem(int position) {
        // Clamps rather than failing: with 3 files, position 5 returns the item at index 2; a
        // negative position, a null list or an empty list returns null.
        Object ret = null;
        if (position >= 0 && fileList != null) {
            int size = fileList.size();
            if (size > position) {
                ret = fileList.get(position);
            } else if (size != 0) {
                ret = fileList.get(size - 1);
            }
        }
        return ret;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift after a delete and do not identify a file.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;
        FileViewHolder holder;

        // Only inflates when the list offers no recycled view; the holder goes into the view's tag
        // so a recycled view skips the findViewById lookups.
        if (convertView == null) {
            view = inflater.inflate(R.layout.file_list_item, parent, false);
            holder = new FileViewHolder();
            holder.itemLayout = (RelativeLayout) view
                    .findViewById(R.id.item_layout);
            holder.iconImg = (SimpleDraweeView) view.findViewById(R.id.item_icon);
            holder.nameText = (TextView) view.findViewById(R.id.item_name);
            holder.infoTxt = (TextView) view.findViewById(R.id.item_info);
            holder.timeText = (TextView) view.findViewById(R.id.item_time);
            holder.itemLayout.setTag(fileList.get(position).getFid());
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FileViewHolder) view.getTag();
        }

        // Both binds run on every call because a recycled row still shows the previous row's data
        // and holds its listeners.
        holder.bindInfo(position);
        holder.bindListeners(position);

        return view;
    }

    class FileViewHolder {
        RelativeLayout itemLayout;
        SimpleDraweeView iconImg;
        TextView nameText;
        TextView infoTxt;
        TextView timeText;

        @SuppressLint("SetTextI18n")
        void bindInfo(int position) {
            // Indexes fileList directly, with none of getItem's clamping.
            HttpDownloadFile fileInfo = fileList.get(position);

            // A null extension is passed to the loader as an empty string, while the icon resource
            // is still chosen from the raw extension.
            int iconResId = FileUtil.getFileIconResId(fileInfo.getExtension());
            ImageLoader.getInstance().loadFileIconSmall(iconImg,
                    fileInfo.getExtension() != null ? fileInfo.getExtension() : "",
                    iconResId);
            // The name is only shown when the file has a non-empty fid, joined as name + "." +
            // extension, e.g. "report" and "pdf" give "report.pdf".
            if (!TextUtils.isEmpty(fileInfo.getFid())) {
                nameText.setText(fileInfo.getName() + "." + fileInfo.getExtension());
            } else {
                nameText.setText("");
            }

            // Turns the byte count into a short size string in the context's locale.
            String sizeString = Formatter.formatFileSize(context, fileInfo.getFile_size());
            infoTxt.setText(sizeString);

            try {
                // Today shows HH:mm; yesterday and the day before show string resources; otherwise
                // substring(2) drops the first two year digits, so yyyy-MM-dd becomes yy-MM-dd.
                String date = DateUtil.formatTime(fileInfo.getFinishTime(), "yyyy-MM-dd");
                if (date.equals(today)) { // 如果是今天
                    timeText.setText(DateUtil.formatTime(fileInfo.getFinishTime(), "HH:mm"));
                } else if (date.equals(yesterday)) {
                    timeText.setText(R.string.yestoday);
                } else if (date.equals(dayBeforeYesterday)) {
                    timeText.setText(R.string.day_before_yestoday);
                } else {
                    timeText.setText(date.substring(2));
                }
            } catch (Exception e) {
                // Any exception while formatting falls back to the current clock time as HH:mm.
                timeText.setText(DateUtil.formatTime(System.currentTimeMillis(), "HH:mm"));
            }
        }

        void bindListeners(final int position) {
            // Captured as final so every listener below acts on the file bound at this point, not
            // on whatever the row shows later.
            final HttpDownloadFile file = fileList.get(position);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadManager.getInstance().openFile(context, file.getPrimaryKey());
                }
            });
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Delete is added before forward, and titles and types are parallel arrays, so
                    // the index the dialog reports maps straight into type.
                    MessageMenuBuilder builder = new MessageMenuBuilder(context);
                    builder.addDelete();
                    builder.addForwardAlt();
                    final String[] titles = builder.getTitles();
                    final Integer[] type = builder.getTypes();
                    DialogManager.getInstance().showListDialog(context, file.getName(), titles, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Dispatches on the chosen entry's type code: 21 runs the delete flow,
                            // 29 the forward flow, and any other code does nothing.
                            switch (type[position]) {
                                case 21:
                                    deleteFile(file);
                                    break;

                                case 29:
                                    // Allows at most one selection; forwardFile only reads the
                                    // first entry anyway.
                                    SelectParameters params = new SelectParameters();
                                    params.setMode(0);
                                    params.setSelectType(15);
                                    params.setMaxTypeCount(1);

                                    // The callback is set on the adapter's context cast to
                                    // SelectActivity, so any other context throws
                                    // ClassCastException here.
                                    IntentUtil.startSelect(context, params, null);
                                    ((SelectActivity) context).setSelectCallback(new SelectCallback<Long>() {
                                        @Override
                                        public int describeContents() {
                                            return 0;
                                        }

                                        // Writes nothing, so the callback carries no state if it
                                        // is parceled.
                                        @Override
                                        public void writeToParcel(Parcel dest, int flag) {
                                        }

                                        @Override
                                        public void onSelectFinish(Activity[] activities, SparseArray<List<Long>> data) {
                                            forwardFile(file, activities, data);
                                        }
                                    });
                                    break;
                            }
                        }
                    }

                    );

                    // Returning true consumes the long press, so the tap listener does not also
                    // open the file.
                    return true;
                }
            });
        }
    }

    /**
     * Asks for confirmation before deleting; the cancel button only closes the dialog.
     */
    void deleteFile(HttpDownloadFile file) {
        DialogManager.DialogCallback callback = new DialogManager.DialogCallback() {

            @Override
            public boolean leftLogic() {
                return true;
            }

            @Override
            public boolean rightLogic() {
                // DownloadManager gets the adapter's own list plus the file key; on success the
                // adapter itself only calls notifyDataSetChanged and leaves fileList untouched.
                if (DownloadManager.getInstance().deleteFile(fileList, file.getPrimaryKey())) {
                    Toast.makeText(context, R.string.file_delete_success, Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(context, R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        };

        // Shown with a null activity and strings read from the application context rather than the
        // adapter's context.
        DialogManager.getInstance().showConfirmDialog(null, HiApplication.context.getString(R.string.delete_content),
                HiApplication.context.getString(R.string.fshare_button_cancel),
                HiApplication.context.getString(R.string.delete_confirm), callback);

    }

    /**
     * Uses the first key of data as the chat type and the first id in its list, e.g. data {2 →
     * [100, 200]} forwards to chat 100 of type 2. Null or empty data means nothing was chosen, so
     * the selection screens are just closed.
     */
    void forwardFile(final HttpDownloadFile file, Activity[] activities, SparseArray<List<Long>> data) {
        long id;
        int chatType;
        if (data != null && data.size() > 0) {
            if (data.size() > 0) {
                id = data.valueAt(0).get(0);
                chatType = data.keyAt(0);

                String title = ConversationLogic.getInstance().getConversationName(chatType, id);
                forwardToChat(activities, title, file, id, chatType);
            }
        } else {
            finishActivities(activities);
        }
    }

    /**
     * The confirmation is shown on the first selection activity; with a null or empty array
     * nothing is shown and nothing is sent.
     */
    private void forwardToChat(final Activity[] selectActivitys, String title, final HttpDownloadFile file, final long id, final int chatType) {
        if (selectActivitys != null && selectActivitys.length > 0) {
            DialogManager.getInstance().showConfirmDialog(selectActivitys[0], context.getString(R.string.forward_dialog_title), title,
                    context.getString(R.string.forward_dialog_leftbtn),
                    context.getString(R.string.forward_dialog_rightbtn),
                    new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            if (file != null) {
                                String filePath = file.getFileLocalPath();
                                // Without a local path the file cannot be sent; a failure toast
                                // appears and the selection screens stay open.
                                if (TextUtils.isEmpty(filePath)) {
                                    Toast.makeText(context, R.string.forward_file_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Only the local path is sent, wrapped as a one-element list,
                                    // to the chosen chat id and type.
                                    ChatManager.getInstance().sendFiles(java.util.Collections.singletonList(filePath), id, chatType);
                                    Toast.makeText(context, R.string.forward_success, Toast.LENGTH_SHORT).show();
                                    // Screens are only closed after the send call, so a failed
                                    // forward leaves the user on the selection screen.
                                    finishActivities(selectActivitys);
                                }
                            } else {
                                Toast.makeText(context, R.string.forward_file_fail, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
        }
    }

    void finishActivities(Activity[] activities) {
        if (activities != null) {
            // Finishes from the last array entry back to the first.
            for (int i = activities.length - 1; i >= 0; --i) {
                activities[i].finish();
            }
        }
    }
}
