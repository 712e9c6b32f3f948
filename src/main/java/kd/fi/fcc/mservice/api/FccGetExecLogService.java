/*
 * Execution log service: the failed executions of a plan per flow task.
 */
package kd.fi.fcc.mservice.api;

import java.util.Map;

public interface FccGetExecLogService {

    Map<String/*结账流程ID_规则ID*/, Map<String, String>/*具体如报错信息 错误条数*/> getExecErrorMsg(Long planId);
}
