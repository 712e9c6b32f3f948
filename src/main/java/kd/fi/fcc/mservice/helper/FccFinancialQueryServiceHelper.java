/*
 * Looks up business orgs: the id of the bos_org row with a number, or null when none has it.
 */
package kd.fi.fcc.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FccFinancialQueryServiceHelper {

    public static Long getBizOrg(String number) {
        QFilter qFilter = new QFilter("number", QCP.equals, number);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", qFilter.toArray());
        return org != null ? org.getLong("id") : null;
    }
}
