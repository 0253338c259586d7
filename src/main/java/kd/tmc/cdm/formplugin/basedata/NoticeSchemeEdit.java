/*
 * Dialog for picking who gets a notification: user groups, business organisations with roles,
 * users, or customised users, chosen with the btngroup option. beforeBindData prefills the pickers
 * from the e_savenotifi JSON passed by the caller. The OK button collects the ids and localised
 * names of the chosen option into a map, returns it to the caller and closes the dialog. The
 * usergroup picker is limited by the orgId list passed by the caller.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class NoticeSchemeEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        BasedataEdit userGroupF7 = this.getControl("usergroup");
        userGroupF7.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        // A missing parameter becomes an empty string, so with no saved data the form keeps its
        // defaults.
        String e_savenotifi=(showParameter.getCustomParam("e_savenotifi")==null)?"":showParameter.getCustomParam("e_savenotifi").toString();
        String e_noticegroup=(showParameter.getCustomParam("e_noticegroup")==null)?"":showParameter.getCustomParam("e_noticegroup").toString();
        if (e_savenotifi!=null&&!e_savenotifi.equals(""))
        {
            // The keys match those written by returnDataToParent. Prefill follows the same
            // priority as the caller's display text: user group ids first, then organisation and
            // role ids, then user ids. Option D also saves under userids, so saved D data fills
            // the customised-user field that D reads, and other saved user ids the user field.
            Map<String, Object> map=(Map<String, Object>)SerializationUtils.fromJsonString(e_savenotifi, Map.class);
            Object usergroupidObj=map.get("usergroupids");
            Object orgidObj=map.get("orgids");
            Object roleidObj=map.get("roleids");
            Object useridObj=map.get("userids");
            if (usergroupidObj!=null)
            {
                // Multi-select basedata fields take an array of primary keys, so the parsed JSON
                // list is turned into one.
                List<Long> usergroupids=(List<Long>)usergroupidObj;
                Object[] usergroupidsArray=usergroupids.toArray();
                getModel().setValue("usergroup",usergroupidsArray);
            }
            else if (orgidObj!=null||roleidObj!=null)
            {
                if (orgidObj!=null)
                {
                    List<Long> orgids=(List<Long>)orgidObj;
                    Object[] orgidsArray=orgids.toArray();
                    getModel().setValue("businessorg",orgidsArray);
                }
                if (roleidObj!=null)
                {
                    List<Long> roleids=(List<Long>)roleidObj;
                    Object[] roleidsArray=roleids.toArray();
                    getModel().setValue("role",roleidsArray);
                }
            }
            else if (useridObj!=null)
            {
                List<Long> userids=(List<Long>)useridObj;
                Object[] useridsArray=userids.toArray();
                getModel().setValue("D".equals(e_noticegroup)?"customizeuser":"user",useridsArray);
            }
            getModel().setValue("btngroup",e_noticegroup);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (key.equals("btnok")){
            returnDataToParent();
        }
    }

    private void returnDataToParent(){
        IDataModel model=this.getModel();
        Map<String, Object> data=new HashMap<>();
        // The option picks which selections are returned; any value other than A to D returns only
        // noticegroup.
        String btngroup=model.getValue("btngroup").toString();
        switch (btngroup){
            case "A":
                setIdsAndNames("usergroup","usergroupids","usergroupnames",data);
                break;
            case "B":
                setIdsAndNames("businessorg","orgids","orgnames",data);
                setIdsAndNames("role","roleids","rolenames",data);
                break;
            case "C":
                setIdsAndNames("user","userids","usernames",data);
                break;
            case "D":
                // Customised users are returned under the same keys as option C, so the caller
                // handles both alike.
                setIdsAndNames("customizeuser","userids","usernames",data);
                break;
            default:break;
        }
        data.put("noticegroup",btngroup);
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    private void setIdsAndNames(String fieldKey,String idsKey,String namesKey,Map<String, Object> data)
    {
        // A multi-select basedata value is a collection of link rows, each holding the picked
        // record under fbasedataid. Ids and names keep the same order, and an empty selection
        // gives two empty lists.
        DynamicObjectCollection docs = (DynamicObjectCollection)this.getModel().getValue(fieldKey);
        int size=docs.size();
        List<Object> idList=new ArrayList<>(size);
        List<String> nameList=new ArrayList<>(size);
        DynamicObject basedata;
        for(DynamicObject linkRow:docs){
            basedata=(DynamicObject)linkRow.get("fbasedataid");
            //ids
            idList.add(basedata.getPkValue());
            //names
            OrmLocaleValue ormName=(OrmLocaleValue)basedata.get("name");
            // The name is a multilingual value, and the text for the current language is kept.
            nameList.add(ormName.getLocaleValue());
        }
        data.put(idsKey,idList);
        data.put(namesKey,nameList);
    }

    /**
     * F7下拉框控制
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        if ("usergroup".equals(propName)){
            fillUserGroup(event);
        }
    }

    /**
     * 过滤可选通知代办用户组
     */
    private void fillUserGroup(BeforeF7SelectEvent event) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        List<Object> orgId = (List<Object>)showParameter.getCustomParam("orgId");
        // Only user groups whose grouptype contains "1" are listed.
        String queryLike = "%"+1+"%";
        ListShowParameter showParameterF7=(ListShowParameter) event.getFormShowParameter();
        QFilter qfilters = new QFilter("grouptype", "like", queryLike);
        // With organisations given, groups applying to one of them or to no organisation are
        // listed; with none, only groups with no applicable organisation. Example: orgId [5] gives
        // grouptype like %1% and (applyorgid in [5] or applyorgid is null).
        if (orgId.size()>0){
            qfilters.and(new QFilter("entryentity1.applyorgid","in",orgId).or(QFilter.isNull("entryentity1.applyorgid")));
        }else{
            qfilters.and(QFilter.isNull("entryentity1.applyorgid"));
        }
        // setFilter sets the picker's list filter to this one condition, unlike the pickers that
        // add to the QFilters list.
        showParameterF7.getListFilterParameter().setFilter(qfilters);
    }

}
