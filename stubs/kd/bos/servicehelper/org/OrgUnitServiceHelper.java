/*
 * Stand-in for the platform's OrgUnitServiceHelper: the root org is the bos_org row without a
 * parent.
 */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", new QFilter[0])) {
            if (org.get("parent") == null) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
