// Stand-in for the platform's MutexLockDataInfo: a held lock with its holder and operation.
package kd.bos.mutex.impl;

public class MutexLockDataInfo extends MutexBaseInfo {
    private final String userId;
    private final String operationKey;

    public MutexLockDataInfo(String dataObjId, String entityKey, String groupId, String userId, String operationKey) {
        super(dataObjId, entityKey, groupId);
        this.userId = userId;
        this.operationKey = operationKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
