package com.baidu.hi.eapp.db;

import android.util.SparseArray;

import com.baidu.hi.eapp.entity.EappCategoryEntity;

import java.util.List;

/** Names of the app centre's categories by class id. */
public final class EappClassCache {

    private static final EappClassCache INSTANCE = new EappClassCache();

    private final SparseArray<String> names = new SparseArray<>();

    private EappClassCache() {
    }

    public static EappClassCache getInstance() {
        return INSTANCE;
    }

    /** The category's name, or "" for an unknown class. */
    public synchronized String getClassName(int classId) {
        return names.get(classId, "");
    }

    public synchronized void setCategories(List<EappCategoryEntity> categories) {
        names.clear();
        for (EappCategoryEntity category : categories) {
            names.put(category.getClassId(), category.getName());
        }
    }
}
