// Stand-in for the Tencent IM SDK's group manager: a group's members are the ids that entered its room here.
package com.tencent;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Members exist only in this process's memory, filled by join and emptied by quit, unlike the SDK,
 * which asks its servers; onError is never called.
 */
public class TIMGroupManager {
    private static final TIMGroupManager INSTANCE = new TIMGroupManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Set<String>> groups = new HashMap<>();

    public static TIMGroupManager getInstance() {
        return INSTANCE;
    }

    public void getGroupMembers(String groupId, final TIMValueCallBack<List<TIMGroupMemberInfo>> callBack) {
        final List<TIMGroupMemberInfo> members = new ArrayList<>();
        Set<String> ids = groups.get(groupId);
        if (ids != null) {
            for (String id : ids) {
                members.add(new TIMGroupMemberInfo(id));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(members);
            }
        });
    }

    public void join(String groupId, String id) {
        Set<String> ids = groups.get(groupId);
        if (ids == null) {
            ids = new LinkedHashSet<>();
            groups.put(groupId, ids);
        }
        ids.add(id);
    }

    public void quit(String groupId, String id) {
        Set<String> ids = groups.get(groupId);
        if (ids != null) {
            ids.remove(id);
        }
    }
}
