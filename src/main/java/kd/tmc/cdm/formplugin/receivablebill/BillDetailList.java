/*
 * Customizes a draft bill list page: it seeds filter defaults from a caller-supplied filterMap,
 * swaps the bill status options when the rptype filter changes, limits both the list and the
 * company pickers to organizations the current user is authorized for, and opens the linked claim
 * bill when its number is clicked. A wrapped data provider enriches every fetched page with credit
 * use, remaining surety and business trade amounts, and overwrites the trade amount total. State
 * passes between events through fields: initArgs is captured at filter init and reused on search
 * clicks, and draftBillDetailMap is loaded in beforeCreateListDataProvider and read inside
 * getData.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.SummaryResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * @description: 票据详情列表
 */
public class BillDetailList extends AbstractTmcBillBaseList {

	//应收或应付
	String rpType = null;
	//筛选初始参数
	private FilterContainerInitArgs initArgs;
	/**
	 * Keys of list columns whose values are computed in getData rather than read from storage; a
	 * column is filled only when the loaded row type contains that key.
	 */
	private static final String SURETYREMAINAMOUNT = "suretyremainamount";
	private static final String AMOUNTOFCREDIT = "amountofcredit";
	private static final String BIZTRADEAMOUNT = "biztradeamount";
	/**
	 * Maps draft bill id to business trade amount from the custom param draftBillDetailMap; it
	 * stays null when the caller passed none, and then trade amounts are never written.
	 */
	private Map<Long, BigDecimal> draftBillDetailMap;


	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Kept so filterContainerSearchClick can rebuild the status options later, since the
		// search event does not carry the init args.
		initArgs = args;
		// The page cache flag makes the column set-up run once per page rather than on every
		// re-init of the filter container.
		if(getPageCache().get("init") == null){
			getPageCache().put("init","true");
			initFilterContainer(args);
		}
		//获取外部传参
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// filterMap is optional; when present, only the first element of its company array becomes
		// the default company name, and rptype is used as a single default value, so a company
		// array must be non-empty whenever filterMap is passed.
		Map<String, Object> filterMap  = (Map<String, Object>) listShowParameter.getCustomParam("filterMap");
		if(!ObjectUtils.isEmpty(filterMap)){
			for (FilterColumn filterColumn: args.getCommonFilterColumns()) {
				if("company.name".equals(filterColumn.getFieldName())){
					JSONArray company = (JSONArray) filterMap.get("company");
					filterColumn.setDefaultValue(company.get(0).toString());
				}
				if("rptype".equals(filterColumn.getFieldName())){
					filterColumn.setDefaultValues(new Object[]{filterMap.get("rptype")});
				}
				if("bizdate".equals(filterColumn.getFieldName())){
					JSONArray bizDateJson = (JSONArray) filterMap.get("bizdate");
					filterColumn.setDefaultValues(new Object[]{""});
				}
			}
		}
	}

	@Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
		// Filter values are grouped by kind; only customfilter entries are inspected, and from
		// each only the first element of its FieldName and Value lists is used.
		Map<String, List<Map<String,List<Object>>>> filterValue = args.getFilterValues();
		List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");

		if (EmptyUtil.isEmpty(customFilterList)){
			return;
		}

		if (EmptyUtil.isNoEmpty(customFilterList)){
			for (Map<String, List<Object>> map : customFilterList) {
				String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
				String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
				// 更新票据类型字段
				if (fieldName.startsWith("rptype") && !StringUtils.equals(rpType, value)){
					rpType = value;
					//缓存当前票据类型
					getPageCache().put("rpType", rpType);
					initFilterContainer(initArgs);
				}
			}
		}

    }
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// 增加组织隔离
		addOrgIsolateFilter(e);
	}
	
	/**
	 * 增加组织隔离
	 * @param e
	 */
	private void addOrgIsolateFilter(SetFilterEvent e) {
		// When the list has a main-org filter, its value list is reused as the permitted
		// companies; otherwise the current user's authorized bank orgs for this app and bill form
		// are looked up.
		QFilter mainOrgQFilter = e.getMainOrgQFilter();
		List<Long>  orgIds = null;
		if(Objects.nonNull(mainOrgQFilter)){
			 orgIds =(ArrayList<Long>)e.getMainOrgQFilter().getValue();
		}else{
		  orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
					this.getView().getFormShowParameter().getAppId(), ((BillList)e.getSource()).getBillFormId(), "47150e89000000ac");
		}
		// Always appended, so rows whose company is outside orgIds are excluded from the list.
		e.getQFilters().add(new QFilter("company","in",orgIds));
	}
	
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		// For any company.* column, the same authorized-org filter used by the F7 picker is added,
		// which keeps the common filter and the picker consistent.
		CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
		if (StringUtils.startsWith(filterCol.getFieldName(), "company.")) {
			args.getQFilters().addAll(Arrays.asList(getCompanyFilter()));
		}
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		//添加f7的相关过滤
		if (StringUtils.startsWith(fieldName, "company.")) {
			// Limits the company picker to organizations the user is authorized for, matched on
			// org id.
			args.getQfilters().addAll(Arrays.asList(getCompanyFilter()));
		}
	}
	
	
	/**
	 * 获取 过滤银行账户的组织的过滤条件
	 * @return
	 */
	private QFilter[] getCompanyFilter() {
		// 根据当前用户和应用获取有权限的组织
		String appId = this.getView().getFormShowParameter().getAppId();
		// Uses the current user, the app and this list's entity name to fetch authorized org ids,
		// returned as a single id-in filter.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, getDataEntityName(), "47150e89000000ac");
		QFilter companyOrgFilter = new QFilter("id", "in", authOrgIds);
		return new QFilter[] { companyOrgFilter };
	}


	private void initFilterContainer(FilterContainerInitArgs args) {
		// Reads rpType as left by the last search; before any rptype choice it is null, so the
		// status column shows receivable statuses and the company column gets an empty default.
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn: commonFilterColumns) {
			CommonFilterColumn  commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			//票据状态根据票据类型切换
			if("draftbillstatus".equals(fieldName)){
				if("paybill".equals(this.rpType)) {//应付票据
                    commonFilterColumn.setComboItems(buildPayBillTicketStatusComboItems());
                }else{ //应收票据
                    commonFilterColumn.setComboItems(buildRecBillTicketStatusComboItems());
                }
			}
			//未选择票据类型时公司默认为空
			if(fieldName.startsWith("company")){
				if(this.rpType == null) {
                    commonFilterColumn.setDefaultValue("");
                }
			}

		}
	}

	/*
	应付票据状态枚举中英文转换
	* */
	private List<ComboItem> buildPayBillTicketStatusComboItems() {
		List<ComboItem> comboItems;
		List<String> ticketStatus = Arrays.asList(
				DraftBillStatusEnum.REGISTERED.getValue(),
				DraftBillStatusEnum.PAYOFFED.getValue());
		// Each status value becomes a combo item captioned with the enum name for that value, so
		// the payable options are limited to registered and payoffed.
		comboItems = ticketStatus.stream().map(o -> {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(DraftBillStatusEnum.getName(o)));
			item.setValue(o);
			return item;
		}).collect(Collectors.toList());

		return comboItems;
	}

	/*
	应收票据状态枚举中英文转换
	* */
	private List<ComboItem> buildRecBillTicketStatusComboItems() {
		List<ComboItem> comboItems;
		List<String> ticketStatus = Arrays.asList(
				DraftBillStatusEnum.REGISTERED.getValue(),
				DraftBillStatusEnum.ENDORSED.getValue(),
				DraftBillStatusEnum.DISCOUNTED.getValue(),
				DraftBillStatusEnum.COLLECTED.getValue(),
				DraftBillStatusEnum.PLEDGED.getValue(),
				DraftBillStatusEnum.COLLOCATED.getValue());
		// Six receivable states, built the same way as the payable list; the order of this list is
		// the display order.
		comboItems = ticketStatus.stream().map(o -> {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(DraftBillStatusEnum.getName(o)));
			item.setValue(o);
			return item;
		}).collect(Collectors.toList());

		return comboItems;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		// Only the claim notice number link is handled; the default link action is cancelled and
		// the claim center bill with that number is opened read-only in a new main tab.
		if("claimnoticebillno".equals(fieldName)){
            args.setCancel(true);
            BillList list = getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            //当前行应收票据的认领通知单号
            DynamicObject receivableBill = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cdm_receivablebill", "id,claimnoticebillno");
            String claimNoticeBillNo = receivableBill.getString("claimnoticebillno");
			if(!StringUtils.isEmpty(claimNoticeBillNo)){
				QFilter filter = new QFilter("billno","=",claimNoticeBillNo);
				DynamicObject claimBill = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", "id,billstatus",new QFilter[]{filter});
				if(!EmptyUtil.isEmpty(claimBill)){
					//打开认领单界面
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setStatus(OperationStatus.VIEW);
					showParameter.setFormId("cas_claimcenterbill");
					showParameter.setPkId(claimBill.getPkValue());
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(showParameter);
				}
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		//未传入票据业务金额时隐藏该列
		BillList list = getControl("billlistap");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The trade amount column is hidden unless the caller passed draftBillDetailMap, the same
		// key beforeCreateListDataProvider reads values from.
		if (!customParams.containsKey("draftBillDetailMap")) {
			list.getView().setVisible(false, BIZTRADEAMOUNT);
		}

	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		//获取外部传入的票据业务金额
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.containsKey("draftBillDetailMap")) {
			// The cast relies on the caller storing a Map keyed by Long bill id with BigDecimal
			// values.
			draftBillDetailMap = (Map<Long, BigDecimal>)customParams.get("draftBillDetailMap");
		}
		// Wraps the standard provider so every page fetched goes through the enrichment below;
		// start and limit are passed through unchanged.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty()) {
					return rows;
				}
				List<Object> ids = new ArrayList<>(rows.size());
				boolean isContainSurety = false;
				boolean isContainCredit = false;
				// 根据列表字段判断是否需要补充授信及保证金数据
				if (rows.get(0).getDataEntityType().getProperties().containsKey("rptype")){
					boolean hasPayBill = rows.stream().anyMatch(rowItem -> "paybill".equals(rowItem.getString("rptype")));
					//处理应付单保证金剩余占用金额和可用授信额度字段
					if (hasPayBill){
						if (rows.get(0).getDataEntityType().getProperties().containsKey(SURETYREMAINAMOUNT)){
							isContainSurety = true;
						}
						if (rows.get(0).getDataEntityType().getProperties().containsKey(AMOUNTOFCREDIT)){
							isContainCredit = true;
						}
					}
				}
				//是否包含[业务交易金额]字段
				boolean isContainTradeAmount = rows.get(0).getDataEntityType().getProperties().containsKey(BIZTRADEAMOUNT);

				rows.forEach(rowItem -> {
					ids.add(rowItem.getLong("id"));
				});
				if (ids.size() == 0) return rows;
				Map<Long, List<DynamicObject>> draftIdAndCreditMap = new HashMap<>(8);
				Map<Long, List<DynamicObject>> draftIdAndSuretyMap = new HashMap<>(8);
				if (isContainCredit || isContainSurety){
					// One query fetches the payable bills among this page's ids, restricted to
					// rptype paybill, and both lookups below start from its result.
					DynamicObjectCollection payDraftList = QueryServiceHelper.query
							("cdm_payablebill", "id,creditlimit,paybilltype",
									new QFilter[]{new QFilter("id", "in", ids), new QFilter("rptype","=","paybill")});
					if (isContainCredit){
						// Only bills with a non-empty creditlimit are searched for credit uses,
						// and only uses whose isrelease is 0 are taken.
						Set<Long> hasCreditPayDraftIdSet = payDraftList
								.stream()
								.filter(e -> EmptyUtil.isNoEmpty(e.getLong("creditlimit")))
								.map(x->x.getLong("id")).collect(Collectors.toSet());
						if (EmptyUtil.isNoEmpty(hasCreditPayDraftIdSet)){
							QFilter source_qFilter = new QFilter("sourcebillid", "in", hasCreditPayDraftIdSet);
							QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
							//查询对应的授信占用信息
							DynamicObjectCollection creditUses = QueryServiceHelper.query
									("cfm_credituse", "sourcebillentryid,sourcebillid, realamt",
											new QFilter[]{source_qFilter, isrele_qFilter});
							if (EmptyUtil.isNoEmpty(creditUses)){
								// Groups credit uses by source bill id; when a bill has several,
								// only the first in its list is shown by the loop below.
								draftIdAndCreditMap = creditUses.stream().collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
							}
						}
					}
					if (isContainSurety){
						Set<Long> hasSuretyPayDraftIdSet = payDraftList
								.stream()
								.filter(e -> EmptyUtil.isNoEmpty(e.getString("paybilltype")) && e.getString("paybilltype").contains("guarantee"))
								.map(x->x.getLong("id")).collect(Collectors.toSet());
						if (EmptyUtil.isNoEmpty(hasSuretyPayDraftIdSet)){
							QFilter source_qFilter = new QFilter("entry.debtbillid", "in", hasSuretyPayDraftIdSet);
							//查询对应的保证金
							DynamicObjectCollection suretybills = QueryServiceHelper.query
									("fbd_suretybill", "entry.debtbillid,surplusamount,id",
											new QFilter[]{source_qFilter});
							if (EmptyUtil.isNoEmpty(suretybills)){
								// Grouped by debt bill id; as with credit, only the first surety
								// bill per draft supplies the remaining amount.
								draftIdAndSuretyMap = suretybills.stream().collect(Collectors.groupingBy(e -> e.getLong("entry.debtbillid")));
							}
						}
					}
				}
				// Fills the computed values into each row in place; rows without a matching credit
				// or surety entry keep what the query returned.
				for (DynamicObject row : rows){
					//添加应付单对应的授信占用
					if (isContainCredit && EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size() > 0){
						long draftBillId = row.getLong("id");
						List<DynamicObject> creditDyList = draftIdAndCreditMap.get(draftBillId);
						if (EmptyUtil.isNoEmpty(creditDyList)){
							DynamicObject creditDy = creditDyList.get(0);
							BigDecimal realamt = creditDy.getBigDecimal("realamt");
							row.set(AMOUNTOFCREDIT, realamt);
						}
					}

					//添加应付单对应的保证金剩余金额
					if (isContainSurety && EmptyUtil.isNoEmpty(draftIdAndSuretyMap) && draftIdAndSuretyMap.size() > 0){
						long draftBillId = row.getLong("id");
						List<DynamicObject> suretyDyList = draftIdAndSuretyMap.get(draftBillId);
						if (EmptyUtil.isNoEmpty(suretyDyList)){
							DynamicObject suretyDy = suretyDyList.get(0);
							BigDecimal surplusamount = suretyDy.getBigDecimal("surplusamount");
							row.set(SURETYREMAINAMOUNT, surplusamount);
						}
					}

					if (isContainTradeAmount && EmptyUtil.isNoEmpty(draftBillDetailMap)){
						long draftBillId = row.getLong("id");
						// Writes the caller's amount for this bill id, e.g. a map holding 1001 ->
						// 50.00 sets 50.00 on the row with id 1001.
						row.set(BIZTRADEAMOUNT, draftBillDetailMap.get(draftBillId));
					}
				}
				// The trade amount total is replaced with the sum of the caller's amounts of the bills
				// that the list finds under its current filters, on every page, e.g. amounts of 50.00
				// and 30.00 give 80.00 on each page.
				List<SummaryResult> summaryResults = this.getQueryResult().getSummaryResults();
				for (SummaryResult summaryResult : summaryResults){
						//处理业务交易金额字段-合计金额
					if (isContainTradeAmount && EmptyUtil.isNoEmpty(draftBillDetailMap) && BIZTRADEAMOUNT.equals(summaryResult.getFieldName())){
						List<QFilter> listFilters = ((ListModel) ((BillList) getControl("billlistap")).getListModel()).getFilterParameter().getQFilters();
						BigDecimal sumAmount = QueryServiceHelper.query(getDataEntityName(), "id", listFilters.toArray(new QFilter[0])).stream()
								.map(found -> draftBillDetailMap.get(found.getLong("id"))).filter(Objects::nonNull)
								.reduce(BigDecimal.ZERO, BigDecimal::add);
						summaryResult.getNumberPrecision().setResult(sumAmount);
					}
				}
				return rows;
			}
		});
	}

}
