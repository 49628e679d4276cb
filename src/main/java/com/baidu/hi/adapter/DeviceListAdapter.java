/*
 * Lists the account's logged-in terminals from DeviceInfoManager, one row per device with its
 * platform icon, last time, device name and location. The device list is read once in the
 * constructor and again only when reloadDevices is called. For every platform except Android, the
 * row offers a force-offline action. Its listener captures the row position, asks LoginLogic to
 * kick that device out and then runs the desktop or mobile kick hook for its platform.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.DeviceInfoManager;
import com.baidu.hi.entity.DeviceInfo;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.KickOutUtil;

import java.util.List;

/**
 * 多终端适配器
 */
@SuppressLint("InflateParams")
public class DeviceListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Shared with the click listeners, which read it by position when a click happens rather than
     * when the row was bound.
     */
    List<DeviceInfo> devices;

    final class ViewHolder {

        TextView deviceView;
        TextView timeView;
        ImageView platformIcon;
        TextView kickButton;
        TextView locationView;
    }

    public DeviceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        devices = DeviceInfoManager.getInstance().getDevices();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {

        // Rows are not exposed through getItem or getItemId; getView and the listener index
        // devices directly.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0L;
    }

    public void reloadDevices() {
        // Only swaps the list reference; it does not call notifyDataSetChanged itself.
        devices = DeviceInfoManager.getInstance().getDevices();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.setting_multipeer_item, null);
            viewHolder.deviceView = (TextView) convertView.findViewById(R.id.tv_multipeer_platform);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_multipeer_time);
            viewHolder.platformIcon = (ImageView) convertView.findViewById(R.id.iv_multipeer_platform);
            viewHolder.kickButton = (TextView) convertView.findViewById(R.id.btn_kickout);
            viewHolder.locationView = (TextView) convertView.findViewById(R.id.tv_multipeer_location);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // time is in seconds; multiplying by the long 1000L converts it to milliseconds in long
        // arithmetic, and the row shows date and time as MM-dd, three spaces, then HH:mm.
        String date = DateUtil.formatTime(1000L * devices.get(position).time, "MM-dd");
        String time = DateUtil.formatTime(1000L * devices.get(position).time, "HH:mm");
        viewHolder.timeView.setText(date + "   " + time);
        viewHolder.deviceView.setText(devices.get(position).device);
        viewHolder.locationView.setText(devices.get(position).location);
        // 平台: 1 网页, 2 PC, 4 Mac, 8 Android, 16 iPhone
        switch (devices.get(position).platform) {
            case 1:
                viewHolder.platformIcon.setImageResource(R.drawable.peerimg_webim);
                break;
            case 2:
                viewHolder.platformIcon.setImageResource(R.drawable.peerimg_pc);
                break;
            case 4:
                viewHolder.platformIcon.setImageResource(R.drawable.peerimg_mac);
                break;
            case 8:
                viewHolder.platformIcon.setImageResource(R.drawable.peerimg_android);
                break;
            case 16:
                viewHolder.platformIcon.setImageResource(R.drawable.peerimg_iphone);
                break;
            default:
                break;
        }
        // Platform 8 is treated as the current device: it is labelled as such in grey and made
        // unclickable, while every other platform gets the blue force-offline label.
        if (devices.get(position).platform == 8) {
            viewHolder.kickButton.setText(R.string.this_device);
            viewHolder.kickButton.setTextColor(Color.parseColor("#979899"));
            viewHolder.kickButton.setClickable(false);
        } else {
            viewHolder.kickButton.setText(R.string.force_offline);
            viewHolder.kickButton.setTextColor(Color.parseColor("#007aff"));
            // setOnClickListener also makes the view clickable again, which matters when this row
            // is recycled from an Android row that turned clicking off.
            viewHolder.kickButton.setOnClickListener(new KickOutClickListener(position));
        }
        return convertView;
    }

    /**
     * Holds the row position so onClick acts on whatever device sits at that index in devices at
     * click time.
     */
    private class KickOutClickListener implements View.OnClickListener {

        final private int position;

        KickOutClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Clicks are switched off while kickOut and the platform hook run, then switched back
            // on.
            v.setClickable(false);
            LoginLogic.getInstance().kickOut(devices.get(position));
            switch (devices.get(position).platform) {
                // PC and Mac run the desktop hook, Android and iPhone the mobile hook; web and
                // unknown platforms run only kickOut.
                case 2:
                case 4:
                    KickOutUtil.onKickDesktop();
                    break;
                case 8:
                case 16:
                    KickOutUtil.onKickMobile();
                    break;
                default:
                    break;
            }
            v.setClickable(true);
        }

    }
}
