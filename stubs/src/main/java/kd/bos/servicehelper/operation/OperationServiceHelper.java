// Stand-in for the host platform: runs an operation on stored records through the stand-in's operation service.
package kd.bos.servicehelper.operation;

import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DataStore;
import kd.bos.devhost.Operations;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        DynamicObject[] data = java.util.Arrays.stream(ids).map(id -> DataStore.load(entityNumber, id))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
        return Operations.execute(operationKey, entityNumber, data, option);
    }
}
