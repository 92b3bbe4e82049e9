// Stand-in for the platform's DataMutex: a lock table in memory keyed by group, entity and data id, holding the
// user (RequestContext) and the operation key. A request takes a free lock; a held lock is refused. Cleared by
// standin.Host.reset().
package kd.bos.mutex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;

public class DataMutex implements AutoCloseable {
    private static final Map<String, MutexLockDataInfo> LOCKS = new LinkedHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Stand-in plumbing: drops every lock. */
    public static void clear() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }

    /** One flag per request, keyed by its dataObjId: true when the lock was free and is now held. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new HashMap<>();
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        synchronized (LOCKS) {
            for (Map<String, Object> p : params) {
                String id = (String) p.get("dataObjId");
                String key = key((String) p.get("groupId"), (String) p.get("entityKey"), id);
                boolean free = !LOCKS.containsKey(key);
                if (free) {
                    LOCKS.put(key, new MutexLockDataInfo(id, (String) p.get("entityKey"), (String) p.get("groupId"),
                            user, (String) p.get("operationKey")));
                }
                result.put(id, free);
            }
        }
        return result;
    }

    /** One flag per request: true when the current user held the lock under that operation and it is released. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new HashMap<>();
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        synchronized (LOCKS) {
            for (Map<String, Object> p : params) {
                String id = (String) p.get("dataObjId");
                String key = key((String) p.get("groupId"), (String) p.get("entityKey"), id);
                MutexLockDataInfo lock = LOCKS.get(key);
                boolean mine = lock != null && user.equals(lock.getUserId())
                        && Objects.equals(lock.getOperationKey(), p.get("operationKey"));
                if (mine) {
                    LOCKS.remove(key);
                }
                result.put(id, mine);
            }
        }
        return result;
    }

    /** Releases the locks on that entity and data id whoever holds them. */
    public boolean forcerelease(String dataObjId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.values().removeIf(l -> l.getDataObjId().equals(dataObjId) && l.getEntityKey().equals(entityKey));
        }
    }

    /** The held locks among those named. */
    public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> infos) {
        List<MutexLockDataInfo> held = new ArrayList<>();
        synchronized (LOCKS) {
            for (MutexBaseInfo info : infos) {
                MutexLockDataInfo lock = LOCKS.get(key(info.getGroupId(), info.getEntityKey(), info.getDataObjId()));
                if (lock != null) {
                    held.add(lock);
                }
            }
        }
        return held;
    }

    @Override
    public void close() {
    }

    private static String key(String group, String entity, String id) {
        return group + "|" + entity + "|" + id;
    }
}
