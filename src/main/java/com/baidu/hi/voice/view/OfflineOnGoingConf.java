/*
 * Offers the ongoing conferences from InCallPresenter in a list dialog and joins the one picked.
 * The activity finishes at once if there are none, and finishes whenever the dialog is dismissed,
 * including after a pick, since a list item click closes the dialog.
 */
package com.baidu.hi.voice.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

/**
 * Shown after coming online when conferences of mine are still going on: picking one joins it.
 */
public class OfflineOnGoingConf extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Conference> conferences = InCallPresenter.getInstance().getConferences();
        // A null or empty list shows no dialog; the activity closes straight away.
        if (conferences == null || conferences.isEmpty()) {
            finish();
            return;
        }
        String[] names = new String[conferences.size()];
        for (int i = 0; i < names.length; i++) {
            StringBuilder name = new StringBuilder();
            // Each entry names the conference by its members, comma-separated, e.g. members A and
            // B give "A, B".
            for (ConferenceMember member : conferences.get(i).members) {
                if (name.length() > 0) {
                    name.append(", ");
                }
                name.append(member.getDisplayName());
            }
            names[i] = name.toString();
        }
        new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in names, which was built in the same order as
                        // conferences, so it picks the matching conference.
                        Conference conf = conferences.get(which);
                        InCallPresenter.getInstance().joinExistedMultiFromRecord(conf.id, conf.cid, conf.confKey, conf.members);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog by back, an outside tap or a pick closes the
                        // activity.
                        finish();
                    }
                })
                .show();
    }
}
