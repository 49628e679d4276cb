/*
 * Event carrying the picture entities whose upload status changed, for a JavaScript callback; the
 * list is stored as given, null included, and can be replaced with the setter.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.PicEntity;

import java.util.List;

/**
 *  图片上传状态变化 js回调事件
 */

public class PicJsUploadStatusChangeEvent extends BaseEvent {
    private List<PicEntity> entities;

    public PicJsUploadStatusChangeEvent(List<PicEntity> entities ) {
        this.entities = entities;
    }

    public List<PicEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<PicEntity> entities) {
        this.entities = entities;
    }
}
