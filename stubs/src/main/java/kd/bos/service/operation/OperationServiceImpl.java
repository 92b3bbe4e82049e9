// Stand-in for the platform's OperationServiceImpl: runs an operation on objects through the stand-in data layer.
// "save" stores each object (with its entries), "delete" removes them; other operations have no stand-in work
// and succeed unchanged. A failure is reported per object (its pk and message).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Data;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities == null ? new DynamicObject[0] : dataEntities) {
            try {
                if ("save".equals(operationKey)) {
                    Data.save(data);
                } else if ("delete".equals(operationKey)) {
                    Data.delete(data.getDataEntityType().getName(), new Object[] {data.getPkValue()});
                }
            } catch (RuntimeException e) {
                result.addErrorInfo(new OperateErrorInfo(data.getPkValue(), e.getMessage()));
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
        return result;
    }
}
