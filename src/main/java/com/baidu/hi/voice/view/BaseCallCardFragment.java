package com.baidu.hi.voice.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.baidu.hi.voice.call.PresenterFactory;

/**
 * A fragment of the call screen with its presenter: the presenter is made in onCreate, gets the
 * view once the activity is created and lets it go when the view is destroyed.
 */
public abstract class BaseCallCardFragment extends Fragment {
    private PresenterFactory presenter;

    /** the view the presenter drives, usually the fragment itself */
    public abstract CallView getPresenter();

    /** makes the presenter */
    public abstract PresenterFactory getPresenterFactory();

    public PresenterFactory getCallPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = getPresenterFactory();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.attachView(getPresenter());
    }

    @Override
    public void onDestroyView() {
        presenter.detachView(getPresenter());
        super.onDestroyView();
    }
}
