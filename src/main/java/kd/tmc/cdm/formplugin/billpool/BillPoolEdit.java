/*
 * Edit-form plugin for a bill pool record. It limits the header company picker to organizations
 * the current user is authorized for. It also keeps the entry-row company picker from offering the
 * header company or any company already used in the entries. Whenever the type equals
 * BillPoolTypeEnum.BANK, the bank field is marked as required. That check runs at listener
 * registration, after data binding and on every change of type, so it covers both new and loaded
 * records. When the header company changes, entry rows carrying that same company are deleted,
 * which keeps the header and entries apart.
 */
package kd.tmc.cdm.formplugin.billpool;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.BillPoolTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>票据池</p>
 */
public class BillPoolEdit extends AbstractBillPlugIn {

	/*
	 * 注册事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both F7 filters are attached as listeners, so each one is computed when its picker opens
		// rather than once at registration.
		setCompanyFilter();
		setEntryEntityCompanyFilter();
		
		// This only ever turns the requirement on; a type other than BANK leaves the bank field's
		// must-input state as it is.
		Object dataType = this.getModel().getValue("type");
		if (EmptyUtil.isNoEmpty(dataType) && Objects.equals(dataType, BillPoolTypeEnum.BANK.getValue())) {
			FieldEdit bankFieldMust = this.getControl("bank");
			bankFieldMust.setMustInput(true);
		}
	}
	
	/**
	 * <p>分录票据池过滤</p>
	 */
	private void setEntryEntityCompanyFilter() {
		BasedataEdit companyEdit = this.getControl("e_company");
		companyEdit.addBeforeF7SelectListener(evt->{
			ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
			// Both values are read when the picker opens, so the exclusion reflects the current
			// header company and entry rows, not their state at registration.
			DynamicObject company = this.getModel().getDataEntity().getDynamicObject("company");
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			// Rows whose company is still empty are dropped before primary keys are collected;
			// e.g. entries with companies 11 and 12, one empty row and header company 10 give the
			// exclusion set {10, 11, 12}.
			Set<Object> entryCompanyIds = entryEntity.stream().map(entry -> {
				DynamicObject entryCompany = entry.getDynamicObject("e_company");
				return entryCompany;
			}).filter(Objects::nonNull).map(DataEntityBase::getPkValue)
			.collect(Collectors.toSet());
			if (company != null) {
				entryCompanyIds.add(company.getPkValue());
			}
			// This replaces whatever list filter the picker parameter carried, so only companies
			// outside the collected set are offered.
			QFilter filter = new QFilter("id", "not in", entryCompanyIds);
			parameter.getListFilterParameter().setFilter(filter);
		});
	}
	
	/**
	 * <p>票据池过滤</p>
	 */
	private void setCompanyFilter() {
		BasedataEdit company = this.getControl("company");
		company.addBeforeF7SelectListener(evt->{
			ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
			// The application id of the open form and the current user decide which organization
			// ids TmcOrgDataHelper returns for the cdm_billpool entity.
			String appId = getView().getFormShowParameter().getAppId();
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_billpool", "47150e89000000ac");
			QFilter filter = new QFilter("id", "in", authOrgIds);
			parameter.getListFilterParameter().setFilter(filter);
		});
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		Object dataType = this.getModel().getValue("type");
		if (Objects.equals(name, "type")) {
			if (Objects.equals(dataType, BillPoolTypeEnum.BANK.getValue())) {
				FieldEdit bankFieldMust = this.getControl("bank");
				bankFieldMust.setMustInput(true);
			} else {
				((FieldEdit) this.getControl("bank")).setMustInput(false);
			}
		}else if (Objects.equals(name, "company")) {
			// 改变单据票据池，分录中相同票据池则删除
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject newCompany = (DynamicObject) changeData.getNewValue();
			if (newCompany != null) {
				clearEntity(newCompany.getPkValue());
			}
		}
	}

	/**
	 * <p>清除分录中与单据票据池相同的票据池</p>
	 * @param newCompanyId
	 */
	private void clearEntity(Object newCompanyId) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (int i = entryEntity.size() - 1; i >= 0; i--) {
			DynamicObject entryCompany = entryEntity.get(i).getDynamicObject("e_company");
			// Matching is by primary key, so an entry row is removed when its company is the same
			// record as the new header company.
			if (entryCompany != null && Objects.equals(entryCompany.getPkValue(), newCompanyId)) {
				this.getModel().deleteEntryRow("entryentity", i);
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// This repeats the check from registerListener once the loaded data is bound, so an
		// existing BANK-type record shows the bank field as required.
		Object dataType = this.getModel().getValue("type");
		if (EmptyUtil.isNoEmpty(dataType) && Objects.equals(dataType, BillPoolTypeEnum.BANK.getValue())) {
			FieldEdit bankFieldMust = this.getControl("bank");
			bankFieldMust.setMustInput(true);
		}
	}
}
