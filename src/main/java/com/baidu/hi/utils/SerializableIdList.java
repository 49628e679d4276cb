/*
 * Makes a SparseArray of id lists Serializable by writing its entries by hand: a count, then key
 * and list pairs.
 */
package com.baidu.hi.utils;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Ids by chat type, as a SparseArray that can travel in an Intent (Serializable). */
public class SerializableIdList<T> extends SparseArray<List<T>> implements Serializable {
    private static final long serialVersionUID = 1L;

    public SerializableIdList() {
        super();
    }

    public SerializableIdList(int initialCapacity) {
        super(initialCapacity);
    }

    public void setData(SparseArray<List<T>> data) {
        clear();
        // Replaces all content with copies of data's lists; null data just empties this array.
        for (int i = 0; data != null && i < data.size(); i++) {
            put(data.keyAt(i), new ArrayList<>(data.valueAt(i)));
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            out.writeInt(keyAt(i));
            // Each list is copied into an ArrayList so any List implementation can be written.
            out.writeObject(new ArrayList<>(valueAt(i)));
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int key = in.readInt();
            // Reads entries in the order writeObject wrote them; the lists come back as ArrayList.
            put(key, (List<T>) in.readObject());
        }
    }
}
