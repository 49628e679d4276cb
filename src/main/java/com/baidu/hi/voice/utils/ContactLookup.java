/*
 * Lookup of contacts, members and topics that the voice code uses to fill photo views, titles and
 * the member list, keyed by imid or topic id.
 */
package com.baidu.hi.voice.utils;

import com.baidu.hi.voice.entities.ConferenceMember;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public interface ContactLookup {

    /**
     * ContactsAsyncHelper treats a true result as the photo being shown and queues a contact query
     * only on false.
     */
    boolean showContactPhoto(long imid, SimpleDraweeView simpleDraweeView,
                          com.facebook.imagepipeline.common.ResizeOptions imageDecodeOptions, boolean refresh);

    ConferenceMember getLocalMember();

    void replaceMembers(List<ConferenceMember> members);

    String getTopicTitle(long tid);

    void showTopicPhoto(long tid, SimpleDraweeView topicPhotoView, int queryType);

    void updateMember(ConferenceMember member);

    ConferenceMember findMember(long imid);
}
