package com.baidu.hi.bean.response;

import org.json.JSONObject;

import java.util.List;

/**
 * Approval cards of the company apps: each Approval names its app and carries a Card with a
 * title and key/value content lines.
 */
public class ApprovalCardResponse {

    public static class Approval {
        public long appId;
        public long corpId;
        public long timestamp;
        private Card card;

        public Card getCard() {
            return card;
        }

        public void setCard(Card card) {
            this.card = card;
        }
    }

    public static class Card {
        public String title;
        public List<JSONObject> content;
    }
}
