/*
 * Builds the id_alloc request, which sends a list of phone contacts. The constructor sets only the
 * type and cid parameters. buildBody writes a data element holding one phone element per contact,
 * and IdAllocResponse maps the answer back by the same phone value.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.xml.HiXmlSerializer;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.callrequest.PhoneContact;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * multimedia:id_alloc 请求，body 中携带电话号码列表
 */
public class IdAllocCommand extends MultimediaCommand {

	private final List<PhoneContact> phones;

	IdAllocCommand(final int confType, final long cid,
                   final List<PhoneContact> phones) {

		super("id_alloc");

		this.phones = phones;

		addParam("type", String.valueOf(confType));
		addParam("cid", String.valueOf(cid));

	}

	// other body parameters
	@Override
	protected String buildBody() {

		XmlSerializer serializer = new HiXmlSerializer();
		StringWriter stringWriter = new StringWriter();

		try {

			serializer.setOutput(stringWriter);

			serializer.startTag(null, "data");

			// A null list gives an empty data element, and null entries are skipped.
			if (phones != null) {

				for (final PhoneContact phone : phones) {

					if (phone == null) {
						continue;
					}

					serializer.startTag(null, "phone");
					serializer.attribute(null, "type", "1");
					serializer.attribute(null, "value", phone.getPhone());

					// need_append="1" is written only for selected contacts; unselected contacts
					// omit the attribute.
					if (phone.isSelected()) {
						serializer.attribute(null, "need_append", "1");
					}

					serializer.endTag(null, "phone");

				}
			}

			serializer.endTag(null, "data");
			serializer.endDocument();

		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			// On an error the exception is logged and the partly written XML is returned.
			LogUtil.e("MultimediaIdAllocRequest", "", e);

		}

		return stringWriter.toString();
	}

	public static String idAllocAction() {
		return getCommand() + ":" + "id_alloc";
	}
}
