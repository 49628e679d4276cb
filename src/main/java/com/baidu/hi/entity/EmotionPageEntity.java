package com.baidu.hi.entity;

public class EmotionPageEntity {
    public int id;
    public String name;
    public boolean isEmoji = false;
    /**
     * Pages start enabled, unlike the other flags, which all default to false.
     */
    public boolean enabled = true;
    public int position;
    public String[] frameNames;
    public int[] frameDurations;
    public boolean isCface = false;
    public boolean isRemote = false;
    public boolean selected = false;
    public boolean isGif = false;

    public String thumbUrl;

    public String[] alternateNames;

    public int packageIndex;
    /** The expression category (default emoji, asset emoji, custom faces, ...). */
    public int pageType;
    public boolean isPlaceholder;
    public boolean isDefaultEmoji;
    public boolean isAssetEmoji;
    public boolean isCustomFace;
    /** Whether each screen keeps its last cell for the delete key. */
    public boolean hasDeleteSlot;
    /** An emoji page's text codes and drawables, one per item. */
    public String[] codes;
    public int[] images;
    /** An asset emoji page's folder under assets and its file names. */
    public String assetDir;
    public String[] fileNames;

    /**
     * Lists only the id, name, flags and packageIndex. The frame and name arrays are left out.
     */
    @Override
    public String toString() {
        return "id: " + id + " name: " + name + " isEmoj: " + isEmoji
                + " isCface: " + isCface + " isRemote: "  + isRemote + " isGif: " + isGif
                + " packageIndex: " + packageIndex;
    }

}
