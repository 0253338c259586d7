// Replacement for the treasury base library: the orgs a user is authorised for, answered from the host's permission table.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.devhost.Permissions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityNum, String permItem) {
        return Permissions.authorizedOrgs(userId, appId, entityNum, permItem);
    }

    /** The orgs (bos_org rows: id, number, name) the user is authorised for in the app, entity and permission item. */
    public static DynamicObjectCollection getAuthorizedBankOrg(long userId, String appId, String entityNum, String permItem) {
        List<Long> orgIds = Permissions.authorizedOrgs(userId, appId, entityNum, permItem);
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    public static List<Long> getIdList(DynamicObjectCollection orgs) {
        return orgs.stream().map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
