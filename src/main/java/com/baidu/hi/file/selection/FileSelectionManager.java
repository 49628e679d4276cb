/*
 * Process-wide, thread-safe record of what the user picked: a set of file paths in picking order
 * and a map of photos keyed by path. Every method is synchronized on the single instance, so
 * screens on different threads see one consistent selection.
 */
package com.baidu.hi.file.selection;

import com.baidu.hi.entity.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the user has picked for sending: the paths of all picked files, in picking order, and the
 * picked photos of the list on screen (for the preview).
 */
public class FileSelectionManager {
    /**
     * One shared instance, so every screen sees the same selection.
     */
    private static final FileSelectionManager INSTANCE = new FileSelectionManager();

    /**
     * LinkedHashSet keeps picking order and ignores repeats: add returns false for a path already
     * picked, remove returns false for one not picked.
     */
    private final Set<String> paths = new LinkedHashSet<>();
    /**
     * Keyed by photo path, so adding a photo with a path already present replaces the earlier one.
     */
    private final Map<String, Photo> photos = new LinkedHashMap<>();

    public static FileSelectionManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean add(String path) {
        return paths.add(path);
    }

    public synchronized boolean remove(String path) {
        return paths.remove(path);
    }

    public synchronized boolean isSelected(String path) {
        return paths.contains(path);
    }

    public synchronized int getSelectedCount() {
        return paths.size();
    }

    public synchronized List<String> getSelectedPaths() {
        // A copy, so callers can iterate without holding the lock while others edit the selection.
        return new ArrayList<>(paths);
    }

    public synchronized long getSelectedTotalSize() {
        long total = 0;
        for (String path : paths) {
            // File.length is 0 for a missing file, so paths of 100 and 250 bytes plus a deleted
            // one total 350.
            total += new File(path).length();
        }
        return total;
    }

    public synchronized void addPhoto(Photo photo) {
        photos.put(photo.path, photo);
    }

    public synchronized void removePhoto(Photo photo) {
        photos.remove(photo.path);
    }

    public synchronized void clearPhotos() {
        photos.clear();
    }

    /**
     * Drops both the picked paths and the picked photos; clearPhotos alone keeps the paths.
     */
    public synchronized void clear() {
        paths.clear();
        photos.clear();
    }
}
