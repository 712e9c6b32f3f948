/*
 * Base of the workbench services: the result maps they return, with the list under "data" on
 * success and a code and message on failure, the default checkout month, and the checkout plan
 * of a period type and month, leaving out unreleased and invalid plans.
 */
package kd.fi.fcc.mservice.impl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;

public abstract class FccWorkBenchServiceImpl {

    protected Map<String, Object> success(List<Map<String, Object>> data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    protected Map<String, Object> fail(int code, String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("code", code);
        result.put("message", message);
        return result;
    }

    protected Map<String, Object> failNotFoundParams(String paramName) {
        return fail(400, String.format(ResManager.loadKDString("缺少参数：%s。",
                "FccWorkBenchServiceImpl_0", "fi-fcc-mservice"), paramName));
    }

    /**
     * 本月1号零点
     */
    protected Date getFirstDayOfThisMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /*
       type 结账月类型
       date 结账月 该月的1号
     */
    protected DynamicObject getCheckPlan(String type, Date date) {
        QFilter qFilter = new QFilter("method", QCP.equals, type);
        qFilter.and("month", QCP.equals, date);
        qFilter.and("planstatus", "not in", Arrays.asList(CheckoutPlanStatusEnum.UNRELEASE.getType(),
                CheckoutPlanStatusEnum.INVALID.getType()));
        return QueryServiceHelper.queryOne("fcc_checkout_plan", "id", qFilter.toArray());
    }
}
