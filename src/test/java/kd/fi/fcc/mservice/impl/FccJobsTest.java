/*
 * One test per job, each through the service as the platform calls it, on the example's sample
 * data.
 */
package kd.fi.fcc.mservice.impl;

import static kd.fi.fcc.mservice.impl.FccTestData.data;
import static kd.fi.fcc.mservice.impl.FccTestData.request;
import static kd.fi.fcc.mservice.impl.FccTestData.values;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.fi.fcc.example.FccExample;

/**
 * Expected figures come from the sample file, so editing that file means updating them here.
 */
public class FccJobsTest {
    /**
     * No detail, limit or offset, yet the org test still gets per-task rows.
     */
    static final String WORKBENCH = "{'orgIds':[100],'type':'M','date':'2026-11-01'}";
    static final String BIZ_DATA = "{'finOrg':'N01','appId':'GL','subAppId':'GL_CLOSE','bizOrg':'N01','periodName':'2026-11'}";

    @Before
    public void setUp() throws Exception {
        FccExample.setUpPlatform();
    }

    @Test
    public void followTaskCountsCountEachEntryNamedAsPredecessor() {
        Map<Long, Integer> expected = new HashMap<>();
        expected.put(1101L, 2);
        expected.put(1201L, 1);
        // Entries no one names as predecessor are absent from the map, not mapped to zero, or the
        // two-entry equality would fail.
        assertEquals(expected, new FccGetCheckoutTaskServiceImpl().getFollowTaskCntMap(1L));
    }

    @Test
    public void execLogGivesARowPerServiceEntryNewestFirst() {
        List<Map<String, Object>> rows = data(new FccGetExecLogServiceImpl().getData(
                request("{'orgIds':[101,102],'date':'2026-11-01'}")));
        // Log 302 has two rows, one per service entry, and newest-first order puts 303 after 301
        // despite its higher id.
        assertEquals(Arrays.asList(302L, 302L, 301L, 303L), values(rows, "id"));
        assertEquals(Arrays.asList("Revalue", "Post", "Revalue", ""), values(rows, "serviceName"));
        // taskStatus is the display name of FAILED, not its code E.
        assertEquals("执行失败", rows.get(0).get("taskStatus"));
        assertEquals("未执行", rows.get(1).get("serviceStatus"));
        // a period without a checkout plan
        assertEquals(400, new FccGetExecLogServiceImpl().getData(request("{'orgIds':[101],'date':'2026-10-01'}")).get("code"));
    }

    @Test
    public void execErrorMsgCountsFailuresPerFlowTaskKeepingTheNewestMessage() {
        Map<String, Map<String, String>> errors = new FccGetExecLogServiceImpl().getExecErrorMsg(1L);
        assertEquals(2, errors.size());
        // Keys join two ids with an underscore as the interface's type comment declares, and
        // failCount is text, not a number.
        assertEquals("2", errors.get("1102_202").get("failCount"));
        assertEquals("Rate still missing", errors.get("1102_202").get("taskMessage"));
        assertEquals("1", errors.get("1201_202").get("failCount"));
    }

    @Test
    public void orgTreeKeepsPublishedLeavesUnderTheOrg() {
        FccGetOrgInfoServiceImpl service = new FccGetOrgInfoServiceImpl();
        Map<String, Object> tree = service.getOrgTreeMap(request("{'orgId':100,'date':'2026-11-01'}"));
        assertEquals(100L, tree.get("id"));
        assertEquals(false, tree.get("isLeaf"));
        // The request names no isPublished, yet 103 is dropped just as with isPublished true in
        // FccOrgInfoRulesTest.
        assertEquals(Arrays.asList(101L, 102L), service.getLeafOrgIdsFromMap(tree));
    }

    @Test
    public void orgSearchFindsTheOrgByExactNumber() {
        Map<String, Object> result = new FccGetOrgInfoServiceImpl().getData(request("{'field':'keywords','keywords':['N01']}"));
        assertEquals(Arrays.asList(101L), values(data(result), "id"));
    }

    @Test
    public void orgWorkbenchCountsTasksPerOrg() {
        List<Map<String, Object>> orgs = data(new FccGetOrgTaskCountServiceImpl().getData(request(WORKBENCH)));
        assertEquals(Arrays.asList(101L, 102L), values(orgs, "orgId"));
        Map<String, Object> north = orgs.get(0);
        // Integer counts, so the expected list uses int literals; sum is 2 though three task rows
        // are listed, so not every row counts.
        assertEquals(Arrays.asList(2, 1, 1, 1), Arrays.asList(north.get("sum"), north.get("finishCnt"),
                north.get("failCnt"), north.get("delayCnt")));
        // W, TaskStatusEnum's warning code, for an org with one finished and one failed task.
        assertEquals("W", north.get("status"));
        List<Map<String, Object>> tasks = tasks(north);
        assertEquals(Arrays.asList(1101L, 1102L, 1103L), values(tasks, "entryId"));
        // Unlike job 1's map, zero is given for entries no one names.
        assertEquals(Arrays.asList(2, 0, 0), values(tasks, "followTaskCnt"));
        assertEquals("/files/accruals report.pdf", tasks.get(0).get("attachmentUrl"));
        // An Integer here, while job 3 gives the same count as the text 2.
        assertEquals(2, tasks.get(1).get("failCount"));
        assertEquals("Rate still missing", tasks.get(1).get("errorInfo"));
        // Categories overlap: 1 + 1 + 2 exceeds sum 2, so one task can count in several.
        assertEquals(Arrays.asList(2, 1, 1, 2), Arrays.asList(orgs.get(1).get("sum"), orgs.get(1).get("readyCnt"),
                orgs.get(1).get("noticeCnt"), orgs.get(1).get("delayCnt")));
    }

    @Test
    public void personalWorkbenchKeepsOnlyTheCurrentUsersTasks() {
        List<Map<String, Object>> orgs = data(new FccGetPersonalTaskCountServiceImpl().getData(request(WORKBENCH)));
        assertEquals(Arrays.asList(1, 1), values(orgs, "sum"));
        // Both orgs stay, but the first org becomes S once its failed entry 1102 is left out as
        // another user's task.
        assertEquals("S", orgs.get(0).get("status"));
        assertEquals(Arrays.asList(1101L, 1103L), values(tasks(orgs.get(0)), "entryId"));
        assertEquals(Arrays.asList(1201L), values(tasks(orgs.get(1)), "entryId"));
    }

    @Test
    public void taskStateCheckCallsTheRegisteredServiceWithResolvedIds() {
        Map<String, Object> result = new FccMonthlyCloseTaskStateServiceImpl().executeCheck(
                request("{'bizData':" + BIZ_DATA + ",'checkItem':'CHK01'}"));
        assertEquals("PASS", result.get("status"));
        // Built by the example service from the ids it receives: N01 resolved to org 101 and the
        // period name to period 501.
        assertEquals("2GL0000000AB-101-501", result.get("executionTraceId"));
        // customparam is detailFormShowParam, which the example service fills with the sub app
        // code it was sent.
        assertEquals("GL_CLOSE", result.get("customparam"));
    }

    @Test
    public void taskStatusSyncGivesTheStatusOfTheOneMatchingTask() {
        Map<String, Object> result = new FccTaskStatusSyncServiceImpl().syncTaskStatus(
                request("{'bizData':" + BIZ_DATA + ",'taskNumber':'T01'}"));
        // The matching task's code, not a display name as in the exec log.
        assertEquals("S", result.get("syncTaskStatus"));
        assertEquals("PASS", result.get("status"));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> tasks(Map<String, Object> org) {
        return (List<Map<String, Object>>) org.get("tasks");
    }
}
