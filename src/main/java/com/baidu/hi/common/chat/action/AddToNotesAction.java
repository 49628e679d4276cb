/*
 * Saves a chat message, or a piece of text taken from it, to the notes feature. The constructor
 * used decides which: without copy text the whole message is handed to NotesLogic as a one-element
 * list, and with copy text only that string is added.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.notes.logic.NotesLogic;

import java.util.Arrays;

public class AddToNotesAction implements ChatItemAction {

    private final Context context;
    private final String copyText;
    private final ChatInformation chatInformation;

    public AddToNotesAction(Context context, ChatInformation chatInformation) {
        this(context, chatInformation, null);
    }

    AddToNotesAction(Context context, ChatInformation chatInformation, String copyText) {
        this.context = context;
        this.chatInformation = chatInformation;
        this.copyText = copyText;
    }

    @Override
    public void onClick() {
        // A null copyText means the whole message was chosen, which is also what the public
        // constructor sets up.
        if (copyText == null) {
            NotesLogic.getInstance().addMessages(context, Arrays.asList(chatInformation));
            return;
        }
        NotesLogic.getInstance().addText(copyText);
    }

}
