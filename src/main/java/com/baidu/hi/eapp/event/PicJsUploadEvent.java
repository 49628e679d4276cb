package com.baidu.hi.eapp.event;

import com.baidu.hi.entity.Photo;

/** Photos picked for a web page's upload request (the JS bridge sends them on). */
public class PicJsUploadEvent {

    private final Photo[] photos;

    public PicJsUploadEvent(Photo[] photos) {
        this.photos = photos;
    }

    public Photo[] getPhotos() {
        return photos;
    }
}
