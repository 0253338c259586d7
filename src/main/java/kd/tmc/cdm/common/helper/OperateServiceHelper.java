/*
 * Pass-through that runs a named operation on saved records of an entity through the platform's
 * OperationServiceHelper and returns its result unchanged.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <p>操作服务助手</p>
 */
public class OperateServiceHelper {

    /**
     * 在服务端对已保存的单据执行操作
     */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, pks, option);
    }
}
