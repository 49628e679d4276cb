/*
 * Turns a generic id_alloc response into a map from each phone value to an entry holding its id,
 * name, user type and bound phone. Parsing runs only for code 200 with XML present; otherwise
 * phoneMap stays null.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.IdAllocEntry;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IdAllocResponse extends BaseResponse {

	public Map<String, IdAllocEntry> phoneMap;

	public IdAllocResponse(final BaseResponse resource) {
		super(resource);
		xml = resource.getXml();
		if (xml != null) {
			create();
		}
	}

	private void create() {

		if (code == 200) {
			phoneMap = new HashMap<String, IdAllocEntry>();

			XmlPullParser parser = Xml.newPullParser();
			StringReader stringReader = new StringReader(xml);

			try {
				parser.setInput(stringReader);
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if ("phone".equals(parser.getName())) {
								IdAllocEntry entry = new IdAllocEntry();
								final String phone = getStringAttr(parser, "value");
								// A non-numeric id makes Long.parseLong throw
								// NumberFormatException. The catch below does not cover that
								// exception, so it leaves the constructor.
								entry.setUid(Long.parseLong(getStringAttr(parser, "id")));
								entry.setName(getStringAttr(parser, "name"));
								entry.setUserType(getIntAttr(parser, "flag"));
								entry.setBoundPhone(getStringAttr(parser, "whole_value"));
								// When two phone elements share the same value, only the later
								// entry stays in the map.
								phoneMap.put(phone, entry);
							}
							break;

						case XmlPullParser.END_TAG:
							break;

						default:
							break;
					}
				}
			} catch (XmlPullParserException | IOException e) {
				// XML errors are logged, and the entries read so far remain.
				LogUtil.e("MultimediaIdAllocResponse", "", e);
			} finally {
				IoUtils.closeQuietly(stringReader);
			}
		}
	}
}
