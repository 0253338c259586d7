/*
 * Builds modal lookup (F7) list parameters for picking bank accounts, supplier or customer bank
 * information, and payees. Every public method delegates to lookup with an entity and an optional
 * filter.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * <p>列表参数构造助手</p>
 */
public class ListConstructorHelper {

    /**
     * 银行账户（bd_accountbanks）选择列表：参数为过滤条件，或组织 id（该组织的账户）
     */
    public static ListShowParameter getAccountbanksInfoShowParameter(Object orgIdOrFilter) {
        // Any argument that is not a QFilter is taken as a company id. A QFilter is used as it is,
        // without the company condition.
        QFilter filter = orgIdOrFilter instanceof QFilter ? (QFilter) orgIdOrFilter : new QFilter("company", "=", orgIdOrFilter);
        return lookup("bd_accountbanks", filter);
    }

    /**
     * 公司的银行账户选择列表，过滤条件由调用方追加
     */
    public static ListShowParameter getBankAccountShowParameter(Long companyId) {
        return lookup("bd_accountbanks", null);
    }

    /**
     * 供应商的银行信息（entry_bank 分录）选择列表
     */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        return lookup("bd_supplier", new QFilter("id", "=", supplierId));
    }

    /**
     * 客户的银行信息（entry_bank 分录）选择列表
     */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
        return lookup("bd_customer", new QFilter("id", "=", customerId));
    }

    /**
     * 人员的收款人信息（er_payeer）选择列表
     */
    public static ListShowParameter getPayeerInfoShowParameter(Object userId) {
        return lookup("er_payeer", new QFilter("payer", "=", userId));
    }

    /**
     * Shared builder: the bos_listf7 list form in lookup mode, opened as a modal. A null filter
     * leaves the list unfiltered.
     */
    private static ListShowParameter lookup(String entity, QFilter filter) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(entity);
        lsp.setLookUp(true);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        if (filter != null) {
            lsp.getListFilterParameter().setFilter(filter);
        }
        return lsp;
    }
}
