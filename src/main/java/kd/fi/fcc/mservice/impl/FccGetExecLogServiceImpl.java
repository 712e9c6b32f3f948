/*
 * Turns checkout task execution logs into flat rows for a front end and summarizes failed
 * executions per flow and task. getData validates and defaults the request parameters, getExecLog
 * resolves the checkout plan for the period, and getExecLogV1 loads the logs with their service
 * entries and expands each into one or more rows built by buildHeadRow. Stored status codes are
 * translated through two static maps filled once at class load, and dates are rendered with one
 * formatter created per call. getExecErrorMsg reads the same log entity on its own path, keeping
 * only warning and error records.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.mservice.api.FccGetExecLogService;

public class FccGetExecLogServiceImpl extends FccWorkBenchServiceImpl implements FccGetExecLogService, Serializable {
    private static final String ENTITY_NAME = "fcc_execute_task_log";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Maps task status codes S, W, E, N and P to localized labels; a code not listed here is shown
     * as its raw value.
     */
    private static final Map<String/*数据库存储值*/, String/*前端展示值*/> TASK_STATUS_MAP = new HashMap<>();
    /**
     * Service status codes a to e use lowercase letters and a separate label table, even where a
     * label's text matches a task status label.
     */
    private static final Map<String/*数据库存储值*/, String/*前端展示值*/> SERVICE_STATUS_MAP = new HashMap<>();

    static {
        // 结账任务 执行状态
        TASK_STATUS_MAP.put("S", ResManager.loadKDString("执行完成", "FccGetExecLogServiceImpl_0", "fi-fcc-mservice"));
        TASK_STATUS_MAP.put("W", ResManager.loadKDString("执行警告", "FccGetExecLogServiceImpl_1", "fi-fcc-mservice"));
        TASK_STATUS_MAP.put("E", ResManager.loadKDString("执行失败", "FccGetExecLogServiceImpl_2", "fi-fcc-mservice"));
        TASK_STATUS_MAP.put("N", ResManager.loadKDString("未执行", "FccGetExecLogServiceImpl_8", "fi-fcc-mservice"));
        TASK_STATUS_MAP.put("P", ResManager.loadKDString("执行中", "FccGetExecLogServiceImpl_9", "fi-fcc-mservice"));

        // 服务执行状态
        SERVICE_STATUS_MAP.put("a", ResManager.loadKDString("未执行", "FccGetExecLogServiceImpl_3", "fi-fcc-mservice"));
        SERVICE_STATUS_MAP.put("b", ResManager.loadKDString("执行中", "FccGetExecLogServiceImpl_4", "fi-fcc-mservice"));
        SERVICE_STATUS_MAP.put("c", ResManager.loadKDString("执行完成", "FccGetExecLogServiceImpl_5", "fi-fcc-mservice"));
        SERVICE_STATUS_MAP.put("d", ResManager.loadKDString("执行失败", "FccGetExecLogServiceImpl_6", "fi-fcc-mservice"));
        SERVICE_STATUS_MAP.put("e", ResManager.loadKDString("提示", "FccGetExecLogServiceImpl_7", "fi-fcc-mservice"));
    }

    /**
     * orgIds is the only required parameter; a missing list returns the not-found failure instead
     * of throwing. type falls back to "M" and date to the first day of the current month.
     */
    public Map<String, Object> getData(Map<String, Object> params) {
        List<Long> orgIds = FccApiParamHandler.getLongListOrDefault(params, "orgIds", null);
        if (orgIds == null) {
            return failNotFoundParams("orgIds");
        }
        String type = FccApiParamHandler.getStringOrDefault(params, "type", "M");
        Date date = FccApiParamHandler.getDateOrDefault(params, "date", getFirstDayOfThisMonth());
        return getExecLog(orgIds, type, date);
    }

    /*
       type 结账月类型
       date 结账月 该月的1号
     */
    public Map<String, Object> getExecLog(List<Long> eOrgIds, String type, Date date) {
        // The plan is chosen by period type and the first day of the checkout month, and its id
        // limits the log query; a period without a plan fails as in the workbench.
        DynamicObject plan = getCheckPlan(type, date);
        if (plan == null) {
            String msg = ResManager.loadKDString("要查询的组织未发布结账计划。", "FccGetExecLogServiceImpl_10", "fi-fcc-mservice");
            return fail(400, msg);
        }
        Long planId = plan.getLong("id");
        List<Map<String, Object>> dataList = getExecLogV1(eOrgIds, planId);
        return success(dataList);
    }

    /**
     * Only W and E logs of the plan are read, and the result maps each flow-task key to its
     * failCount and taskMessage strings.
     */
    @Override
    public Map<String/*结账流程ID_规则ID*/, Map<String, String>/*具体如报错信息 错误条数*/> getExecErrorMsg(Long planId) {
        Map<String/*结账流程ID_规则ID*/, Map<String, String>/*具体如报错信息 错误条数*/> result = new HashMap<>();
        // 与getExecLog区别 条件过滤有taskstatus
        QFilter planFilter = new QFilter("checkoutplan", "=", planId);
        QFilter statusFilter = new QFilter("taskstatus", "in", new String[]{"W", "E"});
        String selectFields = "checkflowdetail,checkouttask,taskmessage";
        // Newest ids come first, so the first record met for each key supplies the kept
        // taskmessage while later ones only raise the count.
        DynamicObjectCollection logs = QueryServiceHelper.query(ENTITY_NAME, selectFields,
                new QFilter[]{planFilter, statusFilter}, "id desc");
        for (DynamicObject log : logs) {
            // The key joins flow detail id and task id, e.g. "1001_2002"; three W or E logs with
            // that key end as failCount "3" holding the message of the highest id.
            String key = log.getLong("checkflowdetail") + "_" + log.getLong("checkouttask");
            if (result.containsKey(key)) {
                Map<String, String> detailMap = result.get(key);
                // failCount is stored as a String, so it is parsed, incremented and written back
                // into the same nested map.
                int failCount = Integer.parseInt(detailMap.get("failCount")) + 1;
                detailMap.put("failCount", String.valueOf(failCount));
            } else {
                String taskMessage = log.getString("taskmessage");
                String failCount = "1";
                Map<String, String> detailMap = new HashMap<>(2);
                detailMap.put("failCount", failCount);
                detailMap.put("taskMessage", taskMessage);
                result.put(key, detailMap);
            }
        }
        return result;
    }

    /**
     * 每条分录生成一行，无分录时仅生成表头行（服务字段为空）
     *
     * @param eOrgIds
     * @param planId
     * @return
     */
    private List<Map<String, Object>> getExecLogV1(List<Long> eOrgIds, Long planId) {
        QFilter orgFilter = new QFilter("eorg", QCP.in, eOrgIds);
        QFilter planFilter = new QFilter("checkoutplan", QCP.equals, planId);
        String selectFields = "checkflowdetail,eorg,checkouttask,ebizorg,bizbooktype,taskstatus,startdate,enddate,taskmessage,entryentity.service,entryentity.servicestatus,entryentity.servicestartdate,entryentity.serviceenddate";
        // Full objects are loaded rather than queried so that each log carries its entryentity
        // collection; results are ordered by newest start date.
        DynamicObject[] logs = BusinessDataServiceHelper.load(ENTITY_NAME, selectFields,
                new QFilter[]{orgFilter, planFilter}, "startdate desc");

        List<Map<String, Object>> resultList = new ArrayList<>();
        // One formatter serves every row of this call; formatDate turns a null date into an empty
        // string.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        for (DynamicObject log : logs) {
            long id = log.getLong("id");
            long logEOrgId = log.getLong("eorg.id");
            String eOrgName = log.getString("eorg.name");
            String checkoutTaskNumber = log.getString("checkouttask.number");
            String checkoutTaskName = log.getString("checkouttask.name");
            long ebizOrgId = log.getLong("ebizorg.id");
            String ebizOrgName = log.getString("ebizorg.name");
            String bizBookType = log.getString("bizbooktype.name");
            String taskStatus = TASK_STATUS_MAP.getOrDefault(log.getString("taskstatus"), log.getString("taskstatus"));
            String startDate = formatDate(sdf, log.getDate("startdate"));
            String endDate = formatDate(sdf, log.getDate("enddate"));
            String taskMessage = log.getString("taskmessage");
            // A log with three service entries becomes three rows that repeat the same head fields
            // and id, so id is not unique in the result.
            DynamicObjectCollection entryRows = log.getDynamicObjectCollection("entryentity");
            if (entryRows == null || entryRows.isEmpty()) {
                Map<String, Object> row = buildHeadRow(id, logEOrgId, eOrgName,
                        checkoutTaskNumber, checkoutTaskName, ebizOrgId, ebizOrgName, bizBookType, taskStatus,
                        startDate, endDate, taskMessage);
                // Rows without entries still expose all four service keys, filled with empty
                // strings.
                row.put("serviceName", "");
                row.put("serviceStatus", "");
                row.put("serviceStartDate", "");
                row.put("serviceEndDate", "");
                resultList.add(row);

                continue;
            }
            for (DynamicObject entry : entryRows) {
                Map<String, Object> row = buildHeadRow(id, logEOrgId, eOrgName,
                        checkoutTaskNumber, checkoutTaskName, ebizOrgId, ebizOrgName, bizBookType, taskStatus,
                        startDate, endDate, taskMessage);
                DynamicObject service = entry.getDynamicObject("service");
                // When the entry has no service, serviceName is not put at all, so the key is
                // absent rather than empty.
                if (service != null) {
                    row.put("serviceName", service.getString("name"));
                }
                // As with task status, an unlisted service status code is kept as its raw value.
                String serviceStatus = SERVICE_STATUS_MAP.getOrDefault(entry.getString("servicestatus"), entry.getString("servicestatus"));
                row.put("serviceStatus", serviceStatus);
                row.put("serviceStartDate", formatDate(sdf, entry.getDate("servicestartdate")));
                row.put("serviceEndDate", formatDate(sdf, entry.getDate("serviceenddate")));
                resultList.add(row);
            }
        }
        return resultList;
    }

    private Map<String, Object> buildHeadRow(long id, long eOrgId, String eOrgName,
                                             String checkoutTaskNumber, String checkoutTaskName,
                                             long ebizOrgId, String ebizOrgName, String bizBookType, String taskStatus,
                                             String startDate, String endDate, String taskMessage) {
        // Holds the twelve head fields; callers add the four service fields to the same map
        // afterwards.
        Map<String, Object> row = new HashMap<>(20);
        row.put("id", id);
        row.put("eOrgId", eOrgId);
        row.put("eOrgName", eOrgName);
        row.put("checkoutTaskNumber", checkoutTaskNumber);
        row.put("checkoutTaskName", checkoutTaskName);
        row.put("ebizOrgId", ebizOrgId);
        row.put("ebizOrgName", ebizOrgName);
        row.put("bizBookType", bizBookType);
        row.put("taskStatus", taskStatus);
        row.put("startDate", startDate);
        row.put("endDate", endDate);
        row.put("taskMessage", taskMessage);
        return row;
    }

    private String formatDate(SimpleDateFormat sdf, Date date) {
        return date != null ? sdf.format(date) : "";
    }
}
