/*
 * Localized prompt and validation texts for draft forms and operations. Each getter loads one
 * string by resource key from the tmc-cdm-common project, with the Chinese text as the default.
 * Callers need an instance, but no state is kept. Most texts are complete sentences ready to show,
 * and one delete confirmation has a placeholder to fill in.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据业务提示信息</p>
 */
public class CdmBizResource {
    /**
     * Resource project shared by every lookup here. The keys must exist in it for translations to
     * resolve.
     */
    private static final String PROJECT = "tmc-cdm-common";

    public String getTipAccountCheck() {
        return ResManager.loadKDString("请先选择出票人账号。", "CdmBizResource_0", PROJECT);
    }

    public String getTipCurrCheck() {
        return ResManager.loadKDString("请先选择币种。", "CdmBizResource_1", PROJECT);
    }

    public String getTitlePromissory() {
        return ResManager.loadKDString("本票票号", "CdmBizResource_2", PROJECT);
    }

    /**
     * A yes/no question, suited to a confirmation dialog rather than an error message.
     */
    public String getTipInvalidCom() {
        return ResManager.loadKDString("该票据由出纳生成，作废后需在出纳重新处理，是否继续作废？", "CdmBizResource_3", PROJECT);
    }

    public String getTipInvalidSuccess() {
        return ResManager.loadKDString("作废成功。", "CdmBizResource_4", PROJECT);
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

    public String getPbAmountChecknull() {
        return ResManager.loadKDString("实际占用授信金额不能为空。", "CdmBizResource_6", PROJECT);
    }

    public String getPbDraftbillexpiredateChecknull() {
        return ResManager.loadKDString("到期日不能为空。", "CdmBizResource_7", PROJECT);
    }

    public String getPbDraweraccountChecknull() {
        return ResManager.loadKDString("出票人账号不能为空。", "CdmBizResource_8", PROJECT);
    }

    public String getPbCurrencyChecknull() {
        return ResManager.loadKDString("币种不能为空。", "CdmBizResource_9", PROJECT);
    }

    /**
     * The two expiry checks cover a term longer than the draft type allows and an expiry that is
     * not after the issue date.
     */
    public String getRbDraftBillExpiredateCheck() {
        return ResManager.loadKDString("到期日超出票据类型的最长期限。", "CdmBizResource_10", PROJECT);
    }

    public String getRbDraftBillExpiredateCheck2() {
        return ResManager.loadKDString("到期日必须晚于出票日。", "CdmBizResource_11", PROJECT);
    }

    /**
     * Contains %s, which must be filled with String.format before display.
     */
    public String getRbSourceCheck() {
        return ResManager.loadKDString("单据来源为%s，是否继续删除？", "CdmBizResource_12", PROJECT);
    }

    public String getTipCsNull() {
        return ResManager.loadKDString("该收款人未维护银行信息。", "CdmBizResource_13", PROJECT);
    }

    public String getIssuePromiserMsg() {
        return ResManager.loadKDString("请先选择出票保证人。", "CdmBizResource_14", PROJECT);
    }

    public String getAcceptPromiserMsg() {
        return ResManager.loadKDString("请先选择承兑保证人。", "CdmBizResource_15", PROJECT);
    }

    public String getTipReceiverShort() {
        return ResManager.loadKDString("请先选择收款人。", "CdmBizResource_16", PROJECT);
    }

    /**
     * Most texts from here on reject batch or multi-row selections for split, void and refund.
     */
    public String getSplitNumWrong() {
        return ResManager.loadKDString("票据拆分只能选择一张票据。", "CdmBizResource_100", PROJECT);
    }

    public String getTipInvalidCheck() {
        return ResManager.loadKDString("作废只能单张操作。", "CdmBizResource_101", PROJECT);
    }

    public String getNobatchReFund() {
        return ResManager.loadKDString("退票不支持批量操作。", "CdmBizResource_102", PROJECT);
    }

    public String getNoReFund() {
        return ResManager.loadKDString("票据不满足退票条件，不能退票。", "CdmBizResource_103", PROJECT);
    }

    public String getNotMulitSelected() {
        return ResManager.loadKDString("不支持多选。", "CdmBizResource_105", PROJECT);
    }
}
