package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据业务提示信息</p>
 */
public class CdmBizResource {
    private static final String PROJECT = "tmc-cdm-common";

    public String getTipCurrCheck() {
        return ResManager.loadKDString("请先选择币种。", "CdmBizResource_1", PROJECT);
    }

    public String getTipInvalidNorow() {
        return ResManager.loadKDString("请选择要操作的行。", "CdmBizResource_5", PROJECT);
    }

    public String getTipCompanyShort() {
        return ResManager.loadKDString("请先选择资金组织。", "CdmBizResource_40", PROJECT);
    }

    public String getTipDrafttypeShort() {
        return ResManager.loadKDString("请先选择票据类型。", "CdmBizResource_41", PROJECT);
    }
}
