/*
 * Mock singleton that registers one action, accept_by_added_member, and on that action sends a
 * built message through MessageSender. A message is sent only when the builder returns a non-null,
 * non-empty string.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.utils.ActionProvider;
import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.voice.callprotocol.AddMemberRequest;

import java.util.ArrayList;
import java.util.List;

public class AcceptAddedMemberMock extends MessageSender implements ActionProvider {

    private final List<MockAction> actions = new ArrayList<>();

    private static volatile AcceptAddedMemberMock instance;

    public static AcceptAddedMemberMock getInstance() {
        if (instance == null) {
            synchronized (AcceptAddedMemberMock.class) {
                if (instance == null) {
                    instance = new AcceptAddedMemberMock();
                }
            }
        }
        return instance;
    }

    /**
     * The action list is filled once in the private constructor, and getActions hands out that
     * same list.
     */
    private AcceptAddedMemberMock() {
        MockAction action = new MockAction();
        action.setHandler(this);
        action.setAction("accept_by_added_member");
        actions.add(action);
    }

    public void onAcceptRequest(AddMemberRequest request) {

    }

    private String buildAcceptXml() {
        return null;
    }

    @Override
    public void onAction(MockAction action) {
        // Starting from an empty string means an unknown action name sends nothing, since the
        // empty check below stops it.
        String message = "";
        if (action.getAction().equals("accept_by_added_member")) {
            message = buildAcceptXml();
        }
        if (message != null && !message.isEmpty()) {
            sendMessage(message);
        }
    }

    @Override
    public List<MockAction> getActions() {
        return actions;
    }
}
