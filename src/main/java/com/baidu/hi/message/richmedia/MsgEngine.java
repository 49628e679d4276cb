/*
 * Base of the body engines. createEngine picks a subclass from the t and v attributes of the body
 * tag. parseElement handles each element event, replaceMediaItems swaps id-only placeholders for
 * parsed items, and removeInvalidItems drops action URL items that have no action. The item list
 * and the two bars are package-visible so subclasses fill and read them directly. The nested
 * interfaces are the receivers that subclasses dispatch their parsed parts to.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 消息体解析引擎的基类.
 */

public class MsgEngine {
    private String mType;  // 按节点t="*"区分的消息类型.
    private String mVersion;  // 消息体版本.
    private String extraInfo; //扩展信息
    // 信息项列表.
    final List<BaseItem> items;
    // 操作工具条.
    ActionBar actionsBar;
    // 底部工具条.
    ActionBar bottomBar;
    // 消息头: 消息体里的功能信息项.
    private MsgHeader msgHeader;

    /**
     * Type and version are stored as given; createEngine calls this only with both non-empty.
     */
    MsgEngine(String type, String version) {
        items = new ArrayList<>();
        mType = type;
        mVersion = version;
    }

    public ActionBar getActionsBar() {
        return actionsBar;
    }

    ActionBar getBottomBar() {
        return bottomBar;
    }


    /**
     * 工厂方法创建机制.
     */
    static MsgEngine createEngine(XmlPullParser xp) {
        // Returns null when the parser is null, when either attribute is empty, or when the type
        // is unknown. For example, t="voice" v="1" gives a VoiceMsgEngine, while t="news" gives
        // null.
        if (xp == null) {
            return null;
        }

        MsgEngine engine = null;

        String type = xp.getAttributeValue(null, "t");
        String version = xp.getAttributeValue(null, "v");

        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(version)) {
            return null;
        }

        // Each known t value maps to one engine class; the version is not checked here, since
        // isVersionSupported covers that.
        switch (type) {
            case "hi-rm":
                engine = new RichMediaMsgEngine(type, version);
                break;
            case "hi-rm-2":
                engine = new ContainerMessageBody(type, version);
                break;
            case "linear":
                engine = new LinearMsgEngine(type, version);
                break;
            case "hi-rm-3":
                engine = new RichMediaMsgEngine3(type, version);
                break;
            case "voice":
                engine = new VoiceMsgEngine(type, version);
                break;
            case "file":
                engine = new FileMsgEngine(type, version);
                break;
            case "location":
                engine = new LocationMsgEngine(type, version);
            default:
                break;
        }

        if (engine != null) {
            LogUtil.d("MsgEngine", "getEngine:" + engine.getType());
        } else {
            LogUtil.d("MsgEngine", "Engine is null");
        }

        return engine;
    }

    public String getType() {
        return mType;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * 处理xml节点matchElement事件.
     */
    public void parseElement(XmlPullParser xp, String tagName) {
        // The bar is created before forwarding so that its own opening tag reaches it; a second
        // actions_bar tag replaces the earlier bar.
        if ("actions_bar".equals(tagName)) {
            actionsBar = new ActionBar();
        }

        if ("bottom_bar".equals(tagName)) {
            bottomBar = new ActionBar();
        }
        
        // Once a bar exists, every tag is forwarded to it, and when both bars exist a tag goes to
        // both.
        if(actionsBar != null){
            actionsBar.parseElement(xp, tagName);
        }

        if(bottomBar != null){
            bottomBar.parseElement(xp, tagName);
        }
    }

    /**
     * 按下标获得子项.
     *
     * @param id 子项下标.
     * @return 子项数据，下标越界时为null.
     */
    public BaseItem getItem(int id) {
        // Returns null for an empty list or for an index at or past the end, for example index 2
        // of a two-item list.
        return items.isEmpty() || id >= items.size()? null : items.get(id);
    }

    public int getItemCount() {
        return items.size();
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public MsgHeader getMsgHeader() {
        return msgHeader;
    }

    void setMsgHeader(MsgHeader msgHeader) {
        this.msgHeader = msgHeader;
    }

    /** 消息头. */
    public static class MsgHeader {
        private final TitleItem funcInfo;

        MsgHeader(TitleItem funcInfo) {
            this.funcInfo = funcInfo;
        }

        public TitleItem getFuncInfo() {
            return funcInfo;
        }
    }

    public void replaceMediaItems(List<BaseItem> items){
        // Each slot takes the first incoming item with the same id, so later duplicates are
        // ignored; slots with no match keep their placeholder.
        for (int i=0; i< this.items.size(); i++){
            BaseItem lBaseItem = this.items.get(i);
            for (BaseItem bi : items) {
                if (lBaseItem.getId().equals(bi.getId())){
                    this.items.set(i, bi);
                    break;
                }
            }
        }

        // The same incoming list is handed to each bar so that its items are matched there too.
        if(actionsBar != null){
            actionsBar.replaceMediaItems(items);
        }

        if(bottomBar != null){
            bottomBar.replaceMediaItems(items);
        }

    }

    // 添加子项.
    void addItem(BaseItem item) {
        items.add(item);
    }

    /**
     * Subclasses override this with their own version limit; a plain engine supports none.
     */
    public boolean isVersionSupported(){
        return false;
    }

    void removeInvalidItems(){
        // Walks backwards so that removing index i does not shift items not yet visited.
        for (int i=items.size()-1; i>=0; i--){
            BaseItem baseItem = items.get(i);
            if(baseItem instanceof ActionUrlItem){
                if(((ActionUrlItem)baseItem).getAction() == null) {
                    items.remove(i);
                }
            }
        }

        // The actions bar prunes its own items as well.
        if(actionsBar != null){
            actionsBar.removeInvalidItems();
        }
    }

    /**
     * These checks read the t value given at creation, not the engine class.
     */
    public boolean isLinear() {
        return "linear".equals(getType());
    }

    public boolean isHiRm() {
        return "hi-rm".equals(getType());
    }

    public boolean isHiRm2(){
        return "hi-rm-2".equals(getType());
    }

    public boolean isHiRm3() {
        return "hi-rm-3".equals(getType());
    }

    public boolean isLocation(){
        return "location".equals(getType());
    }

    /**
     * Receiver for RichMediaMsgEngine3.dispatchTo, which calls it in this order: title and image,
     * action URL, rows, phone.
     */
    public interface RichMediaCallback {
        /**
         * 处理多级标题和图片.
         *
         * @param title.
         * @param image.
         */
        void onRows(List<RowItem> rows);

        void onTitleAndImage(TitleItem title, ImageItem image);

        /**
         * 处理4要素.
         * @param actionUrl.
         */
        void onActionUrl(ActionUrlItem actionUrl);

        void onPhone(ItemRecord phone);
    }

    /**
     * Receiver for LocationMsgEngine.dispatchTo; the single-part callbacks come before
     * onLocationDetails.
     */
    public interface LocationCallback{
        void onLocation(LocationItem location);
        void onLocationDetails(ItemRecord title, ItemRecord address, LocationItem location);
        void onTitle(ItemRecord title);
        void onAddress(ItemRecord address);
    }

    public interface EngineListener {
        /**
         * 修改消息的标题.
         *
         * @param title 标题的实例.
         */
        void onFuncTitle(TitleItem title);

        /**
         * 消息的主体description.
         *
         * @param labelItem 具体内容.
         */
        void onEntry(ItemRecord labelItem);

        /**
         * 消息的主体description.
         *
         * @param labelItem 具体内容.
         */
        void onEntryChanged(ItemRecord labelItem);

        /**
         * 图片的列表.
         */
        void onImages(List<ImageItem> image);

        /**
         * 单张图片.
         */
        void onImage(ImageItem imageItem);

        /**
         * 文本项列表.
         *
         * @param texts 文本项.
         */
        void onTexts(List<ItemRecord> texts);

        /**
         * 消息的四要素.
         *
         * @param actionUrl 4要素项.
         */
        void onActionUrl(ActionUrlItem actionUrl);

        /**
         * hi-rm3 信息项.
         * @param funcInfo 信息项实例.
         */
        void onFuncInfo(TitleItem funcInfo);

        /**
         * 容器消息体.
         *
         * @param unitItem 容器消息体.
         */
        void onUnit(UnitItem unitItem);

        /**
         * 工具条.
         *
         * @param bar 工具条实例.
         */
        void onActionsBar(ActionBar bar);

        /**
         * 清除监听器.
         */
        void clearListener();
    }

    /**
     * Receiver for LinearMsgEngine.dispatchTo: the title first, then one call per list item, then
     * the actions bar and the bar's title through onText.
     */
    public interface ActionBarListener {
        /**
         * 消息的标题.
         *
         * @param title 标题的实例.
         */
        void onTitle(ItemRecord title);

        /**
         * 消息的主体description.
         *
         * @param text 具体内容.
         */
        void onText(ItemRecord text);

        /**
         * 图片项.
         */
        void onImage(ImageItem image);

        /**
         * 消息的四要素.
         *
         * @param actionUrl 4要素项.
         */
        void onActionUrl(ActionUrlItem actionUrl);

        /**
         * 消息标题2&多级标题.
         *
         */
        void onFuncInfo(TitleItem funcInfo);

        /**
         * 操作工具条.
         *
         * @param bar 工具条实例.
         */
        void onActionsBar(ActionBar bar);

        /**
         * 清除监听器.
         */
        void clearListener();
    }

}
