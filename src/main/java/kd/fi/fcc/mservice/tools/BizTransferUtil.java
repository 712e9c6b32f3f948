/*
 * Translates business codes: an application number to the id of that application
 * (bos_devportal_bizapp), or null when no application has the number.
 */
package kd.fi.fcc.mservice.tools;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizTransferUtil {

    public static String trsAppNumToAppId(String appNumber) {
        QFilter qFilter = new QFilter("number", QCP.equals, appNumber);
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", qFilter.toArray());
        return app != null ? app.getString("id") : null;
    }
}
