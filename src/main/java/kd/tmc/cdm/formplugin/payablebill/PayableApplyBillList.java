/*
 * List plug-in that stores the org ids of the company filter in the page cache under
 * KEY_FILTERORGS, as a JSON array of longs. Before any search, it takes the default values of the
 * common "company.name" filter. Once a search carries a custom company filter, that search's
 * values are stored, and isSearch stops later init calls from overwriting them with the defaults.
 */
package kd.tmc.cdm.formplugin.payablebill;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 我的付票申请单保存默认组织到缓存
 */
public class PayableApplyBillList extends AbstractTmcBillBaseList {

    /**
     * Set true by the first search that includes a company filter and never reset, so defaults are
     * cached only until then.
     */
    private boolean isSearch = false;
    /**
     * Kept from the last init so the search handler can rerun filterContainerInit.
     */
    private FilterContainerInitArgs initArgs;
    private final static String KEY_FILTERORGS = "__KEY_FILTERORGS_";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        initArgs = args;
        // 用户未查询时，保存常用过滤中默认的组织
        if(!isSearch){
            Iterator iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            while(iterator.hasNext()){
                CommonFilterColumn commonFilter =(CommonFilterColumn)iterator.next();
                if(commonFilter.getFieldName().equals("company.name")){
                    this.cacheOrgIds(commonFilter.getDefaultValues());
                    break;
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 获取查询条件中的组织
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterValues=filterValues.get("customfilter");
        if(customFilterValues!=null){
            //查询条件中包含组织
            for(Map<String, List<Object>> map:customFilterValues){
                // Each custom filter map holds its field name and values as lists, and only the
                // first field-name entry is compared.
                if(map.get("FieldName").get(0).equals("company.name")){
                    this.isSearch = true;
                    cacheOrgIds(map.get("Value"));
                    break;
                }
            }
        }
        if(filterValues.containsKey("customfilter")){
            // Reruns init with the saved args whenever custom filters are present; after a company
            // search, isSearch skips the default caching, and otherwise the defaults are stored
            // again.
            filterContainerInit(initArgs);
        }
    }

    private void cacheOrgIds(List<Object> orgIds) {
        if(orgIds == null){
            orgIds = Collections.emptyList();
        }
        // Ids are parsed through their string form, so "123" and 123L both become 123; a null list
        // is cached as an empty array.
        List<Long> orgLongIds = orgIds.stream().map(Objects::toString).map(Long::parseLong).collect(Collectors.toList());
        getPageCache().put(KEY_FILTERORGS, JSON.toJSONString(orgLongIds));
    }
}
