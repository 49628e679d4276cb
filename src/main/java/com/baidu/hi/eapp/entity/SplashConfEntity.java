/*
 * Splash-screen configuration with public fields: timing, resource and link fields plus an
 * optional Category, and locally filled fields for the downloaded file. The helper methods decide
 * visibility: isShowTime and isTimeOver test a remote clock against the start and end times,
 * isTrigger applies the once-a-day rule using showAt, and isShowSkipButton and isBigFile read
 * category and suffix.
 */
package com.baidu.hi.eapp.entity;

import com.baidu.hi.AppBaseEntity;
import com.baidu.hi.widget.showcase.TimeFormatter;

/**
 * 开屏配置数据
 *
 */
public class SplashConfEntity extends AppBaseEntity {

    public long starttime;
    public long endtime;
    public long updatetime;
    public String desc;
    public String pageurl;
    public int type;
    public String resourceurl;
    public int preview;   // download at now? 1:now，0:not now
    public Category category;

    public static class Category extends AppBaseEntity {
        public int skip;    // able to skip? 1:show skip, 0:no
        public int trigger; // 1: 每天只触发一次, 其他: 总是触发
        public int duration;
    }

    public String linkurl;

    /* for self usage */
    public String filepath;
    public String suffix; // suffix of file
    public String md5;

    public long downloadTime; // download Time
    public long showAt;       // 触发时间

    public boolean containsAudio;

    @Override
    public String toString() {
        return "SplashConfEntity{" +
            "starttime=" + starttime +
            ", endtime=" + endtime +
            ", updatetime=" + updatetime +
            ", desc='" + desc + '\'' +
            ", pageurl='" + pageurl + '\'' +
            ", type=" + type +
            ", resourceurl='" + resourceurl + '\'' +
            ", preview=" + preview +
            ", category=" + category +
            ", linkurl='" + linkurl + '\'' +
            ", filepath='" + filepath + '\'' +
            ", suffix='" + suffix + '\'' +
            ", md5='" + md5 + '\'' +
            ", downloadTime=" + downloadTime +
            ", showAt=" + showAt +
            ", containsAudio=" + containsAudio +
            '}';
    }

    public boolean isShowSkipButton() {

        // Needs all three: a category, skip set to 1 and a positive duration; a category with skip
        // 1 but duration 0 hides the button.
        if (category != null  &&
            category.skip == 1
            && category.duration > 0) {
            return true;
        }

        return false;
    }

    public String getResourceSuffix() {
        return suffix;
    }

    public static Category createCategory(int skip, int duration, int trigger) {
        Category category = new Category();
        category.skip = skip;
        category.duration = duration;
        category.trigger = trigger;
        return category;
    }

    public boolean isTrigger(long currentTime) {
        // True unless the category triggers once a day and showAt falls on the same day as
        // currentTime, e.g. trigger 1 with showAt earlier today gives false.
        return category == null || category.trigger != 1 || !TimeFormatter.isSameDay(showAt, currentTime);
    }

    public boolean isBigFile() {
        // Case-insensitive, so "MP4" counts; a null suffix gives false.
        return "mp4".equalsIgnoreCase(suffix) || "gif".equalsIgnoreCase(suffix);
    }

    public boolean isShowTime(long remoteCurrentTime) {
        // The window is half-open: starttime itself shows, endtime does not.
        if (remoteCurrentTime >= starttime && remoteCurrentTime < endtime) {
            return true;
        }

        return false;
    }

    public boolean isTimeOver(long remoteCurrentTime) {
        // Strict, so at exactly endtime neither isShowTime nor isTimeOver is true.
        return remoteCurrentTime > endtime;
    }

    public boolean isPreviewNow() {
        return preview == 1;
    }


}
