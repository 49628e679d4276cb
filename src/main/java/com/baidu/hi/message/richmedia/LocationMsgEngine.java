/*
 * Engine for location bodies. parseElement records placeholders by id for the title, addr and
 * location tags. replaceMediaItems swaps each placeholder for the parsed item with that id and
 * type. dispatchTo reports whichever of the three are set, then all three together once every one
 * is present.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 地址类型
 * <?xml version="1.0" encoding="UTF-8"?>
 * <body t="location" v="1" >
 *  <title id="id-title" />
 *  <addr id="id-address"/>
 *  <location id="id-location"/>
 * </body>
 */

public class LocationMsgEngine extends MsgEngine{
    private ItemRecord title;
    private ItemRecord address;
    private LocationItem location;

    LocationMsgEngine(String type, String version){
        super(type, version);
    }

    @Override
    public void parseElement(XmlPullParser parser, String tagName) {
        // The base parseElement is not called here, so no action or bottom bar is built for this
        // type.
        if (parser == null || TextUtils.isEmpty(tagName)){
            return;
        }

        switch (tagName){
            case "title":
                // The id is kept even when absent; a null id then never matches in
                // replaceMediaItems.
                String titleId = parser.getAttributeValue(null, "id");
                title = new ItemRecord(titleId);
                break;
            case "addr":
                String addrId = parser.getAttributeValue(null, "id");
                address = new ItemRecord(addrId);
                break;
            case "location":
                String lcationId = parser.getAttributeValue(null, "id");
                location = new LocationItem(lcationId);
                break;
        }

    }

    @Override
    public void replaceMediaItems(List<BaseItem> items) {
        // Each incoming item fills at most one field, tried as title, then address, then location.
        // Title and address both take an ItemRecord, so an item whose id equals both goes to the
        // title.
        for(BaseItem item : items){
            if (title != null && title.getId()!= null && title.getId().equals(item.getId())
                    && item instanceof ItemRecord) {
                title = (ItemRecord)item;
                continue;
            }
            if(address != null && address.getId()!=null && address.getId().equals(item.getId())
                    && item instanceof ItemRecord){
                address = (ItemRecord) item;
                continue;
            }
            if(location != null && location.getId()!=null && location.getId().equals(item.getId())
                    && item instanceof LocationItem){
                location = (LocationItem) item;
            }
        }
    }

    @Override
    public boolean isVersionSupported(){
        // String comparison: "0" and "1" pass, "2" fails.
        return "1".compareTo(getVersion())>=0;
    }

    public ItemRecord getTitle() {
        return title;
    }

    public ItemRecord getAddress() {
        return address;
    }

    public LocationItem getLocation() {
        return location;
    }

    public void dispatchTo(MsgEngine.LocationCallback callback){
        if(callback != null){
            if(getTitle() != null){
                callback.onTitle(getTitle());
            }
            if(getAddress() != null){
                callback.onAddress(getAddress());
            }
            if(getLocation() != null){
                callback.onLocation(getLocation());
            }
            // Fired in addition to the single callbacks above, and only when all three parts
            // exist.
            if(getTitle()!=null && getAddress()!=null && getLocation()!=null){
                callback.onLocationDetails(getTitle(), getAddress(), getLocation());
            }
        }

    }
}
