/*
 * Financial query service: ids of the financial data named in a request.
 */
package kd.fi.fcc.mservice.api;

import kd.fi.fcc.business.dto.FccServiceBizData;

public interface FccFinancialQueryService {

    Long getPeriodId(FccServiceBizData bizData);
}
