/*
 * Builds the app centre as a four-column grid from the repository's agents, rebuilding its row
 * lists on each refresh. refresh turns the sorted, non-hidden apps into parallel lists of row
 * types and items. The adapter picks a binder from BINDERS by type, and the span lookup makes
 * titles and the no-common note fill a whole row. Common apps appear twice, in the common section
 * and again under their category.
 */
package com.baidu.hi.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;
import com.baidu.hi.eapp.adapter.CategoryTitleBinder;
import com.baidu.hi.eapp.adapter.EmptyItemGridBinder;
import com.baidu.hi.eapp.adapter.GridItemBinder;
import com.baidu.hi.eapp.adapter.ItemBinder;
import com.baidu.hi.eapp.adapter.NoCommonBinder;
import com.baidu.hi.eapp.adapter.SuggestedItemBinder;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.db.EappClassCache;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.grid.GridItemHolder;
import com.baidu.hi.logic.OpenAppLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The apps tab of the main screen: the corp's app centre from EappManager's app list, four cells a
 * row (GridItemHolder). The common apps come first (or the note that there are none) and end in the
 * empty cell; then each category's apps, the recommended category's as suggested cells. A cell
 * opens its app (OpenAppLogic). refresh() shows the list again (UI event EVENT_APPS_LOADED).
 */
public class EappTabView extends RecyclerView {

    /**
     * These values are view types and also indexes into BINDERS, so their numbers must follow the
     * array's order.
     */
    private static final int TITLE = 0;
    private static final int APP = 1;
    private static final int SUGGESTED = 2;
    private static final int EMPTY_CELL = 3;
    private static final int NO_COMMON = 4;
    private static final ItemBinder[] BINDERS = {new CategoryTitleBinder(), new GridItemBinder(),
            new SuggestedItemBinder(), new EmptyItemGridBinder(), new NoCommonBinder()};

    /**
     * items and types run in step, one entry per grid position; only add writes them, so their
     * sizes stay equal.
     */
    private final List<Object> items = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();

    public EappTabView(Context context) {
        super(context);
        GridLayoutManager grid = new GridLayoutManager(context, 4);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Titles and the no-common note take all four spans; every other row is one cell.
                return types.get(position) == TITLE || types.get(position) == NO_COMMON ? 4 : 1;
            }
        });
        setLayoutManager(grid);
        setAdapter(new Adapter<GridItemHolder>() {
            @Override
            public int getItemViewType(int position) {
                return types.get(position);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public GridItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return GridItemHolder.create(parent.getContext(), parent, BINDERS[viewType].getLayoutId());
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onBindViewHolder(GridItemHolder holder, int position) {
                final Object item = items.get(position);
                BINDERS[types.get(position)].bindView(holder, item, position, 0, true);
                // Non-app rows get a null listener, which also clears one left on a recycled
                // holder.
                holder.itemView.setOnClickListener(!(item instanceof EappEntity) ? null : new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenAppLogic.getInstance().openAppByAgentId(getContext(), null,
                                (int) ((EappEntity) item).getAgentId(), 0, null);
                    }
                });
            }
        });
        refresh();
    }

    public void refresh() {
        items.clear();
        types.clear();
        List<EappEntity> apps = EappAgentRepository.getInstance().getAgents();
        Collections.sort(apps);
        // The common section's title is always the first row, with class id 1.
        add(TITLE, category(1, getContext().getString(R.string.eapp_common)));
        Map<Integer, List<EappEntity>> byClass = new LinkedHashMap<>();
        for (EappEntity app : apps) {
            if (app.isHidden()) {
                continue;
            }
            if (app.isCommon()) {
                add(APP, app);
            }
            // LinkedHashMap keeps categories in the order their first app appears in the sorted
            // list.
            if (!byClass.containsKey(app.getClassId())) {
                byClass.put(app.getClassId(), new ArrayList<EappEntity>());
            }
            byClass.get(app.getClassId()).add(app);
        }
        // A size of 1 means only the title was added, so no visible app is common. Example: A
        // (common, class 2) and B (class 3) give title, A, empty cell, class 2 title, A, class 3
        // title, B. If A were not common, the note would follow the first title instead.
        if (types.size() == 1) {
            add(NO_COMMON, null);
        }
        add(EMPTY_CELL, null);
        for (Map.Entry<Integer, List<EappEntity>> entry : byClass.entrySet()) {
            EappCategoryEntity category = category(entry.getKey(),
                    EappClassCache.getInstance().getClassName(entry.getKey()));
            add(TITLE, category);
            for (EappEntity app : entry.getValue()) {
                // Apps of the recommended category use the suggested cell layout; all others use
                // the plain grid cell.
                add(category.isRecommendCategory() ? SUGGESTED : APP, app);
            }
        }
        getAdapter().notifyDataSetChanged();
    }

    private void add(int type, Object item) {
        types.add(type);
        items.add(item);
    }

    private static EappCategoryEntity category(int classId, String name) {
        EappCategoryEntity category = new EappCategoryEntity();
        category.setClassId(classId);
        category.setName(name);
        return category;
    }
}
