/*
 * Holds a Skype meeting invitation card, made of a phone number, a join URL and labelled rows, and
 * renders it as a rich message XML string. The public constructor builds four fixed rows from
 * invitation details, fromMessageRecord rebuilds a card from a RichMediaMsgEngine3 record, and the
 * Parcel constructor with writeToParcel carries the three data fields through Android parcels.
 * toXml first writes numbered items under <contents>, then appendEngine2Tag writes a layout that
 * refers to those items by the same numbers, so both passes must walk rows and row contents
 * identically.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.message.richmedia.ItemRecord;
import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.message.richmedia.RichMediaMsgEngine3;
import com.baidu.hi.message.richmedia.RowItem;
import com.baidu.hi.utils.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class SkypeCardEntity implements Parcelable {
    private String phoneNumber;
    private String url;
    /**
     * In toXml each row turns into one label item plus one text item per content string; setRows
     * puts the caller's list itself here, without copying.
     */
    private List<Rm3RowEntity> rows;
    /**
     * Read from string resources through HiApplication.context by every constructor, the parcel
     * one included; it is never written to a parcel.
     */
    private final String skypeLinkText = HiApplication.context.getString(R.string.chat_link_skype_text);

    /**
     * Starting point for fromMessageRecord: empty strings and an empty row list, which the setters
     * keep whenever StringUtils2.isNotNull rejects the incoming value.
     */
    private SkypeCardEntity() {
        url = "";
        phoneNumber = "";
        rows = new ArrayList<Rm3RowEntity>();
    }

    /**
     * Arguments flagged by StringUtils2.isNull become empty strings, so no row content reaches
     * toXml as null. The phone number shows up twice, as the second row's first content and as the
     * call action's phone, and the action URL likewise as the last row's content and as the
     * bottom-bar url.
     */
    public SkypeCardEntity(String inviter, final String phoneNum, String number, String confId, final String actionUrl) {
        inviter = StringUtils2.isNull(inviter) ? "" : inviter;
        final String formalPhoneNumber = StringUtils2.isNull(phoneNum) ? "" : phoneNum;
        number = StringUtils2.isNull(number) ? "" : number;
        confId = StringUtils2.isNull(confId) ? "" : confId;
        final String formalActionUrl = StringUtils2.isNull(actionUrl) ? "" : actionUrl;
        rows = new ArrayList<Rm3RowEntity>();
        this.phoneNumber = formalPhoneNumber;
        this.url = formalActionUrl;
        rows.add(new Rm3RowEntity("邀请者：",
                "Inviter：", new String[]{inviter}));
        rows.add(new Rm3RowEntity("电话：",
                "Number：", new String[]{formalPhoneNumber, number}));
        rows.add(new Rm3RowEntity("会议ID：",
                "CONF ID：", new String[]{confId}));
        rows.add(new Rm3RowEntity(24,
                "Skype加入：", "Join by Skype：", new String[]{formalActionUrl}));
    }

    /**
     * Reads in the order writeToParcel wrote: phone number, URL, then the row list, which readList
     * fills using Rm3RowEntity's class loader.
     */
    SkypeCardEntity(Parcel in) {
        this.phoneNumber = in.readString();
        this.url = in.readString();
        this.rows = new ArrayList<Rm3RowEntity>();
        in.readList(rows, Rm3RowEntity.class.getClassLoader());
    }

    String getSkypeLinkText() {
        return skypeLinkText;
    }

    /**
     * Keeps the previous URL when StringUtils2.isNotNull rejects the argument.
     */
    public void setUrl(final String url) {
        if (StringUtils2.isNotNull(url)) {
            this.url = url;
        }
    }

    private void setPhoneNumber(final String phoneNumber) {
        if (StringUtils2.isNotNull(phoneNumber)) {
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * Stores the reference as given, so later changes to that list show up in toXml; a null list
     * makes toXml throw when it loops over rows.
     */
    public void setRows(final List<Rm3RowEntity> rows) {
        this.rows = rows;
    }

    /**
     * Writes the parts in a fixed order: font, an open top <text> element, <contents>, <engines>,
     * the closing </text>, then three trailing tags. Ids 1 and 2 go to func_info and the top
     * image, and the engine's top bar refers to the same two ids.
     */
    public String toXml() {
        final StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<msg>");
        appendFont(xmlBuilder);
        appendTopTextTag(xmlBuilder);
        xmlBuilder.append("<contents>");
        xmlBuilder.append("<func_info name").append("=\"").append("电话会议").append("\" ")
                .append("en").append("=\"").append("Online Meeting").append("\" ")
                .append("func_id").append("=\"").append(4).append("\" ")
                .append("id").append("=\"").append(1).append("\" ")
                .append("/>");
        // Content items are numbered from 3; each row uses one id for its label and one more per
        // content string.
        int contentId = 3;
        appendImageTag(xmlBuilder, 2);
        for (Rm3RowEntity row : rows) {
            appendLabel(xmlBuilder, contentId, row.getLabel(), row.getSubLabel());
            contentId ++;
            for (String text: row.getContents()) {
                appendTextItem(xmlBuilder, contentId, text);
                contentId ++;
            }
        }
        // After the loop contentId is one past the last row item. With the public constructor's
        // four rows (1, 2, 1 and 1 contents) it is 12 here, giving call image 12, Join text 13,
        // phone 14, share image 15, Forward text 16, bottom label 17 and url 18, the same numbers
        // appendEngine2Tag assigns.
        contentId ++;
        appendImageTag(xmlBuilder, contentId - 1);
        appendLabeledText(xmlBuilder, contentId, "进入会议", "Join");
        contentId ++;
        appendPhone(xmlBuilder, contentId, phoneNumber);
        contentId ++;
        appendImageTag(xmlBuilder, contentId);
        // The image takes contentId and this text contentId + 1, which is why the counter then
        // jumps by two.
        appendLabeledText(xmlBuilder, contentId + 1, "转发", "Forward");
        contentId = contentId + 2;
        appendLabel(xmlBuilder, contentId, "Skype加入：", "Join by Skype：");
        contentId ++;
        appendUrl(xmlBuilder, contentId, url);
        xmlBuilder.append("</contents>");

        // The engine output still lands inside the top <text> element, which stays open until
        // appendEndTextTag below.
        xmlBuilder.append("<engines>");

        appendEngine2Tag(xmlBuilder);

        xmlBuilder.append("</engines>");

        // Closes the element appendTopTextTag left open; the three tags below follow it as
        // siblings inside <msg>.
        appendEndTextTag(xmlBuilder);

        xmlBuilder.append("<text c").append("=\"")
                .append("，请").append("\" ")
                .append("cfn").append("=\"")
                .append("999").append("\" ")
                .append("/>");
        xmlBuilder.append("<url ref").append("=\"")
                .append("https://im.example/upgrade?from=voip").append("\" ")
                .append("c").append("=\"")
                .append("下载新版示例客户端").append("\" ")
                .append("cfn").append("=\"")
                .append("999").append("\" ")
                .append("t=\"0\" />");
        xmlBuilder.append("<text c").append("=\"")
                .append("查看").append("\" ")
                .append("cfn").append("=\"")
                .append("999").append("\" ")
                .append("/>");
        xmlBuilder.append("</msg>");

        return xmlBuilder.toString();
    }

    private void appendFont(final StringBuilder xmlBuilder) {
        xmlBuilder.append("<font n=\"宋体\" s=\"10\" b=\"0\" i=\"0\" ul=\"0\" c=\"0\" cs=\"134\"/>");
    }
    /**
     * Ends with '>' instead of '/>', leaving the element open until appendEndTextTag;
     * skypeLinkText is written as is into the apns attribute.
     */
    private void appendTopTextTag(final StringBuilder xmlBuilder) {
        xmlBuilder.append("<text c").append("=\"")
                .append("你收到一条skype的会议邀请").append("\" ")
                .append("cfn").append("=\"")
                .append("8").append("\" ")
                .append("apns").append("=\"")
                .append(skypeLinkText).append("\" ")
                .append(">");
    }
    private void appendEndTextTag(final StringBuilder xmlBuilder) {
        xmlBuilder.append("</text>");
    }

    /**
     * Builds the layout that points at the <contents> items by id: top bar ids 1 and 2, one row
     * per Rm3RowEntity, then the call and share actions and the bottom bar.
     */
    private void appendEngine2Tag(final StringBuilder xmlBuilder) {
        xmlBuilder.append("<engine t").append("=\"")
                .append("hi-rm-3").append("\" ")
                .append("v").append("=\"")
                .append("1").append("\" ")//版本号
                .append(">");

        xmlBuilder.append("<top_bar>");
        xmlBuilder.append("<title type").append("=\"").append("func_info").append("\" ")
                .append(" id").append("=\"").append(1).append("\" ")
                .append("/>");
        xmlBuilder.append("<image id").append("=\"").append(2).append("\" ").append("/>");
        xmlBuilder.append("</top_bar>");
        xmlBuilder.append("<content_container>");
        xmlBuilder.append("<content>");
        // ids start again at 3 and refer to the items written in <contents>
        int id = 3;
        for (Rm3RowEntity row : rows) {
            // The platform attribute is added only for rows whose getPlatform is not -1.
            if (row.getPlatform() != -1) {
                xmlBuilder.append("<row platform").append("=\"").append(row.getPlatform()).append("\" ").append(">");
            } else {
                xmlBuilder.append("<row>");
            }
            appendLabelTag(xmlBuilder, id);
            id ++;
            // One text reference per content string; this count has to match toXml's inner loop or
            // every later id shifts.
            for (int index = 0; index < row.getContents().size(); index++) {
                appendTextTag(xmlBuilder, id);
                id ++;
            }
            xmlBuilder.append("</row>");
        }
        xmlBuilder.append("</content>");
        xmlBuilder.append("<actions>");
        xmlBuilder.append("<action type").append("=\"").append("call").append("\" ").append(" >");
        // Post-increment writes the current id and then advances it, so the five action items take
        // consecutive ids.
        xmlBuilder.append("<img id").append("=\"").append(id++).append("\" ").append("/>");
        xmlBuilder.append("<text id").append("=\"").append(id++).append("\" ").append("/>");
        xmlBuilder.append("<phone id").append("=\"").append(id++).append("\" ").append("/>");
        xmlBuilder.append("</action>");
        xmlBuilder.append("<action type").append("=\"").append("share").append("\" ").append(" >");
        xmlBuilder.append("<img id").append("=\"").append(id++).append("\" ").append("/>");
        xmlBuilder.append("<text id").append("=\"").append(id++).append("\" ").append("/>");
        xmlBuilder.append("</action>");
        xmlBuilder.append("</actions>");
        xmlBuilder.append("</content_container>");
        xmlBuilder.append("<bottom_bar>");
        // id is not advanced here: label takes id and action_url id + 1, matching the ids toXml
        // gives appendLabel and appendUrl.
        xmlBuilder.append("<label id").append("=\"").append(id).append("\" ").append("/>");
        xmlBuilder.append("<action_url id").append("=\"").append(id + 1).append("\" ").append("/>");
        xmlBuilder.append("</bottom_bar>");

        xmlBuilder.append("</engine>");
    }


    private void appendTextItem(final StringBuilder xmlBuilder, final int id, final String content) {
        xmlBuilder.append("<text id").append("=\"")
                .append(id).append("\" ")
                .append("c").append("=\"").append(escapeAttr(content)).append("\" ")
                .append("/>");
    }

    /**
     * Escapes the five XML special characters so a value cannot end the attribute early. For
     * example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null comes back as null, which
     * StringBuilder.append writes as the text "null".
     */
    private static String escapeAttr(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(ch);
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Both names go in without escapeAttr, so they must be free of XML special characters; toXml
     * passes fixed literals only.
     */
    private void appendLabeledText(final StringBuilder xmlBuilder, final int id, final String cNmae, final String enName) {
        xmlBuilder.append("<text id").append("=\"")
                .append(id).append("\" ")
                .append("c").append("=\"").append(cNmae).append("\" ")
                .append("en").append("=\"").append(enName).append("\" ")
                .append("/>");
    }

    private void appendPhone(final StringBuilder xmlBuilder, final int id, final String phoneNumber) {
        xmlBuilder.append("<phone id").append("=\"")
                .append(id).append("\" ")
                .append("c").append("=\"").append(escapeAttr(phoneNumber)).append("\" ")
                .append("/>");
    }
    /**
     * The URL appears three times: escaped as the item's c attribute and as the ref of two
     * selector children, platform 6 with open_type N and platform 24 with open_type A.
     */
    private void appendUrl(final StringBuilder xmlBuilder, final int id, final String actionUrl) {
        xmlBuilder.append("<url id").append("=\"")
                .append(id).append("\" ")
                .append("c").append("=\"").append(escapeAttr(actionUrl)).append("\" ")
                .append(">");
        appendSelector(xmlBuilder, 6, actionUrl, "N");
        appendSelector(xmlBuilder, 24, actionUrl, "A");
        xmlBuilder.append("</url>");
    }


    private void appendSelector(final StringBuilder xmlBuilder, final int paltaformType, final String url, final String openType) {
        xmlBuilder.append("<selector platform").append("=\"")
                .append(paltaformType)
                .append("\" ")
                .append("ref").append("=\"")
                .append(escapeAttr(url)).append("\" ")
                .append("open_type").append("=\"")
                .append(openType)
                .append("\" ")
                .append("/>");
    }

    private void appendLabel(StringBuilder xmlBuilder, int id, String cNmae, String enName) {
        xmlBuilder.append("<label id").append("=\"")
                .append(id).append("\" ")
                .append("c").append("=\"").append(escapeAttr(cNmae)).append("\" ")
                .append("en").append("=\"").append(escapeAttr(enName)).append("\" ")
                .append("/>");
    }

    /**
     * Always writes an empty url attribute; only the id differs between calls.
     */
    private void appendImageTag(StringBuilder xmlBuilder, final int id) {
        xmlBuilder.append("<img id").append("=\"")
                .append(id).append("\" ")
                .append("url").append("=\"")
                .append("\" ")
                .append("/>");
    }

    /**
     * Reference tags for the engine layout carry only an id, which points at an item written under
     * <contents>.
     */
    private void appendLabelTag(StringBuilder xmlBuilder, final int id) {
        xmlBuilder.append("<label id").append("=\"")
                .append(id).append("\" ")
                .append("/>");
    }
    private void appendTextTag(StringBuilder xmlBuilder, final int id) {
        xmlBuilder.append("<text id").append("=\"")
                .append(id).append("\" ")
                .append("/>");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only phone number, URL and rows, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.phoneNumber);
        dest.writeString(this.url);
        dest.writeList(this.rows);
    }

    public static final Parcelable.Creator<SkypeCardEntity> CREATOR = new Parcelable.Creator<SkypeCardEntity>() {
        @Override
        public SkypeCardEntity createFromParcel(final Parcel source) {
            return new SkypeCardEntity(source);
        }

        @Override
        public SkypeCardEntity[] newArray(final int size) {
            return new SkypeCardEntity[size];
        }
    };

    /**
     * Rebuilds a card from a parsed message; a null record, or one for which isHiRm3 is false,
     * gives the empty card from the private constructor.
     */
    public static SkypeCardEntity fromMessageRecord(final MsgEngine rm3) {
        final SkypeCardEntity skype = new SkypeCardEntity();
        if (rm3 == null || !rm3.isHiRm3()) {
            return skype;
        }
        // The cast depends on isHiRm3 having returned true above.
        final RichMediaMsgEngine3 hiRm = (RichMediaMsgEngine3) rm3;
        if (hiRm.getPhone() != null) {
            skype.setPhoneNumber(hiRm.getPhone().getContent());
        }
        if (hiRm.getActionUrl() != null) {
            skype.setUrl(hiRm.getActionUrl().getLinkInfo().url);
        }
        final List<Rm3RowEntity> rowsRm = new ArrayList<Rm3RowEntity>();
        if (hiRm.getRows() != null) {
            for (RowItem row : hiRm.getRows()) {
                // A row's label content becomes the label and its English text the sub label, the
                // pair toXml writes as c and en.
                final String rowLabel = row.getLabel().getContent();
                final String rowSubLabel = row.getLabel().getEnglish();
                final List<String> rowContentText = new ArrayList<String>();
                for (ItemRecord item : row.getTexts()) {
                    rowContentText.add(item.getContent());
                }
                final Rm3RowEntity entity = new Rm3RowEntity(rowLabel, rowSubLabel, rowContentText);
                // Platform is copied only when it is not -1; otherwise the entity keeps whatever
                // default Rm3RowEntity gives it.
                if (row.getPlatform() != -1) {
                    entity.setPlatform(row.getPlatform());
                }
                rowsRm.add(entity);
            }
            // Rows are replaced only when the record has rows; otherwise the empty list from the
            // private constructor stays.
            skype.setRows(rowsRm);
        }
        return skype;
    }
}
