/*
 * Runs the list page for cdm_billpoolbiz records. It limits the company filter column to companies
 * that already appear in those records. After a "join" or "out" operation it opens a new bill, and
 * a hyperlink click opens the chosen record for editing. Every form opens through showBill, which
 * passes the business type as custom parameter "businesstype" and uses the type's name as the
 * caption.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;

/**
 * @Description 票据池业务
 */
public class BillPoolBizList extends AbstractListPlugin {

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn)args.getSource();
        // Only filter columns on a company field get the extra filter; other columns keep their
        // default options.
        if (StringUtils.startsWith(filterCol.getFieldName(),"company.")) {
            args.getQFilters().addAll(getFilter());
        }
    }

    private List<QFilter> getFilter() {
        // Reads the company of every cdm_billpoolbiz record with a nonzero company id, so one
        // company can appear many times.
        DynamicObjectCollection billPoolBizs =  QueryServiceHelper.query("cdm_billpoolbiz", "company",
            new QFilter("company.id","!=",0).toArray());
        // The Set drops repeats: three records for company 100 give the single id 100. Rows
        // without a company are skipped.
        Set<Long> companyIds = billPoolBizs.stream().filter(d->Objects.nonNull(d.get("company")))
            .map(d -> d.getLong("company")).collect(Collectors.toSet());
        // Matches on id, so the column offers only companies that own at least one record.
        return Collections.singletonList(new QFilter("id", "in", companyIds));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Keys are compared exactly; any other operation key opens nothing.
        if (Objects.equals("join",args.getOperateKey())){
            showBill(BizBusinessTypeEnum.JOIN, OperationStatus.ADDNEW, null);
        }else if (Objects.equals("out",args.getOperateKey())){
            showBill(BizBusinessTypeEnum.OUT, OperationStatus.ADDNEW, null);
        }
    }

    /**
     * 显示表单页面
     */
    private void showBill(BizBusinessTypeEnum bizBusinessTypeEnum,
                          OperationStatus operationStatus, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId("cdm");
        parameter.setStatus(operationStatus);
        parameter.setFormId("cdm_billpoolbiz");
        parameter.setCustomParam("businesstype", bizBusinessTypeEnum.getValue());
        parameter.setCaption(bizBusinessTypeEnum.getName());
        // A null pkId comes from afterDoOperation for new bills; edits pass the clicked row's key.
        parameter.setPkId(pkId);
        this.getView().showForm(parameter);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink action leaves only the form opened below.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject billPoolBiz  = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cdm_billpoolbiz",
            "businesstype");
        // Only a stored type equal to JOIN's value opens as JOIN; every other value, including
        // empty, opens as OUT.
        if (Objects.equals(BizBusinessTypeEnum.JOIN.getValue(),billPoolBiz.getString("businesstype"))){
            showBill(BizBusinessTypeEnum.JOIN,OperationStatus.EDIT,primaryKeyValue);
        }else {
            showBill(BizBusinessTypeEnum.OUT,OperationStatus.EDIT,primaryKeyValue);
        }
    }
}
