/*
 * Opens the single stored cdm_baseconfig record in place of a blank one, and narrows the banktype
 * picker so that bank types already used in the discountbank entry rows cannot be picked again.
 * afterCreateNewData finds the stored id and loads it into the model. registerListener hooks this
 * plugin as the picker listener only when the form has a banktype property and control.
 * beforeF7Select then appends the exclusion filter built by fillQfilter to the picker's list
 * filters.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* <p>基础信息表单插件</p>
*/
public class BaseConfigEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(BaseConfigEdit.class);

    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IBillModel model = (IBillModel)this.getModel();
        //直接取数最多只允许存在一张
        DynamicObject[] defaults = TmcDataServiceHelper.load("cdm_baseconfig", "id", null);
        if (EmptyUtil.isNoEmpty(defaults)){
            Object dbDataId = defaults[0].getPkValue();
            logger.info("dbDataId is:" + dbDataId);
            DynamicObject dbData = TmcDataServiceHelper.loadSingle(dbDataId, "cdm_baseconfig");
            // Loading by primary key replaces the freshly created blank data with the stored
            // record, so the form edits that record instead of a new one.
            model.load(dbData.getPkValue());
        }
    }

    /**
     * 注册控件监听
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        IDataModel iDataModel = this.getModel();
        // The property check comes first because not every layout has a banktype field; the
        // control null check covers a property with no bound control.
        if (iDataModel.getProperty("banktype") != null){
            BasedataEdit banktype = this.getControl("banktype");
            if (banktype != null){
                banktype.addBeforeF7SelectListener(this);
            }
        }
    }

    // 添加银行类型过滤条件，排除贴现银行分录中已有的银行类型
    public void fillQfilter(List<QFilter> qfilter){
        // getDataEntity(true) gives the full data including entry rows. Rows with no bank type, or
        // a bank type with an empty type_code, are skipped, and the set drops repeats: codes A, B,
        // A give {A, B}.
        DynamicObjectCollection discountbankColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("discountbank");
        if(EmptyUtil.isNoEmpty(discountbankColl)){
            Set<String> bankCodeSet = discountbankColl.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("banktype")) && EmptyUtil.isNoEmpty(e.getDynamicObject("banktype").getString("type_code")))
                    .map(e -> e.getDynamicObject("banktype").getString("type_code"))
                    .collect(Collectors.toSet());

            QFilter filter = new QFilter("type_code", "not in", bankCodeSet);

            // The list passed in is the picker's own filter list, so adding to it is enough and
            // nothing needs to be set back; with no discountbank rows nothing is added.
            qfilter.add(filter);
        }


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The event source is the control that raised it, so its key tells which picker is
        // opening.
        String propName = ((Control) event.getSource()).getKey();
        if ("banktype".equals(propName)){
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qfilter =showParameter.getListFilterParameter().getQFilters();
            fillQfilter(qfilter);
        }
    }
}
