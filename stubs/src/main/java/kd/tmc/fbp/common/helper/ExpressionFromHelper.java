// Replacement for the treasury base library: the field tree of a source bill, opening an expression dialog over it, and taking its result back.
package kd.tmc.fbp.common.helper;

import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;

public class ExpressionFromHelper {
    private static final String NON_FIELDS = "non_fields";
    private static final String FUNCTION_TYPES = "functiontypes";

    /**
     * The field tree of the source bill as JSON, kept in the page cache under the cache key; the fields left out are
     * merged into the cached non_fields.
     */
    public static String getSourceBillFieldNode(String srcEntity, String cacheKey, ExpressionType exprType, boolean readEntry,
                                                Set<String> fieldTypes, AbstractFormPlugin plugin) {
        IPageCache pageCache = plugin.getPageCache();
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(srcEntity);
        if (srcMainET == null) {
            pageCache.put(cacheKey, "");
            return "";
        }
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(readEntry);
        option.setExprType(exprType);
        option.setFieldType(fieldTypes);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        String toJson = SerializationUtils.toJsonString(EntityTreeUtil.buildBillTree(result.getNodes()));
        pageCache.put(cacheKey, toJson);
        String nonFdStr = pageCache.get(NON_FIELDS);
        Set<String> nonSet = nonFdStr == null ? result.getNonFields() : SerializationUtils.fromJsonString(nonFdStr, Set.class);
        nonSet.addAll(result.getNonFields());
        pageCache.put(NON_FIELDS, SerializationUtils.toJsonString(nonSet));
        return toJson;
    }

    /** Opens the expression dialog modally over the entity's field tree, starting from the given formula. */
    public static void openExpressionForm(String formId, String entity, String formulaJson, String treeJson, String actionId,
                                          AbstractFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("formula", formulaJson);
        showParameter.setCustomParam("entitynumber", entity);
        showParameter.setCustomParam("treenodes", treeJson);
        showParameter.setCustomParam(NON_FIELDS, plugin.getPageCache().get(NON_FIELDS));
        String funcsXML = plugin.getPageCache().get(FUNCTION_TYPES);
        if (StringUtils.isBlank(funcsXML)) {
            funcsXML = FunctionTypes.serializeToXML(FunctionTypes.get());
            plugin.getPageCache().put(FUNCTION_TYPES, funcsXML);
        }
        showParameter.setCustomParam(FUNCTION_TYPES, funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /**
     * Writes the condition the dialog returned: its JSON to the tag field and its readable text (at most 1024
     * characters) to the description field; a blank result clears both, no result changes nothing.
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent event, String descField, String tagField,
                                               AbstractFormPlugin plugin) {
        String json = (String) event.getReturnData();
        if (json == null) {
            return;
        }
        IDataModel model = plugin.getModel();
        if (StringUtils.isBlank(json)) {
            model.setValue(tagField, "");
            model.setValue(descField, "");
            return;
        }
        CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
        String desc = StringUtils.isBlank(condition.getExprTran()) ? "" : condition.getExprTran();
        model.setValue(tagField, json);
        model.setValue(descField, desc.length() > 1024 ? desc.substring(0, 1024) : desc);
    }
}
