/*
 * Counts, for one checkout plan, how many times each task entry is named as a predecessor across
 * the plan's flows whose flow status is "3". It reads the matching flow ids from
 * fcc_checkout_flow_detail, then loads their rows from fcc_checkout_pretasks and tallies the
 * othertaskid value of each row.
 */
package kd.fi.fcc.mservice.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.mservice.api.FccGetCheckoutTaskService;

public class FccGetCheckoutTaskServiceImpl implements FccGetCheckoutTaskService {

    @Override
    public Map<Long/*被依赖的任务*/, Integer/*依赖的次数*/> getFollowTaskCntMap(Long planId) {
        QFilter qFilter = new QFilter("plan", QCP.equals, planId);
        qFilter.and("flowstatus", QCP.equals, "3");
        DynamicObjectCollection flows = QueryServiceHelper.query("fcc_checkout_flow_detail", "id,taskentry.id entryid,taskentry.tasknumber.id taskid",
                qFilter.toArray());
        Set<Long> flowIds = new HashSet<>(10);
        for (DynamicObject flow : flows) {
            flowIds.add(flow.getLong("id"));
        }
        // With no matching flow the pretask query is skipped; the empty map returned here is
        // immutable, so callers must not add to it.
        if (flowIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter preFilter = new QFilter("flowid", QCP.in, flowIds);
        DynamicObjectCollection preTasks = QueryServiceHelper.query("fcc_checkout_pretasks", "flowid,taskrowid entryid,entryentity.tasknumber.id pretaskid,entryentity.othertaskid preentryid",
                preFilter.toArray());
        // 计算被依赖的次数
        Map<Long/*被依赖的任务*/, Integer/*依赖的次数*/> followTaskCntMap = new HashMap<>(preTasks.size());
        // Each row adds one to the count of its preentryid, so rows with preentryid 7, 7 and 9
        // give {7=2, 9=1}; keys are entry ids, not the pretaskid task ids.
        for (DynamicObject preTask : preTasks) {
            if (!followTaskCntMap.containsKey(preTask.getLong("preentryid"))) {
                followTaskCntMap.put(preTask.getLong("preentryid"), 1);
            } else {
                followTaskCntMap.put(preTask.getLong("preentryid"), followTaskCntMap.get(preTask.getLong("preentryid")) + 1);
            }
        }
        return followTaskCntMap;
    }
}
