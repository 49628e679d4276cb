package com.baidu.hi.location.map;

import com.baidu.hi.common.Constant;

/**
 * Where the map picture of a point is kept.
 */
public class MapImageManager {
    private static final MapImageManager INSTANCE = new MapImageManager();

    public static MapImageManager getInstance() {
        return INSTANCE;
    }

    public String getMapImagePath(double latitude, double longitude) {
        return Constant.PICTURE_DIR + "map_" + latitude + "_" + longitude + ".png";
    }
}
