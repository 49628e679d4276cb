/*
 * Hosts a tab strip whose five tabs each swap in a child fragment inside
 * R.id.fragment_tabs_content. Tab titles come from a string array. Selecting a tab calls
 * selectTab, which takes a transaction from the host activity's FileActivityHandle and hides every
 * child already created. It then either creates the chosen child on its first visit or resets that
 * child's filter and shows it again. Children stay in fields once created, so each tab's fragment
 * is built at most once per instance and reused afterwards. If the host activity does not
 * implement FileActivityHandle, selectTab does nothing and no tab shows content.
 */
package com.baidu.hi.file.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FileActivityHandle;
import com.squareup.otto.Subscribe;

public class FileTabsFragment extends Fragment implements Refreshable {
    /**
     * Kept from onCreate and used in onCreateView to read the tab titles from resources.
     */
    private Activity activity;
    /**
     * Set only when the host activity implements FileActivityHandle; while null, selectTab and
     * onHiddenChanged skip all work that needs it.
     */
    private FileActivityHandle activityHandle;

    /**
     * Created lazily by selectTab, one per tab position from 0 to 4, and null until that tab is
     * first selected, which is why hideAllFragments checks each one.
     */
    private FileListFragment allFilesFragment;
    private FileListFragment documentFragment;
    private PhotoListFragment picListFragment;
    private PhotoListFragment videoFragment;
    private FileListFragment otherFilesFragment;

    /**
     * Cleared on the first reveal in onHiddenChanged and set again through updateArguments.
     */
    private boolean needInitViews = true;

    /**
     * Handed to the picture and video children only when they are created, so this and setInputBar
     * must be called before those tabs are first selected; later calls do not reach existing
     * children.
     */
    private boolean isWebApp = false;
    
    private boolean isInputBar = false;

    public void setWebApp(boolean isWebApp) {
        this.isWebApp = isWebApp;
    }

    public void setInputBar(boolean isInputBar) {
        this.isInputBar = isInputBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment hands itself to the host through setFragmentHandle; the photo children do
        // the same, so the host keeps whichever fragment registered last.
        if(getActivity() instanceof FileActivityHandle) {
            activityHandle = (FileActivityHandle) getActivity();
        }
        activity = getActivity();
        if(activityHandle != null) {
            activityHandle.setFragmentHandle(this);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_file_tabs_layout, container, false);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // The listener is attached before any tab is added, so the first-tab selection made in the
        // loop below already reaches selectTab(0).
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The order of titles in this array must match the positions in selectTab: 0 all files, 1
        // documents, 2 picListFragment, 3 videoFragment, 4 other files.
        String[] tabTitles = activity.getResources().getStringArray(R.array.file_send_tabs);
        for (int i = 0; i < tabTitles.length; i++) {
            String tabTitle = tabTitles[i];
            TabLayout.Tab tab = tabLayout.newTab().setText(tabTitle);
            tabLayout.addTab(tab);
            if(i == 0) {
                tab.select();
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On each reveal, this fragment takes the handle back from whichever child last claimed it
        // and lets the activity redraw its preview.
        if(!hidden && activityHandle != null) {
            activityHandle.setFragmentHandle(this);
            activityHandle.updatePreviewView();
        }
        if(!hidden && needInitViews) {
            needInitViews = false;
        }
    }

    /**
     * @param path 路径
     * @param loadType 加载方式
     * @param dataType 数据类型
     * @param needInitViews 是否需要重新初始化view
     * @param needLoadData 是否需要重新加载数据
     */
    public void updateArguments(String path, int loadType, int dataType, boolean needInitViews,
                                boolean needLoadData) {
        this.needInitViews = needInitViews;
    }

    @Override
    public void refresh() {

    }

    @Subscribe
    public void onGetFileData(FileDataRetEvent e) {
    }

    /**
     * Hides every child created so far. It must run before the chosen child is added or shown, so
     * that only one child is visible after the commit.
     */
    private void hideAllFragments(FragmentTransaction fragmentTransaction) {
        if (allFilesFragment != null) {
            fragmentTransaction.hide(allFilesFragment);
        }

        if (documentFragment != null) {
            fragmentTransaction.hide(documentFragment);
        }

        if (picListFragment != null) {
            fragmentTransaction.hide(picListFragment);
        }

        if (videoFragment != null) {
            fragmentTransaction.hide(videoFragment);
        }

        if(otherFilesFragment != null) {
            fragmentTransaction.hide(otherFilesFragment);
        }
    }

    void selectTab(int position) {
        if(activityHandle != null){
            // The transaction comes from the host; if the host returns null, the selection is
            // ignored and nothing is hidden.
            FragmentTransaction fragmentTransaction = activityHandle.getFragmentTransaction();

            if(fragmentTransaction != null) {
                hideAllFragments(fragmentTransaction);


                switch (position) {
                    case 0:
                        if(allFilesFragment == null) {
                            // On the first visit the child is created and added, and it loads its
                            // own data. Later visits reset its filter to the default path and show
                            // it again.
                            allFilesFragment = FileListFragment.newInstance(Constant.DEFAULT_PATH, FileType.ALL, false);
                            fragmentTransaction.add(R.id.fragment_tabs_content, allFilesFragment);
                        } else {
                            allFilesFragment.setFilterParams(Constant.DEFAULT_PATH, 0, 0, true, true);
                            fragmentTransaction.show(allFilesFragment);
                        }
                        break;
                    case 1:
                        if(documentFragment == null) {
                            documentFragment = FileListFragment.newInstance(Constant.DEFAULT_PATH, FileType.DOCUMENT, false);
                            fragmentTransaction.add(R.id.fragment_tabs_content, documentFragment);
                        } else {
                            documentFragment.setFilterParams(Constant.DEFAULT_PATH, 0, 0, true, true);
                            fragmentTransaction.show(documentFragment);
                        }
                        break;
                    case 2:
                        if(picListFragment == null) {
                            // The picture and video children take the host's current path instead
                            // of the default one. They use loadType 102, so the dataType passed
                            // here (202 for pictures, 201 for videos) is used as given and not
                            // derived from the path.
                            picListFragment = PhotoListFragment.newInstance(activityHandle.getCurrentPath(),
                                    102,
                                    202);
                            picListFragment.setWebApp(isWebApp);
                            picListFragment.setInputBar(isInputBar);
                            fragmentTransaction.add(R.id.fragment_tabs_content, picListFragment);
                        } else {
                            // Passing true for both flags makes the child re-init its views and
                            // reload once onHiddenChanged reports it visible after this commit.
                            picListFragment.updateArguments(activityHandle.getCurrentPath(),
                                    102,
                                    202,
                                    true, true);
                            fragmentTransaction.show(picListFragment);
                        }
                        break;
                    case 3:
                        if(videoFragment == null) {
                            videoFragment = PhotoListFragment.newInstance(activityHandle.getCurrentPath(),
                                    102,
                                    201);
                            videoFragment.setWebApp(isWebApp);
                            videoFragment.setInputBar(isInputBar);
                            fragmentTransaction.add(R.id.fragment_tabs_content, videoFragment);
                        } else {
                            videoFragment.updateArguments(activityHandle.getCurrentPath(),
                                    102,
                                    201,
                                    true, true);
                            fragmentTransaction.show(videoFragment);
                        }
                        break;
                    case 4:
                        if(otherFilesFragment == null) {
                            otherFilesFragment = FileListFragment.newInstance(Constant.DEFAULT_PATH, FileType.OTHERS, false);
                            fragmentTransaction.add(R.id.fragment_tabs_content, otherFilesFragment);
                        } else {
                            otherFilesFragment.setFilterParams(Constant.DEFAULT_PATH, 0, 0, true, true);
                            fragmentTransaction.show(otherFilesFragment);
                        }
                        break;
                    // Any other position only hides the children, which leaves the content area
                    // empty after the commit.
                    default:
                        break;
                }

                // A single commit per selection applies the hides together with the add or show.
                fragmentTransaction.commit();
            }
        }
    }
}
