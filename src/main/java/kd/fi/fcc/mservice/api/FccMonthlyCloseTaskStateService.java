/*
 * 月结任务状态检查服务接口
 */
package kd.fi.fcc.mservice.api;

/**
 * Declares no methods; the example and tests call executeCheck on the implementation class.
 */
public interface FccMonthlyCloseTaskStateService {
}
