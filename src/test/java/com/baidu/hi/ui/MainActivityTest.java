package com.baidu.hi.ui;

import static org.junit.Assert.assertEquals;

import android.widget.RadioGroup;

import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.widget.ChatViewState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The main screen opens with its four tabs, on the tab ChatViewState names. */
@RunWith(HiTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnTheChosenTab() {
        ChatViewState.currentTab = 2;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup tabs = main.findViewById(R.id.main_tabs);
        assertEquals(4, tabs.getChildCount());
        assertEquals(R.id.main_tab_eapp, tabs.getCheckedRadioButtonId());
        main.findViewById(R.id.main_tab_me).performClick();
        assertEquals(3, ChatViewState.currentTab);
    }
}
