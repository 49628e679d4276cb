package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.Conference;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryConfStateResponse extends BaseResponse {

	/**
	 * Never null. It stays empty when the code is not 200, the body is missing or no conf tag is
	 * found.
	 */
	public final List<Conference> conferences = new ArrayList<>();

	public long uid;

	public QueryConfStateResponse(BaseResponse response) {
		super(response);
		body = response.getBody();
		// uid is read only on code 200; otherwise it stays 0.
		if (code == 200) {
			uid = response.getLongValue("uid");
		}
		if (body != null) {
			create();
		}
	}

	private void create() {
		// Conferences are parsed only on success, in document order. A parse error keeps the ones
		// already added.
		if (code == 200) {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader content = new StringReader(body);
			try {
			    xmlPullParser.setInput(content);
			    int eventType = xmlPullParser.getEventType();
			    while (eventType != XmlPullParser.END_DOCUMENT) {
			        switch (eventType) {
				case XmlPullParser.START_TAG:
				    if ("conf".equals(xmlPullParser.getName())) {
					Conference conference = new Conference();
					conference.cid = readLongAttribute(
						xmlPullParser,
						"cid");
					conference.sessionId = readStringAttribute(
						xmlPullParser,
						"sid");
					conference.upgrade = readIntAttribute(
						xmlPullParser,
						"upgrade");
					conference.status = readIntAttribute(xmlPullParser,
						"status");
					conferences.add(conference);
				    }
				    break;
				default:
				    break;
				}
			eventType = xmlPullParser.next();
			}
			} catch (XmlPullParserException | IOException e) {
				LogUtil.e("MultimediaQueryConfStateResponse", "", e);
			} finally {
				IoUtils.closeQuietly(content);
			}
		}
	}
}
