/*
 * Maps one file hit of a chat file search: the chat id, the sender id, the title, the time, and a
 * nested Extends object read from the JSON key extends. Java cannot use extends as a field or
 * method name, so the field is called anExtends. The JSONField annotation on its setter binds it
 * to that key for fastjson.
 */
package com.baidu.hi.search.entity.json;

import com.alibaba.fastjson.annotation.JSONField;

/** A file found: where it was sent, by whom, and its file details ("extends"). */
public class FileSearchItemsJsonEntity {

    private long chatId;
    private long from;
    private String title;
    private long time;
    /**
     * Starts as an empty Extends, so getAnExtends returns an object for items without the key,
     * unless the setter is given null.
     */
    private Extends anExtends = new Extends();

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Extends getAnExtends() {
        return anExtends;
    }

    @JSONField(name = "extends")
    public void setAnExtends(Extends anExtends) {
        this.anExtends = anExtends;
    }

    /** The file: its id, size, the folder (or uploader) it is under, and what the user may do. */
    public static class Extends {
        /**
         * The file id is kept as a string.
         */
        private String fid;
        private long size;
        private String up;
        /**
         * Both flags stay false when the answer leaves them out.
         */
        private boolean alreadyDownload;
        private boolean canDelete;

        public String getFid() {
            return fid;
        }

        public void setFid(String fid) {
            this.fid = fid;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getUp() {
            return up;
        }

        public void setUp(String up) {
            this.up = up;
        }

        public boolean isAlreadyDownload() {
            return alreadyDownload;
        }

        public void setAlreadyDownload(boolean alreadyDownload) {
            this.alreadyDownload = alreadyDownload;
        }

        public boolean isCanDelete() {
            return canDelete;
        }

        public void setCanDelete(boolean canDelete) {
            this.canDelete = canDelete;
        }
    }
}
