/*
 * Plain data holder for one album: its ids, cover media, path, name, counts, bucket, date and
 * orientation.
 */
package com.baidu.hi.entity;

public class Album {

    public long id;
    public long mediaId;
    public boolean isVideo;
    public String imagePath;
    public String name;
    public int count;
    public long coverVideoId;
    public int photoCount;
    public long bucketId;
    public long dateAdded;
    public String miniThumbMagic;
    public int orientation;
}
