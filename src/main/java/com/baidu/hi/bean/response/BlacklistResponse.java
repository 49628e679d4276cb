/*
 * Collects the blocked imids by scanning the body text for imid="digits" with a regular
 * expression, without parsing the XML.
 */
package com.baidu.hi.bean.response;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answer to friend:block_list: the imids of the blocked contacts (code 210: more pages follow).
 */
public class BlacklistResponse extends BaseResponse {

    private static final Pattern IMID = Pattern.compile("imid=\"(\\d+)\"");

    public final List<Long> blockedList = new ArrayList<>();

    public BlacklistResponse(BaseResponse response) {
        super(response);
        if (xml != null) {
            Matcher m = IMID.matcher(xml);
            // Matches are added in body order and repeats are kept; a null body leaves the list
            // empty.
            while (m.find()) {
                blockedList.add(Long.parseLong(m.group(1)));
            }
        }
    }
}
