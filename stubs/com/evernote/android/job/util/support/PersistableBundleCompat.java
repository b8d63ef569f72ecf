// Stand-in for evernote android-job's com.evernote.android.job.util.support.PersistableBundleCompat
// (android-job is served by no registry here): the extras of a job request, kept in a map.
package com.evernote.android.job.util.support;

import java.util.HashMap;
import java.util.Map;

public final class PersistableBundleCompat {

    private final Map<String, Object> values = new HashMap<>();

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
