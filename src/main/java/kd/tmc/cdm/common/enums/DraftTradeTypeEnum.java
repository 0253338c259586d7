/*
 * Draft trade types: endorse, discount, collect, payoff and redeem, each with a stored code and a
 * localized name. There is no reverse lookup, so callers compare codes through getValue.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>票据交易类型</p>
 */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse", "背书", "DraftTradeTypeEnum_0"),
    DISCOUNT("discount", "贴现", "DraftTradeTypeEnum_1"),
    COLLECT("collect", "托收", "DraftTradeTypeEnum_2"),
    PAYOFF("payoff", "兑付", "DraftTradeTypeEnum_3"),
    REDEEM("redeem", "赎回", "DraftTradeTypeEnum_4"),
    ;

    private final String value;
    private final String name;
    private final String resourceId;

    DraftTradeTypeEnum(String value, String name, String resourceId) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "tmc-cdm-common");
    }
}
