// Stand-in for CommonsWare cwac-cache CacheBase: an in-memory LRU map of up to maxSize entries over a
// disk folder; on construction the files the DiskCachePolicy ejects are deleted from that folder.
package com.commonsware.cwac.cache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CacheBase<K, V> {
    public interface DiskCachePolicy {
        boolean eject(File cachedFile);
    }

    private final File mCacheRoot;
    private final Map<K, V> mMemory;

    public CacheBase(File cacheRoot, DiskCachePolicy policy, final int maxSize) {
        mCacheRoot = cacheRoot;
        mMemory = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
        ejectFiles(cacheRoot, policy);
    }

    private static void ejectFiles(File dir, DiskCachePolicy policy) {
        final File[] files = dir.listFiles();
        if (files == null || policy == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                ejectFiles(file, policy);
            } else if (policy.eject(file)) {
                file.delete();
            }
        }
    }

    public File getCacheRoot() {
        return mCacheRoot;
    }

    public synchronized V get(K key) {
        return mMemory.get(key);
    }

    public synchronized void put(K key, V value) {
        mMemory.put(key, value);
    }
}
