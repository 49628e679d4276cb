/*
 * Base for the call requests, holding a meeting contact list that is set after construction and
 * stays null until then.
 */
package com.baidu.hi.voice.callrequest;

import java.util.List;

public class CallRequestBase {
    private List<ContactsWithMeeting> meetingContacts;

    public void setMeetingContacts(List<ContactsWithMeeting> list) {
        meetingContacts = list;
    }

    public List<ContactsWithMeeting> getMeetingContacts() {
        return meetingContacts;
    }
}
