/*
 * Wraps the reply to query_confsta. For result code 200 it reads uid from the response header and
 * pull-parses each conf element of the XML body into a Conference added to conferences. For any
 * other code, or with no body, the list stays empty and uid stays 0.
 */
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
	 * Created at construction, so conferences is never null even when nothing is parsed.
	 */
	public final List<Conference> conferences = new ArrayList<>();

	public long uid;

	public QueryConfStateResponse(BaseResponse response) {
		super(response);
		xml = response.getXml();
		if (code == 200) {
			uid = response.getLong("uid");
		}
		if (xml != null) {
			create();
		}
	}

	private void create() {
		if (code == 200) {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader content = new StringReader(xml);
			try {
			    xmlPullParser.setInput(content);
			    int eventType = xmlPullParser.getEventType();
			    while (eventType != XmlPullParser.END_DOCUMENT) {
			        switch (eventType) {
				case XmlPullParser.START_TAG:
				    if ("conf".equals(xmlPullParser.getName())) {
					Conference conference = new Conference();
					conference.cid = getLongAttr(
						xmlPullParser,
						"cid");
					// The sid attribute is stored as the conference's confKey.
					conference.confKey = getStringAttr(
						xmlPullParser,
						"sid");
					conference.upgrade = getIntAttr(
						xmlPullParser,
						"upgrade");
					conference.status = getIntAttr(xmlPullParser,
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
				// A parse error is logged, and conferences read before it stay in the list.
				LogUtil.e("MultimediaQueryConfStateResponse", "", e);
			} finally {
				IoUtils.closeQuietly(content);
			}
		}
	}
}
