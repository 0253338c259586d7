package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据业务提示信息</p>
 */
public class CdmBizResource {

    public String getSplitNumWrong() {
        return ResManager.loadKDString("票据拆分只能选择一张票据。", "CdmBizResource_100", "tmc-cdm-common");
    }

    public String getTipInvalidCheck() {
        return ResManager.loadKDString("作废只能单张操作。", "CdmBizResource_101", "tmc-cdm-common");
    }

    public String getNobatchReFund() {
        return ResManager.loadKDString("退票不支持批量操作。", "CdmBizResource_102", "tmc-cdm-common");
    }

    public String getNoReFund() {
        return ResManager.loadKDString("票据不满足退票条件，不能退票。", "CdmBizResource_103", "tmc-cdm-common");
    }

    public String getTipInvalidNorow() {
        return ResManager.loadKDString("请选择一行数据。", "CdmBizResource_104", "tmc-cdm-common");
    }

    public String getNotMulitSelected() {
        return ResManager.loadKDString("不支持多选。", "CdmBizResource_105", "tmc-cdm-common");
    }
}
