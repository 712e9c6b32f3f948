/*
 * Resolves the financial data named in a request: the period id is that of the bd_period row
 * whose name is the period name, or null when none is.
 */
package kd.fi.fcc.mservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.business.dto.FccServiceBizData;
import kd.fi.fcc.mservice.api.FccFinancialQueryService;

public class FccFinancialQueryServiceImpl implements FccFinancialQueryService {

    @Override
    public Long getPeriodId(FccServiceBizData bizData) {
        QFilter qFilter = new QFilter("name", QCP.equals, bizData.getPeriodName());
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", qFilter.toArray());
        return period != null ? period.getLong("id") : null;
    }
}
