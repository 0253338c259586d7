// Stand-in for the host platform: the operation service: save, submit, audit, unaudit, delete, enable and disable act on the store.
package kd.bos.devhost;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String operateKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            switch (operateKey) {
                // Save here only stores the object, while the platform's save also runs the
                // entity's validators and operation plug-ins.
                case "save":
                    break;
                case "submit":
                    data.set("billstatus", "B");
                    break;
                case "audit":
                    data.set("billstatus", "C");
                    break;
                case "unaudit":
                    data.set("billstatus", "A");
                    break;
                case "enable":
                    data.set("enable", "1");
                    break;
                case "disable":
                    data.set("enable", "0");
                    break;
                case "delete":
                    DataStore.delete(entity, data.getPkValue());
                    result.getSuccessPkIds().add(data.getPkValue());
                    continue;
                default:
                    result.getSuccessPkIds().add(data.getPkValue());
                    continue;
            }
            DataStore.save(data);
            result.getSuccessPkIds().add(data.getPkValue());
        }
        return result;
    }
}
