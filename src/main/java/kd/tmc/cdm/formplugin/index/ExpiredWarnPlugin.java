/*
 * Builds a warning grid of audited receivable drafts that expire, or whose pledge ends, within a
 * user-entered number of days, with each amount converted into a report currency. On new data, the
 * rate table and report currency come from the current org's cash-management init record, and then
 * setDateBill fills the grid; the refresh button reruns setDateBill. setDateBill gets a union of
 * two queries from getBillDate, clears entryentity and checks the rate table and currency. It then
 * gathers the distinct currencies to fetch all exchange rates in one call, and writes the rows in
 * bulk inside a model init block.
 */
package kd.tmc.cdm.formplugin.index;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 应收票据到期预警
 */
public class ExpiredWarnPlugin extends AbstractTmcBillEdit {

    /**
     * Registers the refresh button so that click can route it to setDateBill.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("freshbutton");
    }

    /**
     * 单据初始化时带入信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The request's org picks which init record seeds the defaults; if none is found, both
        // fields stay empty and setDateBill stops at its rate-table check with a tip.
        long curOrgId = RequestContext.get().getOrgId();
        // 初始化主组织汇率、币种
        QFilter filter = new QFilter("org", QCP.equals, curOrgId);
        DynamicObject initOrg = QueryServiceHelper.queryOne("cas_cashmgtinit","id,exratetable,standardcurrency",filter.toArray());
        if(initOrg != null){
            this.getModel().setValue("ratetable",initOrg.get("exratetable"));
            this.getModel().setValue("reportcurrency",initOrg.get("standardcurrency"));
        }
        setDateBill();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lowercased before comparing, so it matches the lowercase literal whatever
        // case the control key uses.
        String key = control.getKey().toLowerCase();
        // 刷新按钮
        if ("freshbutton".equals(key)) {
            setDateBill();
        }
    }

    /**
     * 设置到期的票据预警，包括已经到期的和剩余x天到期的
     */
    private void setDateBill() {
        // allDs is null when the day field is 0; existing rows are deleted before the checks
        // below, so any early return leaves the grid empty and closes the unread query.
        DataSet allDs = getBillDate();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        DynamicObject rateTable = (DynamicObject) this.getModel().getValue("ratetable");
        DynamicObject reportCurrency = (DynamicObject) this.getModel().getValue("reportcurrency");
        if(rateTable == null){
            this.getView().showTipNotification(ResManager.loadKDString("汇率表不能为空。", "ExpiredWarnPlugin_1", "tmc-cdm-formplugin", new Object[0]));
            if(allDs != null){
                allDs.close();
            }
            return;
        }
        if(reportCurrency == null){
            this.getView().showTipNotification(ResManager.loadKDString("报告币种不能为空。", "ExpiredWarnPlugin_2", "tmc-cdm-formplugin"));
            if(allDs != null){
                allDs.close();
            }
            return;
        }
        // A null or empty result leaves the grid cleared with no new rows.
        if (null != allDs && !allDs.isEmpty()) {
            // Rows are created between beginInit and endInit, and updateView afterwards refreshes
            // the grid on the client.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
			// The data is read twice, once for currencies and once for rows, so two copies are
			// taken and the first replaces allDs.
			DataSet[] dataSets = DataSetHelper.copy(allDs);
            allDs = dataSets[0];
            DataSet currencySet = dataSets[1].select("currency").groupBy(new String[]{"currency"}).finish();
            List<Long> currencyIds = new ArrayList<>(10);
            for(Row row : currencySet){
                currencyIds.add(row.getLong("currency"));
            }
            //如果有多个币种，一次性转换
            Map<Long, BigDecimal> sourceCurrencyMap = TmcBusinessBaseHelper.getExChangeMapByTable(rateTable.getLong("id"), currencyIds, reportCurrency.getLong("id"), new Date());
            // Field order here must match the value order in each addRow array below, where query
            // names map to entry names, such as company to org and rptype to type.
            vs.addField("org");
            vs.addField("billtype");
            vs.addField("type");
            vs.addField("billstatus");
            vs.addField("billnumber"); //票据号
            vs.addField("createdate"); //出票日期
            vs.addField("currency"); //币种
            vs.addField("amount"); //票据金额
            vs.addField("expireddate"); //票据到期日
            vs.addField("createname"); //出票人
            vs.addField("cangive"); //是否可背书
            vs.addField("promisename"); //承兑人
            vs.addField("receiver"); //持票人
            vs.addField("amountofreportcur"); //报告币种金额
            vs.addField("pledgeenddate"); //质押到期日
            int index = 0;
            for (Row row : allDs) {
                // The report amount is amount times the rate of the row's currency, or times zero
                // when the currency is empty; for example, 1000 at rate 0.9 gives 900.
                vs.addRow(new Object[]{row.get("company"), row.get("draftbilltype"), row.get("rptype"), row.get("draftbillstatus"), row.get("draftbillno")
                , row.get("issuedate"), row.get("currency"), row.get("amount"), row.get("draftbillexpiredate"), row.get("drawername"), row.get("istransfer")
                , row.get("acceptername"), row.get("receivername")
                        ,row.getBigDecimal("amount").multiply(EmptyUtil.isNoEmpty(row.getLong("currency"))?sourceCurrencyMap.get(row.getLong("currency")):BigDecimal.ZERO)
                        ,row.get("pledgeenddate")});
                index++;
                // Caps the grid at 100000 rows; any further rows of the union are dropped.
                if (index >= 100000) {
                    break;
                }
            }
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }
    
    /**
     * 查询出到期的承兑汇票
     */
	private DataSet getBillDate() {
		// A day value of 0 stops the query with a tip and returns null.
		int day = (Integer) this.getModel().getValue("day");
		if(day==0) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入到期天数。", "ExpiredWarnPlugin_0", "tmc-cdm-formplugin", new Object[0]));
			return null;
		}
        String appId=this.getModel().getDataEntityType().getAppId();
        Long userPK = RequestContext.get().getCurrUserId();
		 // 收票查询  =  （当前时间 + day） >= 票据到期
        Set<Long> orgs = new HashSet<>(16);
        // The company filter is the union of orgs the current user is authorized for on the
        // payable and the receivable bill entities in this app, under the same permission item id.
        orgs.addAll(TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, "cdm_payablebill", "47150e89000000ac"));
        orgs.addAll(TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, "cdm_receivablebill", "47150e89000000ac"));
		// The cutoff is today plus day, and expiry dates on or before it match, so already expired
		// drafts are included; with day 7, expiry must be at most today plus 7.
		QFilter expireDateFilter = new QFilter("draftbillexpiredate", QCP.less_equals, DateUtils.getNextDay(new Date(), day));
        // 质押到期查询
        QFilter pledgeEndDateFilter = new QFilter("pledgeenddate", QCP.less_equals, DateUtils.getNextDay(new Date(), day));
        QFilter statusFilters = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter billFilters = new QFilter("draftbillstatus", QCP.in, new String[] {
            DraftBillStatusEnum.REGISTERED.getValue(), DraftBillStatusEnum.COLLOCATED.getValue()
        });
        // The second query takes pledged drafts whose pledge end date falls by the same cutoff,
        // while the first takes registered or collocated drafts by expiry date.
        QFilter billFiltersOfPledge = new QFilter("draftbillstatus", QCP.equals, DraftBillStatusEnum.PLEDGED.getValue());
        QFilter orgFilter = new QFilter("company", QCP.in, orgs);
    	DataSet recBillDs = QueryServiceHelper.queryDataSet("ExpiredWarnPlugin.recBillDs", "cdm_receivablebill", getFields(), new QFilter[]{orgFilter,statusFilters,expireDateFilter,billFilters}, "draftbillexpiredate");

        DataSet pledgeBillDs = QueryServiceHelper.queryDataSet("ExpiredWarnPlugin.pledgeBillDs", "cdm_receivablebill", getFields(), new QFilter[]{orgFilter,statusFilters,pledgeEndDateFilter,billFiltersOfPledge}, "pledgeenddate");
        // Both parts share getFields, so their columns line up for the union.
        return recBillDs.union(pledgeBillDs);
	}

    /**
     * This is the shared column list for both queries; union needs the same columns in the same
     * order.
     */
    private String getFields(){
        return "company,draftbilltype,rptype,draftbillstatus,draftbillno,issuedate,currency,amount,draftbillexpiredate,istransfer," +
                "drawername,receivername,acceptername,pledgeenddate";
    }
}
