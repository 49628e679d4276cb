/*
 * Mutable model of one installed or listed eapp, shown as view type 1 in the eapp list. Identity
 * rests on agentId alone: equals and hashCode compare it, while compareTo sorts by order.
 * Extension metadata arrives as a JSON string and is parsed lazily into a cached list stamped with
 * this agentId, and the package name is read from the first segment of the semicolon-separated
 * path. clone and cloneEntity both return super.clone() cast to EappEntity.
 */
package com.baidu.hi.eapp.entity;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.eapp.list.EappListItem;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用实体类.
 *
 */
public class EappEntity extends EappListItem implements Cloneable, Comparable {

    // agentId
    private long agentId;
    // 服务器agent id
    private long appAgentId;
    // 应用最近访问时间
    private long lastAccessTime;
    // 安装时间
    private long installTime;
    // 应用名称
    private String name;
    // 类型
    private int type;
    // 描述
    private String description;
    // 路径（以;分隔，首段为包名）
    private String path = "";
    private int payType;
    private int visibility;
    private long lastUseTime; //应用最后使用时间
    /**
     * Like path and md5, starts as an empty string, so it is non-null until a setter passes null.
     */
    private String domain = "";
    // logo地址
    private String logo;
    // eapp包的md5
    private String md5 = "";
    // 版本号
    private int minAppVersion;
    // 版本号
    private String versionName;
    // 下载地址
    private String webUrl;
    // 安装位置
    private int position;
    //安装状态(是否安装完成)
    private int state;
    // puid
    private long puid;
    private int installState;
    private long corpId;
    private long order;
    private long lm;
    private int displayOrder;
    private int alerts;
    //下载的页面的url
    private String detailUrl;

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    // 应用分类
    private int classId;

    // 入口类型, 1为常用
    private int entryType;

    // 是否新
    private boolean isNew;

    @Override
    public Object clone() throws CloneNotSupportedException {

        return cloneEntity();
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Raw JSON array text parsed by getExtensions.
     */
    private String extension;
    private boolean hidden;
    private boolean pinned;

    /**
     * Filled from extension on the first getExtensions call and reused afterwards.
     */
    private List<EappExtensionEntity> extensions;

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Common means entryType 1; this differs from EappCategoryEntity, which tests classId.
     */
    public boolean isCommon() {
        return entryType == 1;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Key used by ActiveEappManager and by equals and hashCode; changing it on an entity already
     * cached or hashed leaves it stored under the old key.
     */
    public long getAgentId() {

        return agentId;
    }

    public void setAgentId(long agentId) {

        this.agentId = agentId;
    }

    public long getAppAgentId() {

        return appAgentId;
    }

    public void setAppAgentId(long appAgentId) {

        this.appAgentId = appAgentId;
    }

    public long getCorpId() {

        return corpId;
    }

    public void setCorpId(long corpId) {

        this.corpId = corpId;
    }

    public long getPuid() {

        return puid;
    }

    public void setPuid(long puid) {

        this.puid = puid;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public String getLogo() {

        return logo;
    }

    public void setLogo(String logo) {

        this.logo = logo;
    }

    public int getAlerts() {

        return alerts;
    }

    public void setAlerts(int alerts) {

        this.alerts = alerts;
    }

    public long getOrder() {

        return order;
    }

    public void setOrder(long order) {

        this.order = order;
    }

    public long getLm() {

        return lm;
    }

    public int getType() {

        return type;
    }

    public void setType(int type) {

        this.type = type;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setLm(long lm) {

        this.lm = lm;
    }

    public void setInstallState(int installState) {

        this.installState = installState;
    }

    public int getDisplayOrder() {

        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {

        this.displayOrder = displayOrder;
    }

    public int getMinAppVersion() {

        return minAppVersion;
    }

    public void setMinAppVersion(int minAppVersion) {

        this.minAppVersion = minAppVersion;
    }

    public String getMd5() {

        return md5;
    }

    public void setMd5(String md5) {

        this.md5 = md5;
    }

    public String getVersionName() {

        return versionName;
    }

    public void setVersionName(String versionName) {

        this.versionName = versionName;
    }

    public String getWebUrl() {

        return webUrl;
    }

    public void setWebUrl(String webUrl) {

        this.webUrl = webUrl;
    }

    public int getPosition() {

        return position;
    }

    public void setPosition(int position) {

        this.position = position;
    }

    public int getState() {

        return state;
    }

    public void setState(int state) {

        this.state = state;
    }

    public long getLastAccessTime() {

        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {

        this.lastAccessTime = lastAccessTime;
    }

    public long getInstallTime() {

        return installTime;
    }

    public void setInstallTime(long installTime) {

        this.installTime = installTime;
    }

    public String getPath() {

        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    /**
     * Returns the text before the first ';', e.g. "com.x.app;a;b" gives "com.x.app", and a path
     * with no ';' is returned whole. A null path gives "", and a path of only separators such as
     * ";;" splits to an empty array, so index 0 throws and the catch also yields "".
     */
    public String getPackageName() {
        String pack = path;
        if (pack != null) {
            try {
                pack = pack.split(";")[0];
            } catch (Exception e) {
                pack = "";
                LogUtil.e("getPackageName", "getPackageName split error");
            }
        } else {
            pack = "";
        }

        return pack;
    }

    public List<EappExtensionEntity> getExtensions() {
        // Parses only on the first call; a later setExtension or setAgentId does not refresh the
        // cached list or the agentId stamped on its items.
        if (extensions == null) {
            extensions = JSONArray.parseArray(extension, EappExtensionEntity.class);
            // A null parse result becomes an empty mutable list, so callers never get null.
            if(extensions == null){
                extensions = new ArrayList<>();
            }
            // Each parsed item is tagged with this eapp's agentId.
            for (EappExtensionEntity extension : extensions) {
                extension.setAgentId(agentId);
            }
        }

        return extensions;
    }

    @Override
    public String toString() {
        // Shows only name, order and domain.
        return "{name->" + name + " order->" + order + " domain->" + domain + "}";
    }

    @Override
    public int getViewType() {

        // View type 1 marks app rows; categories report 2.
        return 1;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        EappEntity other = (EappEntity)o;
        // Ascending by order, e.g. order 2 sorts before 10; a non-EappEntity argument throws
        // ClassCastException.
        return Long.compare(getOrder(), other.getOrder());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EappEntity) {
            EappEntity eapp = (EappEntity) obj;
            // Only agentId counts, so an entity equals any copy or refreshed instance with the
            // same id; objects of other types defer to the superclass equals.
            return eapp.getAgentId() == getAgentId();
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Boxes agentId and uses Long.hashCode, matching equals, which also compares only agentId.
        return java.util.Objects.hashCode(agentId);
    }

    public EappEntity cloneEntity() throws CloneNotSupportedException {
        return (EappEntity) super.clone();
    }
}
