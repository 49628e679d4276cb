/*
 * Lists the languages of R.array.translate_language as single-choice rows with the stored index
 * checked. A tap stores the tapped position under "translate_language_index" and closes the
 * screen.
 */
package com.baidu.hi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;

/** Picks the language chat messages are translated into (R.array.translate_language). */
public class TranslateLanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.translate_language)));
        // The stored value is a row position, so it is tied to the array's order: reordering the
        // array changes which language an existing index picks.
        list.setItemChecked(PreferenceUtil.getTranslateLanguageIndex(), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saves the row position, not the language text, before the screen closes.
                PreferenceUtil.putInt("translate_language_index", position);
                finish();
            }
        });
        setContentView(list);
    }
}
