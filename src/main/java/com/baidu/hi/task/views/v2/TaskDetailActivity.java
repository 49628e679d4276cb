/*
 * Receives a task as the JSON string built by OATask.toXml, parses it back and shows it as plain
 * text in one padded TextView. A missing or unreadable extra yields an empty task, so the screen
 * still opens.
 */
package com.baidu.hi.task.views.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.OATask;

/** Shows a to-do task: title, summary, creator and deadline. */
public class TaskDetailActivity extends BaseActivity {

    private static final String EXTRA_TASK = "task";

    public static Intent buildIntent(Context context, OATask task) {
        return new Intent(context, TaskDetailActivity.class).putExtra(EXTRA_TASK, task.toXml());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OATask task = OATask.parse(getIntent().getStringExtra(EXTRA_TASK));
        setTitle(R.string.todo);
        // The lines are the title (empty when null), the summary only if non-empty, the creator's
        // name with the created label, and the deadline only when one is set.
        StringBuilder text = new StringBuilder();
        text.append(task.title == null ? "" : task.title).append('\n');
        if (task.description != null && !task.description.isEmpty()) {
            text.append(getString(R.string.todo_summary)).append(':').append(task.description).append('\n');
        }
        text.append(OATask.getCreatorName(task.creatorId)).append(getString(R.string.item_create_todo)).append('\n');
        if (task.endTime > 0) {
            text.append(TaskLogic.getInstance().formatTime(task.endTime, this));
        }
        TextView view = new TextView(this);
        // 16 dp in pixels: 32 px at density 2.0, truncated by the cast.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        setContentView(view);
    }
}
