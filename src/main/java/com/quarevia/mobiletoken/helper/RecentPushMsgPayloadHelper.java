/*
 * Remembers up to ten recent push payload strings so that repeated deliveries can be spotted. The
 * lazily created singleton keeps them in an in-memory list that is loaded from
 * SharedPreferenceHelper as one '#'-joined string. After each change the whole list is written
 * back. Both public methods are synchronized on the instance, so checks and updates do not
 * interleave.
 */
package com.quarevia.mobiletoken.helper;

import android.text.TextUtils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class RecentPushMsgPayloadHelper {

    private static final int MAX_COUNT = 10;

    /**
     * Volatile is needed for the double-checked locking below, so that another thread never sees a
     * half-constructed instance.
     */
    private static volatile RecentPushMsgPayloadHelper instance;

    private List<String> mRecentList;

    public static RecentPushMsgPayloadHelper getInstance() {
        if (null == instance) {
            synchronized (RecentPushMsgPayloadHelper.class) {
                if (null == instance) {
                    instance = new RecentPushMsgPayloadHelper();
                }
            }
        }
        return instance;
    }

    public synchronized boolean isPayloadExist(String payload) {
        // An empty list is reloaded from preferences as well as a null one, so a check made before
        // any update reads the stored string.
        if (mRecentList == null || mRecentList.size() <= 0) {
            init();
        }
        return mRecentList.contains(payload);
    }

    public synchronized boolean updatePayload(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return false;
        }

        if (mRecentList == null) {
            init();
        }

        // With MAX_COUNT 10, a list already holding ten entries drops index 0, the oldest, before
        // the eleventh is appended, which leaves ten.
        if (mRecentList.size() >= MAX_COUNT) {
            mRecentList.remove(0);
        }

        // Payloads already present are not filtered here, so adding an existing one stores it
        // again as a separate entry.
        boolean result = mRecentList.add(payload);
        SharedPreferenceHelper.setRecentPushMsgPayloads(convertListToString(mRecentList));
        return result;
    }

    private void init() {
        String originList = SharedPreferenceHelper.getRecentPushMsgPayloads();
        mRecentList = readListFromString(originList);
    }

    private List<String> readListFromString(String rawListStr) {

        List<String> result;
        if (TextUtils.isEmpty(rawListStr)) {
            result = new ArrayList<>();
        } else {
            // Entries are split on '#', so a payload containing '#' comes back as several entries.
            result = Lists.newArrayList(rawListStr.split("#"));
        }
        return result;
    }

    private String convertListToString(List<String> list) {
        if (list == null || list.size() <= 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i)).append("#");
        }
        // Removes the trailing '#' added after the last entry. For example, [a, b] builds "a#b#"
        // and then "a#b". The earlier empty check guarantees at least one character.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }
}
