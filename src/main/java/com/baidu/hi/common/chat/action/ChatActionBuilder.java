/*
 * Turns a numeric menu code into one ChatItemAction, which it stores in currentAction and runs
 * later through onClick. Each choose method returns the builder, so a caller can chain a choice
 * with onClick. Codes that no special chooser handles fall through to buildAction. For audio
 * messages, buildAction sends unknown codes back into chooseAction with the audio file's local
 * path as the text. Codes 37 and 39 do their work at once, while the choice is made, and store no
 * action.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.task.TaskCallback;
import com.baidu.hi.task.creation.TaskCreator;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.v2.TaskDetailActivity;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.MessageDialog;
import com.baidu.hi.widget.SelectableTextViewWrapper;

public class ChatActionBuilder {

    /**
     * Holds the action picked by the last choose or build call. It stays unchanged when a code
     * matches nothing, so onClick then runs the earlier action, or nothing if none was set.
     */
    private ChatItemAction currentAction;

    /**
     * Is null when the no-argument constructor is used. A SelectTextAction built from it then does
     * nothing.
     */
    private final SelectableTextViewWrapper textViewWrapper;

    public ChatActionBuilder() {
        this.textViewWrapper = null;
    }

    public ChatActionBuilder(SelectableTextViewWrapper textViewWrapper) {
        this.textViewWrapper = textViewWrapper;
    }

    /**
     * Runs the stored action, and does nothing if no code has produced one yet.
     */
    public void onClick() {
        if (currentAction != null) {
            currentAction.onClick();
        }
    }

    public ChatActionBuilder chooseGroupAppAction(final int code, final Context context,
                                                  final BaseChatListItem listItem, final GroupApp groupApp) {
        // Codes above 10000 carry a group app share index. For example, 10003 gives
        // GroupAppShareAction index 3. A code of exactly 10000 is not above the threshold, so it
        // goes to buildAction.
        int groupAppCode = 10000;
        if (code > groupAppCode) {
            currentAction = new GroupAppShareAction(context, groupApp, listItem.getChatInformation(), (code - groupAppCode));
        } else {
            buildAction(code, context, listItem);
        }
        return this;
    }

    public ChatActionBuilder chooseEappAction(int code, final Context context,
                                              final BaseChatListItem listItem, final EappEntity eappEntity) {
        // Any code above 50 becomes an eapp forward. A code of 50 or less is handled as an
        // ordinary chat action.
        if (code > 50) {
            currentAction = new EappForwardAction(context, listItem.getChatInformation(), eappEntity);
        } else {
            buildAction(code, context, listItem);
        }
        return this;
    }

    public ChatActionBuilder chooseAction(final int code, final Context context,
                                          final BaseChatListItem listItem, final String copyText, final boolean addToNotes,
                                          final Object... extras) {
        switch (code) {
        case 1:
            currentAction = new CopyTextAction(context, copyText);
            break;
        // Here addToNotes acts as a flag meaning "use the whole message". When it is false, the
        // reply is built around copyText instead.
        case 3:
            if (addToNotes) {
                currentAction = new ReplyMessageAction(listItem.getChatListView(), listItem.getChatInformation());
            } else {
                currentAction = new ReplyMessageAction(listItem.getChatListView(), listItem.getChatInformation(),
                        copyText);
            }
            break;
        case 31:
        case 32:
            // Codes 31 and 32 share one action. The boolean tells TranslateAction which of the two
            // codes was chosen.
            currentAction = new TranslateAction(listItem, listItem.getChatInformation(), copyText,
                    code == 32);
            break;
        case 34:
            if (addToNotes) {
                currentAction = new AddToNotesAction(context, listItem.getChatInformation());
            } else {
                currentAction = new AddToNotesAction(context, listItem.getChatInformation(), copyText);
            }
            break;
        // Task creation starts right away instead of being stored. With no network, it shows a
        // toast and stops, leaving currentAction as it was.
        case 37: {
            if (!NetworkUtil.isConnected()) {
                Toast.makeText(context, R.string.alert_network_error, Toast.LENGTH_SHORT).show();
                break;
            }
            TaskLogic.notifyTaskState(1, 3);
            // The callback may run off the UI thread, so both branches switch to the top
            // activity's UI thread. If no top activity exists, the result is dropped.
            TaskCreator.createTask(copyText, 0L, 0L, null, 3, new TaskCallback() {
                @Override
                public void onSuccess(final OATask task) {
                    final BaseBridgeActivity activity = BaseBridgeActivity.getTopActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final MessageDialog dialog = new MessageDialog();
                            dialog.show(activity, R.string.task_create_success, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The task detail screen opens only when the user taps the
                                    // success dialog. The second notifyTaskState call is made at
                                    // that point too.
                                    Intent intent = TaskDetailActivity.buildIntent(activity, task);
                                    activity.startActivity(intent);
                                    TaskLogic.notifyTaskState(-1, 3);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(final String error) {
                    BaseBridgeActivity activity = BaseBridgeActivity.getTopActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure toast uses the context passed to chooseAction, not the
                            // top activity that posted it.
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            break;
        }
        case 39:
            // Sharing also runs at once and leaves currentAction unchanged.
            ShareLogic.getInstance().shareText(context, copyText);
            break;
        case 41:
            currentAction = new SelectTextAction(textViewWrapper);
            break;
        default:
            // Control reaches buildAction only when no non-null first extra was passed.
            // buildAction's audio fallback passes the ChatInformation as that extra, so this check
            // ends the loop between the two methods. For example, an unknown code 99 on an audio
            // message runs buildAction, then chooseAction, and stops here.
            if (extras == null || extras.length <= 0 || extras[0] == null) {
                buildAction(code, context, listItem);
            }
            break;
        }
        return this;
    }

    public ChatActionBuilder chooseIndexedAction(int code, final Context context, final BaseChatListItem listItem,
                                                 int index) {
        switch (code) {
        case 6:
            // Only code 6 uses the index, and LastItemAction receives it. Every other code goes
            // through buildAction.
            currentAction = new LastItemAction(listItem.getChatInformation(), listItem.getChatListView(), index);
            break;
        default:
            buildAction(code, context, listItem);
        }
        return this;
    }

    public ChatActionBuilder buildAction(final int code, final Context context, final BaseChatListItem listItem) {
        // With no list item there is no message to act on, so the builder returns with
        // currentAction unchanged.
        if (listItem == null) {
            return this;
        }

        switch (code) {
        case 0:
            currentAction = new ForwardAction(context, listItem.getChatInformation());
            break;
        case 2:
            currentAction = new CancelDownloadAction(context, listItem.getChatInformation());
            break;
        case 3:
            currentAction = new ReplyMessageAction(listItem.getChatListView(), listItem.getChatInformation());
            break;
        case 4:
            currentAction = new ShowUiEventAction();
            break;
        case 5:
            currentAction = new UiEventAction();
            break;
        case 7:
            currentAction = new FileShareOpenAction(context, listItem.getChatInformation(), listItem.getChatListView());
            break;
        case 21:
            currentAction = new DeleteMsgAction(context, listItem.getChatInformation());
            break;
        case 9:
            currentAction = new FileShareSaveAction(listItem.getChatInformation());
            break;
        case 10:
            currentAction = new FileSendAction(context, listItem.getChatInformation());
            break;
        case 11:
            currentAction = new FileDownloadAction(context, listItem.getChatInformation());
            break;
        case 12:
            this.currentAction = new SaveVideoAction(listItem.getChatInformation());
            break;
        case 8:
            currentAction = new FileOpenAction(context, listItem.getChatInformation());
            break;
        case 22:
            currentAction = new FileSaveAction(context, listItem.getChatInformation());
            break;
        case 23:
            currentAction = new DismissAndOpenAction(listItem);
            break;
        case 24:
            currentAction = new AddCfaceAction(context, listItem.getChatInformation(), listItem.getChatListView());
            break;
        case 25:
            currentAction = new FileCollectAction(context, listItem.getChatInformation());
            break;
        case 29:
            currentAction = new SelectForwardAction(context, listItem.getChatInformation());
            break;
        case 28:
            currentAction = new MergedForwardAction(context, listItem.getChatInformation());
            break;
        case 33:
            currentAction = new CopyMd5Action(context, listItem.getChatInformation());
            break;
        case 34:
            currentAction = new AddToNotesAction(context, listItem.getChatInformation());
            break;
        case 35:
            currentAction = new SaveAudioAction(context, listItem.getChatInformation());
            break;
        case 36:
            this.currentAction = new EditImageAction(context, listItem);
            break;
        // Trace for code 1 on an audio message: buildAction has no case 1, so this branch calls
        // chooseAction(1, …, localPath), which stores a CopyTextAction for the local file path.
        // Non-audio messages, and audio messages without an audio object, leave currentAction
        // unchanged.
        default: {
            // 其余语音消息以其路径作为文本重新分派
            ChatInformation chatInformation = listItem.getChatInformation();
            if (chatInformation != null && chatInformation.isAudioMessage()) {
                if (chatInformation.getAudioObject() != null) {
                    chooseAction(code, context, listItem, chatInformation.getAudioObject().localPath, true,
                            chatInformation);
                }
            }
        }
        break;
        }
        return this;
    }


}
