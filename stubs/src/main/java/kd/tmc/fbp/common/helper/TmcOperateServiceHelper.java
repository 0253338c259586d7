// Replacement for the treasury base library: runs an operation on stored records.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, pks, option);
    }
}
