/*
 * Background job that queries the draft system once for every combination of account, interface
 * type and draft type taken from the job parameters. Each combination first saves a request record
 * marked sending, then queries, and stores the returned drafts through saveDrafts. It then marks
 * the request success or fail and saves it together with a bank log that points to it. Progress is
 * reported after each combination as a whole-number percentage.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devhost.DraftSystem;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;

/**
 * <p>待签收/在手票据明细查询后台任务</p>
 * 每个直连账户、接口类型、票据类型发一次查询：先记查询请求（cdm_queryrequest），再向电票系统查询，
 * 待签收票据记入签收处理单，在手票据记入持票查询，每次请求记一条银行日志，并回报进度。
 */
public class QueryReplyAndHoldDetailTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Account ids may arrive as any type, so each is converted to Long through its string
        // form.
        List<Long> accountIds = ((List<?>) params.get("accountIdSet")).stream().map(a -> Long.valueOf(a.toString())).collect(Collectors.toList());
        // Interface types arrive as JSON: a map from type key to the list of codes queried under
        // that key.
        Map<?, ?> interfaceTypeMap = SerializationUtils.fromJsonString((String) params.get("interfaceTypeMap"), Map.class);
        List<?> draftTypes = SerializationUtils.fromJsonString((String) params.get("draftTypeEnums"), List.class);
        String querySignal = (String) params.get("querySignal");
        Date startDate = (Date) params.get("startDate");
        Date endDate = (Date) params.get("endDate");
        // Counts the queries: 2 accounts, 3 interface types and 2 draft types give 12. If any
        // collection is empty this is 0, but then the loops never reach the division.
        int total = accountIds.size() * interfaceTypeMap.size() * draftTypes.size();
        int done = 0;
        for (Long accountId : accountIds) {
            // Loaded once per account and reused for all of its interface and draft types.
            DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "am_accountbank");
            for (Map.Entry<?, ?> interfaceType : interfaceTypeMap.entrySet()) {
                List<?> codes = (List<?>) interfaceType.getValue();
                for (Object draftType : draftTypes) {
                    DynamicObject request = BusinessDataServiceHelper.newDynamicObject("cdm_queryrequest");
                    request.set("task", Long.valueOf(getTaskId()));
                    request.set("accountbank", accountId);
                    // A missing account leaves the request currency empty instead of failing.
                    request.set("currency", account == null ? null : account.getDynamicObject("defaultcurrency"));
                    request.set("begindate", startDate);
                    request.set("enddate", endDate);
                    request.set("publishtime", new Date());
                    request.set("creator", requestContext.getCurrUserId());
                    request.set("querydrafttype", querySignal);
                    request.set("interfacetype", interfaceType.getKey());
                    // Codes are stored comma-joined, so [1, 2] becomes "1,2".
                    request.set("trantype", codes.stream().map(String::valueOf).collect(Collectors.joining(",")));
                    request.set("drafttype", draftType);
                    request.set("status", "sending");
                    // Saved before the query so the request exists with status sending and already
                    // has the key the bank log refers to below.
                    SaveServiceHelper.save(new DynamicObject[]{request});
                    try {
                        List<Map<String, Object>> drafts = DraftSystem.query(accountId, querySignal, String.valueOf(interfaceType.getKey()),
                                codes, String.valueOf(draftType), startDate, endDate);
                        saveDrafts(account, querySignal, drafts);
                        request.set("status", "success");
                    } catch (RuntimeException e) {
                        request.set("status", "fail");
                        request.set("exception", e.getMessage());
                    }
                    DynamicObject bankLog = BusinessDataServiceHelper.newDynamicObject("bei_banklog");
                    bankLog.set("requestid", request.getPkValue());
                    // The second save writes the request's final status, and the log is saved in
                    // the same call.
                    SaveServiceHelper.save(new DynamicObject[]{request, bankLog});
                    // Pre-increment counts this query before dividing: the third of 12 reports
                    // 3*100/12 = 25. Multiplying first keeps integer division from rounding early
                    // results down to 0.
                    feedbackProgress(++done * 100 / total);
                }
            }
        }
    }

    /**
     * 待签收票据记入签收处理单（收票），在手票据记入持票查询；同一账户下已记过的票据号不再重复记
     */
    private void saveDrafts(DynamicObject account, String querySignal, List<Map<String, Object>> drafts) {
        // The query signal picks the target: reply goes to sign-deal bills, and any other value
        // goes to received-draft records.
        String entity = EleDraftExistCatEnum.REPLY.getValue().equals(querySignal) ? "cdm_electronic_sign_deal" : "cdm_electronic_rec_query";
        for (Map<String, Object> draft : drafts) {
            // The duplicate key is bill number plus account, so the same bill number under another
            // account is still recorded.
            QFilter filter = new QFilter("billno", "=", draft.get("billno")).and("draftaccount", "=", account.getPkValue());
            // Each bill is saved before the next check, so a bill number repeated within one
            // result list is also skipped.
            if (QueryServiceHelper.exists(entity, new QFilter[]{filter})) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            bill.set("billno", draft.get("billno"));
            // The company comes from the account, not from the returned draft data.
            bill.set("company", account.getDynamicObject("company"));
            bill.set("draftaccount", account);
            bill.set("amount", draft.get("amount"));
            bill.set("ticketstatus", draft.get("ticketstatus"));
            // The receive/pay type is always set to receive, for both target entities.
            bill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }
}
