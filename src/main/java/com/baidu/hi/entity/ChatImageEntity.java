/*
 * Holds one expression image or emoji. Its stored metadata (id, package, md5, order, status, size,
 * fid and more) sits in private fields with accessors. Display and selection state, such as icon,
 * the flags, resId and emojiText, sits in public fields. parseJson and toJson exchange only fid,
 * type, official and size as a JSON object, and toString prints only the private fields.
 */
package com.baidu.hi.entity;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ChatImageEntity {
    private int id;
    private String name;
    private int packageId;
    private String type;
    private String md5;
    private int official;
    private int order;
    private long cid;
    private int sequence;
    private int status;
    private long size;
    private String fid;
    /**
     * localPath, localUrl and the other public fields are not part of toJson, parseJson or
     * toString.
     */
    public String localPath;
    public String localUrl;
    public Integer extraId;
    private int rank;
    public Drawable icon;
    public int displayType = 0;
    public boolean isEmoji = false;
    public boolean isRemote = false;
    public boolean isGif = false;
    public boolean isCface = false;
    public boolean selected = false;
    public int packageIndex;
    /** The expression category the image belongs to (EmotionPageEntity.pageType). */
    public int pageType;
    public boolean isCustomFace;
    public boolean isDefaultEmoji;
    public boolean isAssetEmoji;
    /** A built-in emoji's drawable. */
    public int resId;
    /** The text code an emoji is sent as. */
    public String emojiText;
    public String emotionId;

    public void setExtraId(Integer extraId) {
        this.extraId = extraId;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    @Override
    public String toString() {
        return "ExpressContent" +
                "[" +
                "_id=" + id +
                ", packageID=" + packageId +
                ", name=" + name +
                ", type=" + type +
                ", md5=" + md5 +
                ", official=" + official +
                ", order=" + order +
                ", cid=" + cid +
                ", size=" + size +
                ", status=" + status +
                ", sequence=" + sequence +
                ", fid=" + fid +
                "]";
    }

    /**
     * Null or empty input leaves every field untouched. fid and type take whatever getString
     * returns, so a key missing from the JSON sets them to null. official and size keep their old
     * values unless a non-empty string is present. Only JSONException is caught here, so a
     * non-numeric official or size reaches the caller as NumberFormatException.
     */
    public void parseJson(String json) {
        if(!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObj = JSON.parseObject(json);
                fid =jsonObj.getString("fid");
                type = jsonObj.getString("type");
                String offcial = jsonObj.getString("official");
                if(!TextUtils.isEmpty(offcial)) {
                    official = Integer.parseInt(offcial);
                }
                String fileSize = jsonObj.getString("size");
                if(!TextUtils.isEmpty(fileSize)) {
                    size = Long.parseLong(fileSize);
                }
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * official and size go in as JSON numbers. parseJson reads them back through getString, which
     * gives their text: size 2048 becomes "2048" and parses back to 2048L. The two methods
     * therefore round-trip these four fields.
     */
    public String toJson() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("fid", fid);
        jsonObj.put("type", type);
        jsonObj.put("official", official);
        jsonObj.put("size", size);
        return jsonObj.toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getOfficial() {
        return official;
    }

    public void setOfficial(int official) {
        this.official = official;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }
}
