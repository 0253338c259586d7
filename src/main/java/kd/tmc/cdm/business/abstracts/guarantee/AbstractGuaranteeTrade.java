/*
 * Decides, for one guarantee business kind, which drafts the draft picker may offer and which form
 * fields are shown or locked. Subclasses supply only the two flags isCancel and isAccepter. Both
 * public methods branch on those flags, so each kind is a fixed pair of answers. getDraftQFilters
 * turns the form's company, currency, draft type and receive/pay type into query filters.
 * initBizTypeReleaseControl applies the same flags to field visibility and to the enabled state of
 * the receive/pay type.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * <p>保贴业务分类：选票条件与界面控制</p>
 */
public abstract class AbstractGuaranteeTrade {
    /** 取消类业务的分录原保贴信息字段 */
    protected static final String[] UN_GUARANTEE_ENTRY_FIELDS = {"entrycreditamount", "entrycreditlimitorg", "entrycreditlimit",
            "entryguaranttype", "entryguarantortext", "entrybizdate"};
    /** 保贴类业务的授信字段 */
    protected static final String[] CREDIT_FIELDS = {"creditamount", "discountorg", "creditlimitorg", "credittype",
            "creditcurrency", "creditlimit", "creditactualamount", "credittotalamount"};

    /**
     * 票据F7过滤：资金组织（承兑人类为承兑人组织）、币种、票据类型、收付类型，再加本业务分类的条件
     */
    public List<QFilter> getDraftQFilters(IDataModel model) {
        // Capacity 8 is enough for the six filters added at most: four base filters plus two for
        // cancel kinds.
        List<QFilter> filters = new ArrayList<>(8);
        // Accepter kinds compare against the draft's accepter company instead of its company. Both
        // compare with the form's company id, or 0L when none is chosen.
        filters.add(new QFilter(isAccepter() ? "acceptercompany" : "company", "=", getId(model, "company")));
        filters.add(new QFilter("currency", "=", getId(model, "currency")));
        filters.add(new QFilter("draftbilltype", "=", getId(model, "drafttype")));
        String rpType = (String) model.getValue("rptype");
        // An empty receive/pay type adds no filter, so drafts of either type stay eligible.
        if (!StringUtils.isEmpty(rpType)) {
            filters.add(new QFilter("rptype", "=", rpType));
        }
        if (isCancel()) {
            //取消类：存在保贴成功且未取消的保贴信息
            filters.add(new QFilter("guarantinfo.g_guarantsuccess", "=", "1"));
            filters.add(new QFilter("guarantinfo.g_unguaranteeid", "=", 0L));
        } else {
            //保贴类：仍有可保贴金额
            filters.add(new QFilter("availableamount", ">", 0));
        }
        return filters;
    }

    /**
     * 取消类显示分录原保贴信息并隐藏授信及担保人字段；承兑人类锁定收付类型
     */
    public void initBizTypeReleaseControl(IFormView view) {
        boolean isCancel = isCancel();
        view.setVisible(isCancel, UN_GUARANTEE_ENTRY_FIELDS);
        view.setVisible(!isCancel, CREDIT_FIELDS);
        view.setVisible(!isCancel, "guaranteetype", "guarantor", "guarantortext");
        // Only this call depends on isAccepter; every visibility above depends on isCancel alone.
        view.setEnable(!isAccepter(), "rptype");
    }

    /** 是否取消类业务 */
    protected abstract boolean isCancel();

    /** 是否承兑人相关业务 */
    protected abstract boolean isAccepter();

    /**
     * Returns the primary key of the base-data value under key, or 0L when the field is empty, so
     * no filter compares against null.
     */
    private static Object getId(IDataModel model, String key) {
        DynamicObject value = (DynamicObject) model.getValue(key);
        return value == null ? 0L : value.getPkValue();
    }
}
