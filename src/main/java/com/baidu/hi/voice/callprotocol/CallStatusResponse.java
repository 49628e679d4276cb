/*
 * Reads one page of the conference query reply. The constructor parses the body only for code 200
 * or 210. create decodes each conf tag's base64 data back into a packet, reads it as a
 * ConferenceCreateNotify and copies its fields into a ConferenceInfo. The number of conf tags seen
 * then sets where the next page starts.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Base64;
import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * multimedia:query_conf_list 回包：一页离线期间的会议。每个 conf 的 data 是当时的 create_notify
 * 包（base64），flag 是本人对它的处理。code 210 表示还有下一页，从 state 开始。
 */
public class CallStatusResponse extends BaseResponse {

	/** index of the first conference of the next page */
	public final int state;
	/**
	 * Field initializers run before the constructor body, so this list and the counter already
	 * exist when the constructor calls create.
	 */
	private final List<ConferenceInfo> entries = new ArrayList<>();
	private int confCount;

	public CallStatusResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		if ((code == 200 || code == 210) && xml != null) {
			create();
		}
		// A request index of 20 with 10 conf tags gives state 30. When nothing is parsed the count
		// is 0 and state repeats the index.
		state = response.getInt("index") + confCount;
	}

	public List<ConferenceInfo> getEntries() {
		return entries;
	}

	private void create() {
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(xml);
		try {
			parser.setInput(reader);
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG && "conf".equals(parser.getName())) {
					// The tag is counted before the checks, so tags skipped for missing or
					// unreadable data still move the next page past them.
					confCount++;
					String data = parser.getAttributeValue(null, "data");
					if (data == null) {
						continue;
					}
					BaseResponse packet = BaseResponse.parseResponse(Base64.decode(data, Base64.DEFAULT));
					if (packet == null) {
						continue;
					}
					ConferenceCreateNotify notify = new ConferenceCreateNotify(packet);
					ConferenceInfo info = new ConferenceInfo();
					info.setAction(getIntAttr(parser, "flag"));
					info.setBaseMsgId(notify.baseMsgId);
					info.setUid(notify.uid);
					// Type 0 maps to multi; any other value maps to doubleParty.
					info.setConfType(notify.confType == 0 ? CallSession.ConfType.multi : CallSession.ConfType.doubleParty);
					info.setId(notify.id);
					info.setCid(notify.cid);
					info.setConfKey(notify.sid);
					info.setOwnMember(notify.inviter);
					info.setMembers(notify.members);
					entries.add(info);
				}
			}
		} catch (XmlPullParserException | IOException e) {
			LogUtil.e("MultimediaCallStatusResponse", "", e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}
}
