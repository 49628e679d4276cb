/*
 * Shows the user's emotion packages in a drag-sortable list and lets them toggle selection, delete
 * the selected packages, and keep a new order when leaving. Each piece of work goes through
 * DataLoader with a type code. loadData makes the CustomFaceManager call for GET_LIST_DATA,
 * DELETE_SELECTED or SAVE_LIST_SORT, and loadFinish then updates the views for the same code. The
 * static mListData is shared by the loader callbacks, the click and drop handlers, and the
 * adapter. The navigation bar's back button, the back key and a right fling all go through
 * changeExpressOrderAndExit, so the screen closes only once the order has been saved.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ExpressionEditAdapter;
import com.baidu.hi.dragsort.DragSortListView;
import com.baidu.hi.entity.EmotionPackage;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

public class ExpressionMineUI extends BaseActivity implements AdapterView.OnItemClickListener,
        ExpressionEditAdapter.CheckStatusListener, AssistantSettingListener
{
    static final String TAG = "ExpressionMineUI";
    /**
     * Created with the activity and returned from initHandler; it holds the activity only weakly.
     */
    private final Handler mHandler = new ExpressionMineUIHandler(this);
    /**
     * Type codes passed to DataLoader and switched on in both loadData and loadFinish, so the
     * values must stay distinct.
     */
    private static final int GET_LIST_DATA = 100;
    private static final int DELETE_SELECTED = 101;
    private static final int SAVE_LIST_SORT = 102;

    ExpressionEditAdapter mListAdapter;
    private NaviBar naviBar;
    private DragSortListView mListView;
    private View mEmptyView;
    private Button mDeleteButton;

    /**
     * Static, so the list is shared by every instance of this screen and outlives it; each
     * GET_LIST_DATA load replaces it.
     */
    static List<EmotionPackage> mListData;
    /**
     * Forwards messages to the activity only while the weak reference still resolves, so a queued
     * message does not keep a closed screen alive.
     */
    private static class ExpressionMineUIHandler extends Handler
    {
        private final WeakReference<ExpressionMineUI> activityRef;

        ExpressionMineUIHandler(ExpressionMineUI activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            ExpressionMineUI activity = activityRef.get();
            if (activity != null)
            {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Does the data work for one type code; loadFinish is then called with the same code to update
     * the UI.
     */
    @Override
    public void loadData(int type)
    {
        switch (type)
        {
            case GET_LIST_DATA:
                mListData = CustomFaceManager.getInstance().getEmotionPackages();
                break;
            case DELETE_SELECTED:
                // Hands the whole list to the manager and then replaces mListData with a fresh
                // read, so the view shows what is actually left.
                CustomFaceManager.getInstance().deletePackages(mListData);
                mListData = CustomFaceManager.getInstance().getEmotionPackages(); // 重新读一次
                break;
            case SAVE_LIST_SORT:
                // Persists the in-memory order, which the drop listener has already rearranged.
                CustomFaceManager.getInstance().savePackageOrder(mListData);
                break;
        }
    }

    @Override
    public void loadFinish(int type)
    {
        switch (type)
        {
            case GET_LIST_DATA:
                refreshListView();
                break;
            case DELETE_SELECTED:
                refreshListView();
                // After a delete nothing is selected any more, so the button is disabled and the
                // adapter's selection cleared to keep the two in step.
                mDeleteButton.setEnabled(false);
                mListAdapter.clearSelection();
                break;
            case SAVE_LIST_SORT:
                // The only place the screen finishes, which makes every exit wait until the order
                // has been saved.
                finish();
                break;
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.expression_mine;
    }

    @Override
    protected void initView(Context context)
    {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        mListView = (DragSortListView) findViewById(R.id.express_list);
        mEmptyView = findViewById(R.id.no_express);
        mDeleteButton = (Button) findViewById(R.id.delete_button);
        // Stays disabled until onCheckStatusChanged reports a non-empty selection.
        mDeleteButton.setEnabled(false);
    }

    @Override
    protected void initParam(Context context)
    {
        DataLoader.getInstance().load(this, GET_LIST_DATA, this);
    }

    @Override
    protected Handler initHandler()
    {
        return mHandler;
    }

    /**
     * Only this message value is handled, by reloading the list; any other value is ignored.
     */
    void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 458754: // 刷新列表数据
                DataLoader.getInstance().load(this, GET_LIST_DATA, this);
                break;
        }
    }

    @Override
    protected void initListener(Context context)
    {
        naviBar.setBackListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeExpressOrderAndExit();
            }
        });
        mListView.setOnItemClickListener(this);
        mDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The left button starts the background delete; the right button only closes the
                // dialog.
                DialogManager.getInstance().showConfirmDialog(R.string.expression_delete_title,
                        R.string.expression_delete_content,
                        R.string.expression_delete_left_button,
                        R.string.button_cancel,
                        new DialogManager.DialogCallback() { //删除按钮
                            @Override
                            public boolean leftLogic()
                            {
                                DataLoader.getInstance().load(ExpressionMineUI.this, DELETE_SELECTED, ExpressionMineUI.this);
                                return true;
                            }
                            @Override
                            public boolean rightLogic()
                            {
                                return true;
                            }
                        });
            }
        });
        mListView.setDropListener(onDrop);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction)
    {
        // Only a right fling leaves the screen, and it saves the order first; other directions are
        // ignored.
        if (direction == FLING_RIGHT)
        {
            changeExpressOrderAndExit();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    	    changeExpressOrderAndExit();
			// Consuming the key stops the default back handling, so the activity is not closed
			// before the save finishes.
			return true;
    	}
		return super.onKeyDown(keyCode, event);
    }

    /**
     *  刷新表情ListView
     */
    private void refreshListView()
    {
        // Can be reached before the views exist, in which case nothing is drawn.
        if ((mListView == null))
        {
            return;
        }

        // The adapter is created on the first refresh only; later refreshes push the new list into
        // the same adapter.
        if (mListAdapter != null)
        {
            mListAdapter.setListData(mListData);
        }
        else
        {
            mListAdapter = new ExpressionEditAdapter(ExpressionMineUI.this, mListData);
            mListView.setAdapter(mListAdapter);
        }

        // An empty list shows the empty view and hides the delete button. For example, deleting
        // the last package gives size 0, so the empty view becomes VISIBLE and the button GONE.
        // Skipped while mListData is null.
        if (mEmptyView != null && mListData != null)
        {
            mEmptyView.setVisibility(mListData.size() > 0 ? View.GONE : View.VISIBLE);
            mDeleteButton.setVisibility(mListData.size() > 0 ? View.VISIBLE : View.GONE);
        }
        if (mListAdapter != null)
        {
            mListAdapter.setCheckStatusListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (mListData == null || mListAdapter == null)
        {
            return;
        }

        // The click position is used directly as the index into mListData.
        EmotionPackage emPackage = mListData.get(position);
        if (emPackage != null)
        {
            // Flips the package's selection, then hands the list back to the adapter so the row
            // redraws.
            emPackage.setSelected(!emPackage.isSelected());
        }
        mListAdapter.setListData(mListData);
    }

    private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int startPosition, int endPosition)
        {
            // A drop onto the same row changes nothing, so there is no redraw and no log.
            if (startPosition == endPosition)
            {
                return;
            }

            LogUtil.i(TAG, "Express::DropSort " + startPosition + "--->" + endPosition);
            if (mListData == null || mListAdapter == null)
            {
                return;
            }

            // The item is removed and then inserted, so it lands at endPosition in the final list.
            // For example, [A,B,C,D] with start 0 and end 2 becomes [B,C,D] and then [B,C,A,D].
            EmotionPackage emPackage = mListData.get(startPosition);
            mListData.remove(emPackage);
            mListData.add(endPosition, emPackage);
            mListAdapter.setListData(mListData);
        }
    };

    @Override
    public void onCheckStatusChanged(Set<Long> selectedSet)
    {
        LogUtil.i(TAG, "Express::onCheckStatusChanged");
        if (selectedSet != null)
        {
            // Enabled exactly when at least one package is selected; a null set leaves the button
            // as it is.
            mDeleteButton.setEnabled(selectedSet.size() <= 0 ? false : true);
        }
    }

    /**
     *  改变顺序,退出
     */
    void changeExpressOrderAndExit()
    {
        // Only starts the save; loadFinish for SAVE_LIST_SORT performs the actual finish().
        DataLoader.getInstance().load(this, SAVE_LIST_SORT, this);
    }
}
