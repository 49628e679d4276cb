/*
 * Builds a title field and a save button in code. On save, a trimmed, non-empty title goes to
 * TaskCreator together with the chat id and entry source read back from the launching intent.
 * Success reports the creation, shows a toast and closes the screen. Failure shows the error text
 * and keeps the screen open for another try.
 */
package com.baidu.hi.task.views.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.task.TaskCallback;
import com.baidu.hi.task.creation.TaskCreator;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.OATask;

/** Makes a to-do task: its title, for the chat it was started from. */
public class TaskEditActivity extends BaseActivity {

    private static final String EXTRA_TARGET = "target_id";
    private static final String EXTRA_SOURCE = "source";

    /** A new task for the chat targetId (0: none) of chatType, started from the entry source. */
    public static Intent buildIntent(Context context, long targetId, int chatType, int source) {
        return new Intent(context, TaskEditActivity.class).putExtra(EXTRA_TARGET, targetId)
                .putExtra("chat_type", chatType).putExtra(EXTRA_SOURCE, source);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_todo);
        final EditText title = new EditText(this);
        title.setHint(R.string.todo);
        Button save = new Button(this);
        save.setText(R.string.create_todo);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(save);
        setContentView(layout);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = title.getText().toString().trim();
                // A blank or whitespace-only title does nothing and shows no message.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // Read at click time from the launching intent; a missing source reads as 0, and a
                // missing target reads as 0, meaning no chat.
                final int source = getIntent().getIntExtra(EXTRA_SOURCE, 0);
                // Deadline 0 means no deadline, and null participants leave the creator alone on
                // the task.
                TaskCreator.createTask(text, getIntent().getLongExtra(EXTRA_TARGET, 0L), 0L, null, source,
                        new TaskCallback() {
                            @Override
                            public void onSuccess(OATask task) {
                                // reportCreateTask turns result 1 into report value 11 under the
                                // task type; the failure path reports nothing.
                                TaskLogic.reportCreateTask(1, source);
                                // TaskCreator calls back from the Runnable it gave TaskExecutor,
                                // so the toast and finish are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TaskEditActivity.this, R.string.task_create_success,
                                                Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(final String error) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The error is the service's msg, an "HTTP <code>" text or
                                        // an exception message, as TaskCreator builds it.
                                        Toast.makeText(TaskEditActivity.this, error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        });
    }
}
