// Replacement for the treasury base library: the orgs a user is authorised for, answered from the host's permission table.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.devhost.Permissions;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityNum, String permItem) {
        return Permissions.authorizedOrgs(userId, appId, entityNum, permItem);
    }
}
