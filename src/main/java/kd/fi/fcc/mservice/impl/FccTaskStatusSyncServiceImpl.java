/*
 * Reports the current status of one month-end closing task back to the caller. syncTaskStatus
 * turns bizData into FccServiceBizData and requires a task number. It then queries
 * fcc_checkout_flow_detail, filtering by the task number, finance org and business system, by type
 * and book type when both are given, by plan status, and by the month getDate parses from the
 * period name. Exactly one matching row gives a PASS result that carries the raw task status,
 * while zero or several rows give an ERROR result with an explanatory message. Any exception
 * inside, validation included, is logged and rethrown as a KDBizException.
 */
package kd.fi.fcc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.business.dto.FccServiceBizData;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.FccExecuteStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.mservice.api.FccTaskStatusSyncService;

/**
 * 任务状态同步服务接口实现类
 */
public class FccTaskStatusSyncServiceImpl implements FccTaskStatusSyncService {

    private static final Log log = LogFactory.getLog(FccTaskStatusSyncServiceImpl.class);
    /**
     * Input keys: bizData holds the business context and taskNumber holds the task code to look
     * up.
     */
    private static final String BIZ_DATA = "bizData";
    private static final String TASK_NUMBER = "taskNumber";

    @Override
    public Map<String, Object> syncTaskStatus(Map<String, Object> fccServiceParam) {
        // Every path fills status and message, and syncTaskStatus is added only when exactly one
        // task is found.
        Map<String, Object> resultMap = new HashMap<>(2);
        try {
            FccServiceBizData fccServiceBizData;
            Object bizData = fccServiceParam.get(BIZ_DATA);
            // bizData may be an FccServiceBizData or a JSONObject; null or any other type raises
            // an exception, which the outer catch rewraps.
            if (bizData instanceof FccServiceBizData) {
                fccServiceBizData = (FccServiceBizData) bizData;
            } else {
                JSONObject bizDataObject = (JSONObject) bizData;
                fccServiceBizData = JSON.parseObject(bizDataObject.toJSONString(),
                    FccServiceBizData.class);
            }
            String taskNumber = (String) fccServiceParam.get(TASK_NUMBER);
            // A null, empty or whitespace-only number is rejected, and because the catch below
            // rewraps it, the caller sees this text after the generic sync error prefix.
            if (StringUtils.isBlank(taskNumber)) {
                throw new KDBizException(ResManager.loadKDString("任务编码不能为空",
                    "FccTaskStatusSyncServiceImpl_0", "fi-fcc-mservice"));
            }

            String msg;
            String status;
            List<QFilter> filters = new ArrayList<>(8);
            filters.add(
                new QFilter("taskentry.tasknumber.number", "=", taskNumber));
            filters.add(
                new QFilter("taskentry.eorg.number", "=", fccServiceBizData.getFinOrg()));
            filters.add(new QFilter("taskentry.tasknumber.bizsystem.number", "=",
                fccServiceBizData.getAppId()));
            // Type and book type narrow the match only when both are present; if either is empty,
            // neither filter is added, which can leave several rows matching.
            if (StringUtils.isNotEmpty(fccServiceBizData.getType()) && StringUtils.isNotEmpty(
                fccServiceBizData.getBizBookType())) {
                filters.add(
                    new QFilter("taskentry.type", "=", fccServiceBizData.getType()));
                filters.add(
                    new QFilter("taskentry.bizbooktype.number", "=",
                        fccServiceBizData.getBizBookType()));
            }
            // Plans that are unreleased or invalid are excluded, so only plans in other states are
            // searched.
            filters.add(new QFilter("plan.planstatus", "not in",
                Arrays.asList(CheckoutPlanStatusEnum.UNRELEASE.getType(),
                    CheckoutPlanStatusEnum.INVALID.getType())));
            String periodName = fccServiceBizData.getPeriodName();
            Date month = getDate(periodName);
            // Only month-end plans are matched, and plan.month is compared to the
            // first-day-of-month Date that getDate parsed.
            filters.add(new QFilter("plan.method", "=", CheckoutCycleEnum.MONTH_END.getValue()));
            filters.add(new QFilter("plan.month", "=", month));
            DynamicObjectCollection taskDetails = QueryServiceHelper.query(
                "fcc_checkout_flow_detail", "taskentry.taskstatus taskstatus",
                filters.toArray(new QFilter[0]));
            // Zero or several rows are reported through status and message rather than an
            // exception, and syncTaskStatus is left out of the map.
            if (null == taskDetails || taskDetails.isEmpty()) {
                msg = String.format(ResManager.loadKDString(
                    "未获取到编码为“%s”的任务，无法正确获取任务状态。",
                    "FccTaskStatusSyncServiceImpl_2", "fi-fcc-mservice"), taskNumber);
                status = FccExecuteStatusEnum.ERROR.getType();
            } else if (taskDetails.size() > 1) {
                msg = String.format(ResManager.loadKDString(
                    "获取到多条编码为“%s”的任务，无法正确获取到任务状态。",
                    "FccTaskStatusSyncServiceImpl_3", "fi-fcc-mservice"), taskNumber);
                status = FccExecuteStatusEnum.ERROR.getType();
            } else {
                // The raw status code is what gets returned; the enum name appears only in the
                // message, which falls back to the code when getCallType finds no match.
                String taskStatus = taskDetails.get(0).getString("taskstatus");
                TaskStatusEnum statusEnum = TaskStatusEnum.getCallType(taskStatus);
                msg = String.format(ResManager.loadKDString(
                    "成功获取到任务编码为“%1$s”的任务状态为“%2$s”。",
                    "FccTaskStatusSyncServiceImpl_1", "fi-fcc-mservice"), taskNumber,
                    null != statusEnum ? statusEnum.getName() : taskStatus);
                resultMap.put("syncTaskStatus", taskStatus);
                status = FccExecuteStatusEnum.PASS.getType();
            }
            resultMap.put("status", status);
            resultMap.put("message", msg);
            return resultMap;
        } catch (Exception e) {
            // The original message is embedded in the rethrown KDBizException, while the stack
            // trace goes only to the log.
            log.error("FccTaskStatusSyncService error.", e);
            throw new KDBizException(String.format(ResManager.loadKDString(
                "任务状态同步程序执行错误：%s。", "FccTaskStatusSyncServiceImpl_4", "fi-fcc-mservice"),
                e.getMessage()));
        }
    }

    /**
     * Parses the period name as year-month, giving midnight on the first day of that month in the
     * default time zone; null or unparseable input raises KDBizException with a generic conversion
     * message, and the formatter is created per call because SimpleDateFormat is not thread-safe.
     */
    private static Date getDate(String periodName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        try {
            return sdf.parse(periodName);
        } catch (Exception e) {
            log.error("date convert error, periodName:{}", periodName, e);
            throw new KDBizException(
                ResManager.loadKDString("时间转换错误", "FccTaskStatusSyncServiceImpl_5",
                    "fi-fcc-mservice"));
        }
    }
}
