/*
 * Maps each JSON taker of an envelope to an Item, resolving the shown name through LuckyMoneyLogic
 * and formatting the amount as two-decimal text.
 */
package com.baidu.hi.luckymoney;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Turns the takers of an envelope (service JSON) into the rows of its detail list. */
public final class DetailItemConverter {

    /** One taker: name and what they took (yuan text). */
    public static final class Item {
        public final long uid;
        public final String name;
        public final String money;
        public final long time;

        Item(long uid, String name, String money, long time) {
            this.uid = uid;
            this.name = name;
            this.money = money;
            this.time = time;
        }
    }

    private DetailItemConverter() {
    }

    public static List<Item> convert(JSONArray items) {
        List<Item> list = new ArrayList<>();
        // A null array yields an empty list.
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            long uid = item.getLongValue("uid");
            // getLongValue gives 0 for a missing field. An amount of 1250 becomes "12.50", with
            // Locale.US keeping the dot as the decimal separator.
            list.add(new Item(uid, LuckyMoneyLogic.getInstance().getDisplayName(item.getString("name"), uid),
                    String.format(Locale.US, "%.2f", item.getLongValue("amount") / 100.0), item.getLongValue("time")));
        }
        return list;
    }
}
