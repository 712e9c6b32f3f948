/*
 * Builds per-organization closing-task statistics for one checkout plan and returns them in pages
 * whose size is set by task count. getData parses the request and checks workbench view
 * permission. getInfo then either pages from a cached JSON list or calls getInfoV1, which finds
 * the plan, expands the requested orgs to leaf orgs and has getDataList add up each org's task
 * entries. Paging state lives in instance fields: getInfoV1, getBatchResult and getCachedResult
 * write startIndex, endIndex, orgCount, taskCount, batchNum and cacheKey, and getInfo reads them
 * back to build the pagination block. These calls therefore have to run in that order on the same
 * instance.
 */
package kd.fi.fcc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.mservice.api.FccGetCheckoutTaskService;
import kd.fi.fcc.mservice.api.FccGetExecLogService;
import kd.fi.fcc.mservice.api.FccGetOrgInfoService;
import kd.fi.fcc.mservice.api.FccGetOrgTaskCountService;

/**
 * Serializable, and extended by the personal variant, which differs only by setting isPersonal
 * before getData runs.
 */
public class FccGetOrgTaskCountServiceImpl extends FccWorkBenchServiceImpl
    implements FccGetOrgTaskCountService, Serializable {

    // 控制个人工作台还是组织工作台
    protected boolean isPersonal = false;
    
    // 控制详细信息
    protected boolean detail = true;
    
    /**
     * Static, so every instance shares it; holds the JSON-serialized org list under cacheKey so
     * later pages are served without reloading flows.
     */
    private static final DistributeSessionlessCache fccCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fcc");

    /**
     * Maximum number of tasks per page, overwritten by the limit parameter in getInfo; a single
     * org is still returned whole even if it alone exceeds this.
     */
    private int batchNum = 5000;
    // 用于缓存计数与跟踪
    private int taskCount = 0;
    /**
     * Size of the full org list, cached or freshly built; together with endIndex it decides
     * hasmore.
     */
    private int orgCount = 0;
    /**
     * Exclusive end of the slice returned for the current page, which is also the offset of the
     * next page.
     */
    private int endIndex = 0;
    private int startIndex = 0;
    /**
     * Copied from the request type; getDataList treats "D" as daily closing with a time-of-day
     * deadline and any other value as a plain date-time comparison.
     */
    private String checkType = "M";

    /**
     * Passed to the cache put as the entry lifetime, so an unfinished paged result expires after
     * 600 seconds.
     */
    private static final int timeoutSeconds = 600;
    /**
     * Rebuilt from the request's org ids, type, date, detail flag, workbench and user id in
     * getInfo before any cache access.
     */
    private String cacheKey = "NOT_EXIST_CACHE_KEY";

    /**
     * Returns a failure map before any data access when orgIds is missing or empty, or when the
     * current user lacks view permission on the workbench that matches isPersonal. The date
     * defaults to the first day of the current month, and limit and offset default to 5000 and 0.
     */
    @Override
    public Map<String, Object> getData(Map<String, Object> params) {

        // 1. 参数解析
        List<Long> orgIds = FccApiParamHandler.getLongListOrDefault(params, "orgIds", null);
        if (orgIds == null || orgIds.isEmpty()) {
            return failNotFoundParams("orgIds");
        }

        String type = FccApiParamHandler.getStringOrDefault(params, "type", "M");
        Date date = FccApiParamHandler.getDateOrDefault(params, "date", getFirstDayOfThisMonth());


        // 2. 权限校验
        long userId = UserServiceHelper.getCurrentUserId();
        if(isPersonal){
            // 校验个人工作台权限
            boolean hasViewPermission = PermissionServiceHelper.hasViewPermission(userId,"fcc","fcc_workbench_person");
            if (!hasViewPermission) {
                // 检查用户是否拥有个人工作台权限
                String msg = ResManager.loadKDString("当前用户没有个人工作台的查询权限。", "FccGetOrgTaskCountServiceImpl_1", "fi-fcc-mservice");
                return fail(403, msg);
            }
        }else{
            // 校验组织工作台权限
            boolean hasViewPermission = PermissionServiceHelper.hasViewPermission(userId,"fcc","fcc_workbench_org");
            if(!hasViewPermission){
                // 检查用户是否拥有组织工作台权限
                String msg = ResManager.loadKDString("当前用户没有组织工作台的查询权限。", "FccGetOrgTaskCountServiceImpl_2", "fi-fcc-mservice");
                return fail(403, msg);
            }
        }


        // Stored on the instance because getDataList reads this field, not a parameter, to decide
        // whether task rows are collected.
        detail = FccApiParamHandler.getBooleanOrDefault(params, "detail", true);
        int limit = FccApiParamHandler.getIntegerOrDefault(params, "limit", 5000);
        int offset = FccApiParamHandler.getIntegerOrDefault(params, "offset", 0);

        return getInfo(orgIds, type, date, offset, limit);
    }

    /**
     * Serves one page. A cache hit skips plan and data loading and slices the cached list from
     * offset; a miss builds the full list. Either path sets endIndex and orgCount for the
     * pagination block.
     */
    public Map<String, Object> getInfo(List<Long> orgIds, String type, Date date, int offset, int limit) {

        startIndex = Math.max(offset, 0);
        batchNum = limit;
        long userId = UserServiceHelper.getCurrentUserId();
        // Every request value that shapes the list goes into the key, so only later pages of the
        // same request from the same user share one cached result.
        cacheKey = "fcc_taskCount_" + orgIds + "_" + type + "_" + date.getTime() + "_" + detail + "_" + isPersonal + "_" + userId;
        Map<String,Object> result;
        String stringResult = (String) fccCache.get(cacheKey);
        if (stringResult != null) {
            List<Map<String, Object>> dataList = getCachedResult(stringResult, startIndex);
            result = success(dataList);
        } else {
            result = getInfoV1(orgIds,type,date,userId);
        }

        Map<String,Object> pagination = new HashMap<>(4);
        pagination.put("startIndex", startIndex);
        // Example: 12 orgs with endIndex 7 gives hasmore true; once a batch reaches 12 it becomes
        // false.
        boolean hasMore = endIndex < orgCount;
        pagination.put("hasmore", hasMore);
        pagination.put("endIndex", endIndex);
        pagination.put("orgCount", orgCount);
        result.put("pagination", pagination);
        return result;

    }

    /**
     * Fails with 400 when no check plan exists for the type and date, or when expansion yields no
     * leaf orgs.
     */
    protected Map<String, Object> getInfoV1(List<Long> orgIds, String type, Date date, Long userId){
        checkType = type;
        // 3. 结账计划校验
        DynamicObject checkPlan = getCheckPlan(type, date);
        if (checkPlan == null) {
            String msg = ResManager.loadKDString("要查询的组织未发布结账计划或未维护组织视图。", "FccGetOrgTaskCountServiceImpl_0", "fi-fcc-mservice");
            return fail(400, msg);
        }

        long planId = checkPlan.getLong("id");

        // 4. 获取需要查询的组织列表 (接口支持传入非末级组织，并自动展开为末级)
        FccGetOrgInfoService orgTreeService = new FccGetOrgInfoServiceImpl();
        List<Long> leafOrgIds = null;

        // 根据传入的orgIds展开为末级组织
        for (Long orgId : orgIds) {
            // Each requested org, leaf or not, is expanded through the plan's org tree and the
            // resulting leaf lists are concatenated without removing duplicates.
            Map<String,Object> orgTreeMap = orgTreeService.getOrgTreeMap(orgId, planId, true);
            if(leafOrgIds == null){
                leafOrgIds = orgTreeService.getLeafOrgIdsFromMap(orgTreeMap);// 获取末级组织列表
            }else{
                // 合并多个orgId展开的末级组织
                leafOrgIds.addAll(orgTreeService.getLeafOrgIdsFromMap(orgTreeMap));
            }
        }
        if (leafOrgIds == null || leafOrgIds.isEmpty()) {
            String msg = ResManager.loadKDString("要查询的组织未发布结账计划或未维护组织视图。", "FccGetOrgTaskCountServiceImpl_0", "fi-fcc-mservice");
            return fail(400, msg);
        }
        List<Map<String, Object>> dataList = getDataList(leafOrgIds, planId, isPersonal, userId);
        orgCount = dataList.size();
        // 不分页的情况下不缓存结果
        boolean returnAll = (startIndex == 0 && taskCount <= batchNum);

        // The whole list is returned uncached only for a first page whose counted tasks fit one
        // batch, e.g. offset 0, limit 5000 and 4200 tasks. Otherwise the full list is cached as
        // JSON and only the batch from startIndex is returned.
        if (returnAll) {
            endIndex = dataList.size();
            return success(dataList);
        }
        String value = JSON.toJSONString(dataList);
        fccCache.put(cacheKey,value,timeoutSeconds);
        List<Map<String, Object>> batchResult = getBatchResult(dataList, startIndex);
        return success(batchResult);
    }

    /**
     * Walks orgs from start, adding each org's task-list size, and stops before the org that would
     * push the total past batchNum; the org at start is always taken. Example with batchNum 5000
     * and task lists of 3000, 2500 and 100: start 0 returns only the first org because 3000 + 2500
     * exceeds 5000, and start 1 returns the last two (2600). When detail is false the task lists
     * are empty, so all remaining orgs fit in one batch. A start past the list gives an empty page.
     */
    private List<Map<String, Object>> getBatchResult(List<Map<String, Object>> dataList, int start) {
        // 按任务数量分批，至少返回一个组织
        int count = 0;
        int end = start;
        for (int i = start; i < dataList.size(); i++) {
            List<?> tasks = (List<?>) dataList.get(i).get("tasks");
            int taskSize = (tasks != null) ? tasks.size() : 0;
            if (count + taskSize > batchNum && i > start) {
                end = i;
                break;
            }
            count += taskSize;
            end = i + 1;
        }
        // Reaching the end removes the cache entry, so the next request with this key rebuilds
        // from current data.
        if (end >= dataList.size()) {
            end = dataList.size();
            fccCache.remove(cacheKey);
        }
        endIndex = end;
        // 使用subList分页返回
        return dataList.subList(Math.min(start, end), end);
    }

    /**
     * Restores the cached list and serves the page at start. An offset at or beyond the list size
     * clears the cache in getBatchResult and returns an empty page with endIndex equal to
     * orgCount, so hasmore is false.
     */
    private List<Map<String, Object>> getCachedResult(String stringResult, int start) {
        // 用fastjson将stringResult转换为List<Map<String, Object>>
        List<Map<String, Object>> dataList = JSON.parseObject(stringResult, new TypeReference<List<Map<String, Object>>>(){});
        orgCount = dataList.size();
        return getBatchResult(dataList, start);
    }

    /**
     * 获取组织任务数量统计信息
     */
    protected List<Map<String, Object>> getDataList(List<Long> orgIds, Long planId, Boolean isPersonalWorkbench,
        Long userId) {
        // 5. 批量加载结账流程和任务条目
        // 批量查询所有组织和任务条目
        DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load(
            "fcc_checkout_flow_detail",
            "id,org,org.id,org.name,"
                + "taskentry.id,taskentry.pid,taskentry.tasknumber,taskentry.tasknumber.tasktype,taskentry.tasknumber.name,"
                + "taskentry.tasknumber.level,taskentry.tasknumber.group,taskentry.eorg,taskentry.eorg.name,taskentry.type,taskentry.type.name,"
                + "taskentry.bizbooktype,"
                + "taskentry.executor,taskentry.executor.name,taskentry.planexecutiontor,taskentry.planexecutiontor.fbasedataid,"
                + "taskentry.planexecutiontor.fbasedataid.name,taskentry.starttime,taskentry.endtime,taskentry.enddaytime,"
                + "taskentry.taskstatus,taskentry.isdelay,taskentry.truestarttime,taskentry.trueendtime,"
                + "taskentry.checkoutexplain,taskentry.attachment",
            new QFilter[] {
                new QFilter("org", "in", orgIds),
                new QFilter("plan", "=", planId),
                new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType())
            }
        );
        // When no released flow details exist for these orgs and this plan, no org rows are
        // produced.
        if(checkoutFlowDetails == null || checkoutFlowDetails.length == 0){
            return Collections.emptyList();
        }

        // LinkedHashMap keeps orgs in the order of their first loaded flow detail, which fixes the
        // row order that paging offsets refer to.
        Map<Long, List<DynamicObject>> orgFlowMap = new LinkedHashMap<>();
        for (DynamicObject flowDetail : checkoutFlowDetails) {
            Long orgId = flowDetail.getLong("org.id");
            orgFlowMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(flowDetail);
        }
        // One formatter is reused for every date field in this call, producing yyyy-MM-dd HH:mm:ss
        // text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, Object>> resultList = new ArrayList<>(checkoutFlowDetails.length);

        FccGetExecLogService logService = new FccGetExecLogServiceImpl();
        //执行失败错误信息及次数
        Map<String, Map<String, String>> taskErrorMsgMap = logService.getExecErrorMsg(planId);
        FccGetCheckoutTaskService checkoutTaskService = new FccGetCheckoutTaskServiceImpl();
        //获取跟进任务数量
        Map<Long,Integer> followTaskCntMap = checkoutTaskService.getFollowTaskCntMap(planId);
        // 7. 按组织处理
        for (Map.Entry<Long, List<DynamicObject>> entry : orgFlowMap.entrySet()) {
            Long orgId = entry.getKey();
            List<DynamicObject> flowDetails = entry.getValue();

            // 使用第一个流程明细获取组织名称
            String orgName = flowDetails.get(0).getString("org.name");

            // 8. 初始化组织统计
            int sum = 0;
            int readyCnt = 0;
            int delayCnt = 0;
            int failCnt = 0;
            int noticeCnt = 0;
            int runningCnt = 0;
            int finishCnt = 0;

            Date lastPlanEndTime = null;
            Date lastTrueEndTime = null;
            Date firstTrueStartTime = null;
            List<Map<String, Object>> tasks = new ArrayList<>();
            // 9. 遍历流程明细，处理每个结账流程
            for (DynamicObject flowDetail : flowDetails) {

                // 10. 遍历流程明细中的任务条目
                DynamicObjectCollection taskEntries = flowDetail.getDynamicObjectCollection("taskentry");
                for (DynamicObject taskEntry : taskEntries) {

                    // 11. 获取任务信息并统计
                    DynamicObject task = taskEntry.getDynamicObject("tasknumber");
                    // Entries without a task definition are skipped and counted nowhere.
                    if (task == null) {
                        continue;
                    }
                    // Incremented before the personal filter and for task sets too, so it can
                    // exceed the number of tasks actually returned.
                    taskCount++;
                    DynamicObjectCollection planExecutors = taskEntry.getDynamicObjectCollection("planexecutiontor");
                    // 12. 根据工作台类型进行权限筛选
                    if (isPersonalWorkbench && planExecutors != null) {
                        boolean isPlanExecutors = false;
                        for (DynamicObject planExecutor : planExecutors) {
                            if (planExecutor.getLong("fbasedataid_id") == (userId)) {
                                isPlanExecutors = true;
                            }
                        }
                        if (!isPlanExecutors) {
                            DynamicObject executor = taskEntry.getDynamicObject("executor");
                            // 校验权限
                            if (executor == null || executor.getLong("id") != (userId)) {
                                continue;
                            }
                        }
                    }
                    // 获取任务类型字符串
                    String taskType = task.getString("tasktype");
                    // Task sets are never marked delayed, are left out of every count and date,
                    // and may appear in the task list with no executing org.
                    boolean isTaskSet = TaskTypeEnum.TASK_SET.getType().equals(taskType);
                    // 13. 获取任务状态和时间信息
                    String taskStatus = taskEntry.getString("taskstatus");
                    Date planEndTime = taskEntry.getDate("endtime");
                    Date trueStartTime = taskEntry.getDate("truestarttime");
                    Date trueEndTime = taskEntry.getDate("trueendtime");
                    // 14. 计算任务延期
                    // 先进行初始化，避免后续代码出现编译错误
                    boolean isDelayCalc = false;
                    if(!isTaskSet){
                        if("D".equals(checkType)){
                            // 日结放开到点延期
                            int planDayEndTimeSeconds = taskEntry.getInt("enddaytime");
                            // enddaytime holds seconds since midnight on the plan end date; e.g.
                            // 64800 becomes 18:00:00. The task is delayed if that moment is before
                            // the true end time of a done task, or before now otherwise. Zero or a
                            // negative value leaves the task not delayed.
                            if(planDayEndTimeSeconds > 0){
                                Date compareTime = TaskStatusEnum.DONE.getType().equals(taskStatus) && trueEndTime != null ?
                                    trueEndTime : new Date();
                                if (planEndTime != null) {
                                    // 将秒数转换为计划结束日期当天的具体时间点后，与实际结束时间或当前时间进行比较
                                    LocalDateTime ldt = LocalDateTime.ofInstant(planEndTime.toInstant(), ZoneId.systemDefault());
                                    LocalDateTime planDateTime = ldt.withHour(planDayEndTimeSeconds / 3600)
                                        .withMinute((planDayEndTimeSeconds % 3600) / 60)
                                        .withSecond(planDayEndTimeSeconds % 60);
                                    Date planDayEnd = Date.from(planDateTime.atZone(ZoneId.systemDefault()).toInstant());
                                    isDelayCalc = planDayEnd.before(compareTime);
                                }
                            }
                        }else if(planEndTime != null){
                            // 月结判断天就行了
                            Date compareTime = TaskStatusEnum.DONE.getType().equals(taskStatus) && trueEndTime != null ? trueEndTime : new Date();
                            // Non-daily types compare the plan end time directly with the true end
                            // time of a done task, or with the current time.
                            isDelayCalc = planEndTime.before(compareTime);
                        }
                    }
                    // 15. 统计任务状态和延期
                    if(!isTaskSet){
                        sum++;
                        // Statuses outside these five still count toward sum but fall into no
                        // bucket.
                        if (TaskStatusEnum.NOT_START.getType().equals(taskStatus)) {
                            readyCnt++;
                        }else if (TaskStatusEnum.DOING.getType().equals(taskStatus)) {
                            runningCnt++;
                        }else if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                            finishCnt++;
                        }else if (TaskStatusEnum.FAILED.getType().equals(taskStatus)) {
                            failCnt++;
                        } else if (TaskStatusEnum.WARN.getType().equals(taskStatus)) {
                            noticeCnt++;
                        }
                        if (isDelayCalc) {
                            delayCnt++;
                        }

                        // 16. 更新结账截止日期和实际结账结束日期和耗时
                        if (planEndTime != null && (lastPlanEndTime == null || planEndTime.after(
                            lastPlanEndTime))) {
                            // These running extremes (latest plan end, latest true end, earliest
                            // true start) across non-set tasks feed the consume time and
                            // calcOrgStatus.
                            lastPlanEndTime = planEndTime;
                        }
                        if (trueEndTime != null && (lastTrueEndTime == null || trueEndTime.after(
                            lastTrueEndTime))) {
                            lastTrueEndTime = trueEndTime;
                        }
                        if (trueStartTime != null && (firstTrueStartTime == null
                            || trueStartTime.before(
                            firstTrueStartTime))) {
                            firstTrueStartTime = trueStartTime;
                        }
                    }
                    Map<String, Object> taskMap = new HashMap<>(20);
                    // 17. 处理任务实体信息
                    DynamicObject eOrg = taskEntry.getDynamicObject("eorg");
                    // A non-set task without an executing org stays in the counts above but gets
                    // no task row, attachment lookup or error info.
                    if(eOrg == null){
                        // 只有任务集允许组织为空
                        if(!isTaskSet){
                            continue;
                        }
                        taskMap.put("eOrg", null);
                    }else{
                        taskMap.put("eOrg", eOrg.getString("name"));
                    }
                    taskMap.put("taskStatus", taskStatus);
                    // Falls back to the raw tasktype value when the enum has no match.
                    taskMap.put("taskType", TaskTypeEnum.getTypeByVal(taskType) != null ? TaskTypeEnum.getTypeByVal(taskType).getName() : taskType);
                    taskMap.put("taskName", task.getString("name"));
                    taskMap.put("taskId", task.getLong("id"));
                    taskMap.put("entryId", taskEntry.getLong("id"));
                    taskMap.put("level", task.getInt("level"));
                    DynamicObject group = task.getDynamicObject("group");
                    taskMap.put("group", group != null ? group.getString("name") : null);
                    DynamicObject bizSystem = task.getDynamicObject("bizsystem");
                    taskMap.put("bizSystem", bizSystem != null ? bizSystem.getString("name") : null);
                    DynamicObject bizBookType = taskEntry.getDynamicObject("bizbooktype");
                    taskMap.put("bizBookType", bizBookType != null ? bizBookType.getString("name") : null);
                    taskMap.put("isDelay", isDelayCalc);
                    // Planned executor names are joined with commas, skipping entries without a
                    // user reference; the value is null when no name is found.
                    StringBuilder planExecutorNames = new StringBuilder();
                    if (planExecutors != null) {
                        for (DynamicObject pe : planExecutors) {
                            DynamicObject user = pe.getDynamicObject("fbasedataid");
                            if (user != null) {
                                if (planExecutorNames.length() > 0) {
                                    planExecutorNames.append(",");
                                }
                                planExecutorNames.append(user.getString("name"));
                            }
                        }
                    }
                    taskMap.put("planExecutiontor", planExecutorNames.length() > 0 ? planExecutorNames.toString() : null);

                    taskMap.put("startTime", taskEntry.getDate("starttime") != null ? sdf.format(taskEntry.getDate("starttime")) : null);
                    taskMap.put("endTime", planEndTime != null ? sdf.format(planEndTime) : null);
                    DynamicObject executor = taskEntry.getDynamicObject("executor");
                    taskMap.put("executor", executor != null ? executor.getString("name") : null);
                    taskMap.put("trueStartTime", trueStartTime != null ? sdf.format(trueStartTime) : null);
                    taskMap.put("trueEndTime", trueEndTime != null ? sdf.format(trueEndTime) : null);
                    taskMap.put("checkoutexplain", taskEntry.getString("checkoutexplain"));
                    // 置入执行失败错误信息及次数
                    String errorMsgKey = taskEntry.getLong("id") + "_" + task.getLong("id");
                    Map<String, String> failMsgMap = taskErrorMsgMap.get(errorMsgKey);
                    if (failMsgMap != null) {
                        // failCount is stored as text in the log map and parsed here; a
                        // non-numeric value makes Integer.parseInt throw NumberFormatException.
                        int taskFailCnt = Integer.parseInt(failMsgMap.get("failCount"));
                        taskMap.put("errorInfo", failMsgMap.get("taskMessage"));
                        taskMap.put("failCount", taskFailCnt);
                    } else {
                        taskMap.put("errorInfo", null);
                        taskMap.put("failCount", null);
                    }
                    // 置入跟进任务数量
                    int followTaskCnt = followTaskCntMap.getOrDefault(taskEntry.getLong("id"), 0);
                    taskMap.put("followTaskCnt", followTaskCnt);
                    DynamicObjectCollection attachments = taskEntry.getDynamicObjectCollection("attachment");
                    // Only the first attachment is exposed, resolved from its stored url to a real
                    // path. If that attachment has no file reference, no attachmentUrl key is set
                    // at all.
                    if (attachments != null && !attachments.isEmpty()) {
                        // 取第一条附件的真实地址
                        DynamicObject att = attachments.get(0).getDynamicObject("fbasedataId");
                        if (att != null) {
                            String encodeUrl = att.getString("url");
                            taskMap.put("attachmentUrl", FileServiceExtFactory.getAttachFileServiceExt().getRealPath(encodeUrl));
                        }
                    } else {
                        taskMap.put("attachmentUrl", null);
                    }
                    // 21. detail=true时收集详细任务信息
                    if (detail) {
                        tasks.add(taskMap);
                    }
                }

            }
            // An org is dropped when it has no non-set task (sum 0), or when detail is on and no
            // task rows remain. In personal mode this removes orgs where the user has nothing
            // assigned, since filtered tasks never reach sum.
            if(tasks.isEmpty() && detail || sum <= 0){
                continue;
            }
            long consume = 0L;
            if(firstTrueStartTime != null){
                Date endTimeForCalc;
                if(finishCnt == sum && lastTrueEndTime != null){
                    // 所有任务完成，耗时等于最后一个任务的结束时间-最早开始时间
                    endTimeForCalc = lastTrueEndTime;
                }else{
                    endTimeForCalc = new Date();
                }
                // Elapsed whole hours, truncated: e.g. a first start at 08:00 and a last end at
                // 14:30 give 6. Until every non-set task is done, the current time is used as the
                // end.
                consume = (endTimeForCalc.getTime() - firstTrueStartTime.getTime()) / (1000 * 60 * 60);
            }
            String status = calcOrgStatus(sum,finishCnt,readyCnt,lastPlanEndTime,lastTrueEndTime);
            Map<String, Object> orgResult = new HashMap<>(16);
            orgResult.put("orgId", orgId);
            orgResult.put("orgName", orgName);
            orgResult.put("sum", sum);
            orgResult.put("readyCnt", readyCnt);
            orgResult.put("delayCnt", delayCnt);
            orgResult.put("failCnt", failCnt);
            orgResult.put("noticeCnt", noticeCnt);
            orgResult.put("runningCnt", runningCnt);
            orgResult.put("finishCnt", finishCnt);
            orgResult.put("consume", consume);
            orgResult.put("status", status);
            // Empty when detail is false, leaving only the counts.
            orgResult.put("tasks", tasks);
            resultList.add(orgResult);
        }

        return resultList;
    }

    /**
     * An org's close status from its non-set tasks: W once the latest plan end time lies before
     * the last true end time of a finished org, or before now otherwise (for a daily plan, whose
     * time of day lives in enddaytime, once its plan end day lies before that day); else S when
     * all are done, N when none has started and P in between.
     */
    private String calcOrgStatus(int sum, int finishCnt, int readyCnt, Date lastPlanEndTime, Date lastTrueEndTime) {
        boolean isFinished = finishCnt == sum;
        Date compareTime = isFinished && lastTrueEndTime != null ? lastTrueEndTime : new Date();
        ZoneId zone = ZoneId.systemDefault();
        if (lastPlanEndTime != null && ("D".equals(checkType)
            ? lastPlanEndTime.toInstant().atZone(zone).toLocalDate().isBefore(compareTime.toInstant().atZone(zone).toLocalDate())
            : lastPlanEndTime.before(compareTime))) {
            return TaskStatusEnum.WARN.getType();
        }
        if (isFinished) {
            return TaskStatusEnum.DONE.getType();
        }
        return readyCnt == sum ? TaskStatusEnum.NOT_START.getType() : TaskStatusEnum.DOING.getType();
    }

}
