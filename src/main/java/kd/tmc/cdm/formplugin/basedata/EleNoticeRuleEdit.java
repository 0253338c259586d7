/*
 * Edits notification rules for electronic-signature handling. Each rule_entity row gets a data
 * filter built in the cdm_apply_condition dialog and a recipient scheme picked in the
 * cdm_notice_scheme dialog, while org_entry rows and the company field are limited to
 * organisations the current user is authorised for. Clicking e_datafilterdesc caches the field
 * tree of cdm_electronic_sign_deal and opens the condition dialog. Clicking e_notifische opens the
 * scheme dialog with the row's saved JSON. Both dialogs come back through closedCallBack, keyed by
 * action id, which writes display text and the _TAG JSON to the row. The page cache carries the
 * field tree, non_fields, function types and the row index between these calls.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;

public class EleNoticeRuleEdit extends AbstractBasePlugIn implements ClickListener, BeforeF7SelectListener {

    private static final String NON_FIELDS = "non_fields";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"e_datafilterdesc"});
        this.addClickListeners(new String[]{"e_notifische"});
        // Both pickers share this plugin's beforeF7Select, which tells them apart by property
        // name.
        BasedataEdit uOrgF7 = this.getControl("u_org");
        uOrgF7.addBeforeF7SelectListener(this);
        BasedataEdit company = this.getControl("company");
        company.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("e_datafilterdesc".equals(key)) {
            // The selected rule row is the row whose e_datafilter_TAG becomes the dialog's
            // starting formula.
            int	index = this.getModel().getEntryCurrentRowIndex("rule_entity");
            // fillFields must run first, because the next line reads the tree it stores in the
            // page cache under the same key.
            fillFields("e_datafilter");
            this.showConditionForm(index, "e_datafilter", this.getPageCache().get("e_datafilter"));
        } else if ("e_notifische".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex("rule_entity");
            // The row's saved scheme JSON is handed to the dialog so it can prefill the earlier
            // choice; a row without one hands on null.
            Object saveNotice=this.getModel().getValue("e_savenotifi_TAG",index);
            String e_savenotifi=saveNotice==null?null:saveNotice.toString();
            this.showNoticeScheme(index,e_savenotifi);
        }
    }

    private void fillFields(String key) {
        // 表单
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
        // Without metadata an empty tree is cached and the cached non_fields are left as they are.
        if (srcMainET == null) {
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            // The tree holds head fields only (entry entities are not read), built for condition
            // expressions, with no limit on field type.
            option.setReadEntryEntity(false);
            option.setExprType(ExpressionType.Condition);
            option.setFieldType(null);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            this.getPageCache().put(key, SerializationUtils.toJsonString(tree));
            // New non-field names are merged into any set already cached, so repeated clicks add
            // to it rather than replace it: a cached ["a"] plus ["b","a"] becomes ["a","b"].
            String nonFdStr = this.getPageCache().get("non_fields");
            if (nonFdStr != null) {
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(nonSet));
            } else {
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
    }

    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_apply_condition");
        // The row's stored condition JSON is passed as the formula to edit; on a row without one
        // it is null and the dialog starts empty.
        String conditionJson = (String)this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", "cdm_electronic_sign_deal");
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCustomParam("non_fields", this.getPageCache().get("non_fields"));
        String funcsXML = this.getPageCache().get("functiontypes");
        // Function types are serialised once per page and then taken from the cache on later
        // opens.
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The action id is the source control key, e_datafilter, which closedCallBack matches to
        // route the result.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("e_datafilter".equals(e.getActionId())) {
            this.receiveExpressionSet(e, "rule_entity", "e_datafilter", "e_datafilterdesc");
        }
        else if ("notifischeme".equals(e.getActionId()))
        {
            // The scheme dialog returns data only from its OK button, so a null result leaves the
            // row unchanged.
            Map<String, Object> returnData=(Map<String,Object>)e.getReturnData();
            if (returnData==null)
                return;
            // The local usergroupnames holds the usergroupnames list and usernames holds usernames.
            List<String> usergroupnames=(List<String>)returnData.get("usergroupnames");
            List<String> orgnames=(List<String>)returnData.get("orgnames");
            List<String> rolenames=(List<String>)returnData.get("rolenames");
            List<String> usernames=(List<String>)returnData.get("usernames");
            // The row index comes from the cache written in showNoticeScheme, so the result goes
            // to the row the dialog was opened for.
            int index=Integer.parseInt(this.getPageCache().get("index"));
            // Only one group reaches the display text, in this order: user groups, then
            // organisations with roles, then users. Example: orgnames [X] with rolenames [R] gives
            // "X,R"; orgnames [X] with an empty rolenames gives "X".
            if (usergroupnames!=null&&usergroupnames.size()>0)
            {
                String res= org.apache.commons.lang3.StringUtils.join(usergroupnames, ",");//暂存的格式:"名称1，名称2"
                this.getModel().setValue("e_notifische",res,index);
            }
            else if ((orgnames!=null&&orgnames.size()>0)||(rolenames!=null&&rolenames.size()>0))
            {
                String orgPart=orgnames!=null?org.apache.commons.lang3.StringUtils.join(orgnames,","):"";//暂存的格式:"名称1，名称2"
                String rolePart=rolenames!=null?org.apache.commons.lang3.StringUtils.join(rolenames,","):"";
                String res=(orgPart.isEmpty()||rolePart.isEmpty())?orgPart+rolePart:orgPart+","+rolePart;
                this.getModel().setValue("e_notifische",res,index);
            }else if (usernames!=null&&usernames.size()>0)
            {
                String res= org.apache.commons.lang3.StringUtils.join(usernames, ",");//暂存的格式:"名称1，名称2"
                this.getModel().setValue("e_notifische",res,index);
            }
            // The whole returned map is stored as JSON even when no names were found, so the next
            // open of the dialog can prefill from the saved ids.
            String jsonString = SerializationUtils.toJsonString(returnData);
            this.getModel().setValue("e_savenotifi_TAG", jsonString, Integer.parseInt(this.getPageCache().get("index")));
        }
    }

    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String conditionJson = (String)closedCallBackEvent.getReturnData();
            // The condition lands on the current row of the given entry entity; a non-blank result
            // is CRCondition JSON.
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(conditionJson)) {
                this.getModel().setValue(descFldKey, "", row);
            } else {
                CRCondition filterObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                this.getModel().setValue(expressionFldKey + "_TAG", conditionJson, row);
                String desp = "";
                // Blank readable text leaves the description empty; the untrimmed text is kept
                // otherwise.
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                }

                // The description is capped at 1024 characters: a 1500-character text keeps its
                // first 1024.
                if (desp.length() > 1024) {
                    desp = desp.substring(0, 1024);
                }

                this.getModel().setValue("e_datafilterdesc", desp, row);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read, which is the row edited.
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Clearing the description by hand also clears the stored condition and its JSON on that
        // row, so no hidden filter stays behind.
        if ("e_datafilterdesc".equals(propName) && StringUtils.isBlank(newValue)) {
            this.getModel().setValue("e_datafilter", "", rowIndex);
            this.getModel().setValue("e_datafilter_TAG", "", rowIndex);
        }

    }

    private void showNoticeScheme(int index,String e_savenotifi){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_notice_scheme");
        showParameter.setCloseCallBack(new CloseCallBack(this, "notifischeme"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The primary keys of the organisations chosen in org_entry go to the dialog as orgId so
        // it can limit user groups to them; rows with no organisation are skipped, and an empty
        // list is sent when there are none.
        DynamicObjectCollection org_entry = this.getModel().getEntryEntity("org_entry");
        if (org_entry.size()>0){
            List<Object> orgIds = org_entry.stream()
                    .filter(dy -> EmptyUtil.isNoEmpty(dy) && EmptyUtil.isNoEmpty(dy.getDynamicObject("u_org")))
                    .map(or -> or.getDynamicObject("u_org").getPkValue())
                    .collect(Collectors.toList());

            showParameter.setCustomParam("orgId",orgIds);
        }else{
            showParameter.setCustomParam("orgId",new ArrayList<>());
        }
        showParameter.setCustomParam("e_handlescheme",this.getModel().getValue("e_handlescheme"));
        showParameter.setCustomParam("e_savenotifi",e_savenotifi);
        showParameter.setCustomParam("e_noticegroup",StringUtils.isBlank(e_savenotifi)?null:SerializationUtils.fromJsonString(e_savenotifi,Map.class).get("noticegroup"));
        this.getView().showForm(showParameter);
        // The dialog result arrives only after it closes, so the index stored here is in place
        // before closedCallBack reads it.
        this.getPageCache().put("index",String.valueOf(index));
    }

    /**
     * F7下拉框控制
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        if ("u_org".equals(propName)){
            this.fillOrgF7(event);
        }else if ("company".equals(propName)){
            this.authorizedCompany(event);
        }
    }

    /**
     * 过滤可选公司
     */
    private void fillOrgF7(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        String appId = getView().getFormShowParameter().getAppId();
        // The organisations are those the current user is authorised for in this app and the
        // cdm_ele_notice_rule entity; the same query is used for the company field.
        DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), appId, "cdm_ele_notice_rule", "47156aff000000ac");
        List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
        showParameter.setCustomParam("range", orgList);
        // 控制用户选择公司时，用户不能重复选择公司
        DynamicObjectCollection uEntryDOC = this.getModel().getEntryEntity("org_entry");
        // The row being edited is left out of the exclusion list so its own current choice stays
        // pickable. Example: rows 0, 1, 2 hold orgs 10, 20, 30; editing row 1 filters id in the
        // authorised list and not in [10, 30].
        int row = evt.getRow();
        if (EmptyUtil.isNoEmpty(uEntryDOC)){
            List<Long> yetChooseIdList = new ArrayList<>(10);
            for (int i = 0; i < uEntryDOC.size(); i++) {
                DynamicObject uEntryDO = uEntryDOC.get(i);
                if (i != row){
                    if (EmptyUtil.isNoEmpty(uEntryDO) && EmptyUtil.isNoEmpty(uEntryDO.getDynamicObject("u_org"))){
                        yetChooseIdList.add((Long) uEntryDO.getDynamicObject("u_org").getPkValue());
                    }
                }
            }
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList)
                    .and(new QFilter("id", "not in", yetChooseIdList)));
        }else{
            // With no org_entry rows only the authorised range applies.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
        }
    }

    /**
     * 过滤可用公司
     */
    private void authorizedCompany(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        String appId = getView().getFormShowParameter().getAppId();
        DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), appId, "cdm_ele_notice_rule", "47156aff000000ac");
        List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
        showParameter.setCustomParam("range", orgList);
        // The company field is limited to the authorised organisations only; repeats are not
        // checked here.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
    }

}
