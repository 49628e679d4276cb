package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ForwardToAppsAdapter;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks people for a new conversation to share or forward to: the friends, those already picked
 * (extra "multi_select_id_key", ids by chat type) checked. The pick goes, as ids under chat
 * type 1, to the select screen that opened this one. Opened with "forward_to_app_from" (the
 * select screen's "Apps" row) it lists the apps instead.
 */
public class ShareMultiTargetNewSelectActivity extends BaseActivity {

    private final List<Contact2> contacts = new ArrayList<>();
    private ListView list;
    private SelectActivity selectActivity;

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        BaseBridgeActivity opener = getSecondActivity();
        if (opener instanceof SelectActivity) {
            selectActivity = (SelectActivity) opener;
        }
        ((TextView) findViewById(R.id.people_title)).setText(getScreenTitle());
        int func = getIntent().getIntExtra("forward_to_app_from", 0);
        if (func != 0) {
            listApps(func);
            return;
        }
        contacts.addAll(listPeople());
        List<String> names = new ArrayList<>();
        for (Contact2 contact : contacts) {
            names.add(contact.getDisplayName());
        }
        list = (ListView) findViewById(R.id.people_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Serializable picked = getIntent().getSerializableExtra("multi_select_id_key");
        if (picked instanceof SparseArray) {
            Object ids = ((SparseArray<?>) picked).get(1);
            for (int i = 0; ids instanceof List && i < contacts.size(); i++) {
                list.setItemChecked(i, ((List<?>) ids).contains(contacts.get(i).imId));
            }
        }
        Button done = new Button(this);
        done.setText(R.string.people_confirm);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        ((LinearLayout) findViewById(R.id.people_actions)).addView(done);
    }

    /**
     * The apps with an extension for func (the select screen's "Apps" row); the one tapped goes, as
     * its agent id under target type 10, to the select screen that opened this one.
     */
    private void listApps(int func) {
        ((TextView) findViewById(R.id.people_title)).setText(R.string.send_to_app_apps);
        final ForwardToAppsAdapter apps = new ForwardToAppsAdapter(this, func);
        list = (ListView) findViewById(R.id.people_list);
        list.setAdapter(apps);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SparseArray<List<Long>> selected = new SparseArray<>();
                selected.put(10, Collections.singletonList(((EappEntity) apps.getItem(position)).getAgentId()));
                if (selectActivity != null) {
                    selectActivity.onSelectFinish(new Activity[]{ShareMultiTargetNewSelectActivity.this}, selected);
                }
            }
        });
    }

    /** The people to pick from: the friends. */
    protected List<Contact2> listPeople() {
        return ContactManager3.getInstance().queryContacts("validated=?", new String[]{"1"}, null);
    }

    /** The title above the list. */
    protected String getScreenTitle() {
        return getString(R.string.people_select_title);
    }

    void finishWithSelection() {
        SparseBooleanArray checked = list.getCheckedItemPositions();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked.get(i)) {
                ids.add(contacts.get(i).imId);
            }
        }
        SparseArray<List<Long>> selected = new SparseArray<>();
        selected.put(1, ids);
        if (selectActivity != null) {
            selectActivity.onSelectFinish(new Activity[]{this}, selected);
        }
        finish();
    }
}
