/*
 * Event carrying pictures taken or picked for a JavaScript callback: a source type, optional
 * paging numbers and a list of picture entities. The shorter constructors chain down to the full
 * one. The full constructor turns a null list into an empty one, so getData is non-null until
 * setData stores something else.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.PicEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片上传js回调事件
 */
public class PicJsUploadResultEvent extends BaseEvent {
    /**
     * Values meant for type; no constructor checks that type is one of them.
     */
    public static final int CODE_TAKE_PIC = 1;
    public static final int CODE_PICK_PIC = 2;

    private int type;
    private final int page;
    private final int total;
    private List<PicEntity> data;

    public PicJsUploadResultEvent(int type, final int page, final int total, List<PicEntity> data) {
        this.type = type;
        this.page = page;
        this.total = total;
        if (data == null) {
            this.data = new ArrayList<>();
        } else {
            this.data = data;
        }
    }

    public PicJsUploadResultEvent(int type, List<PicEntity> data) {
        // Page and total both default to -1 when no paging numbers are given.
        this(type, -1, -1, data);
    }

    public PicJsUploadResultEvent(int type) {
        this(type,null);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<PicEntity> getData() {
        return data;
    }

    public void setData(List<PicEntity> data) {
        this.data = data;
    }

    /**
     * 获取分页信息，页数
     */
    public int getPage() {
        return page;
    }

    /**
     * 获取分页信息，总共
     */
    public int getTotal() {
        return total;
    }
}
