/*
 * The rules the workbenches rest on: paging by task count and its cache, delay by plan type,
 * permission and the required parameters.
 */
package kd.fi.fcc.mservice.impl;

import static kd.fi.fcc.mservice.impl.FccTestData.data;
import static kd.fi.fcc.mservice.impl.FccTestData.request;
import static kd.fi.fcc.mservice.impl.FccTestData.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.example.FccExample;

public class FccWorkBenchRulesTest {

    @Before
    public void setUp() throws Exception {
        FccExample.setUpPlatform();
        // the lists that the org and personal workbenches cache for org 100 in the sample month
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fcc");
        String key = "fcc_taskCount_[100]_M_" + TypeUtils.castToDate("2026-11-01").getTime() + "_true_";
        cache.remove(key + "false_9001");
        cache.remove(key + "true_9001");
    }

    private static Map<String, Object> page(int offset) {
        return new FccGetOrgTaskCountServiceImpl().getData(
                request("{'orgIds':[100],'date':'2026-11-01','limit':2,'offset':" + offset + "}"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> pagination(Map<String, Object> result) {
        return (Map<String, Object>) result.get("pagination");
    }

    @Test
    public void pagesStopBeforeTheOrgPastTheLimitAndLaterPagesComeFromTheCache() {
        // North holds 3 task rows, South 2: the first org is taken although it passes limit 2
        Map<String, Object> first = page(0);
        assertEquals(Arrays.asList(101L), values(data(first), "orgId"));
        assertEquals(true, pagination(first).get("hasmore"));
        assertEquals(1, pagination(first).get("endIndex"));
        assertEquals(2, pagination(first).get("orgCount"));
        // another date, or the personal workbench, is not served from the list that page cached
        assertEquals(400, new FccGetOrgTaskCountServiceImpl().getData(request("{'orgIds':[100],'date':'2026-10-01','offset':1}")).get("code"));
        assertEquals(Arrays.asList(1), values(data(new FccGetPersonalTaskCountServiceImpl().getData(
                request("{'orgIds':[100],'date':'2026-11-01','limit':2,'offset':1}"))), "sum"));

        BusinessDataServiceHelper.loadData("{}");
        Map<String, Object> second = page(1);
        assertEquals("[102]", values(data(second), "orgId").toString());
        assertEquals(false, pagination(second).get("hasmore"));
        // the last page removed the cached list: the next request reads the (now empty) data
        assertEquals(400, page(1).get("code"));
    }

    @Test
    public void anOffsetPastTheEndGivesAnEmptyLastPage() {
        // first uncached, then from the list that page 0 cached
        Map<String, Object> uncached = page(5);
        page(0);
        for (Map<String, Object> past : Arrays.asList(uncached, page(5))) {
            assertEquals(Collections.emptyList(), data(past));
            assertEquals(false, pagination(past).get("hasmore"));
            assertEquals(2, pagination(past).get("endIndex"));
        }
    }

    private static Map<String, Object> north(String type, JSONObject data) {
        data.getJSONArray("fcc_checkout_plan").getJSONObject(0).put("method", type);
        FccTestData.load(data);
        List<Map<String, Object>> orgs = data(new FccGetOrgTaskCountServiceImpl().getData(
                request("{'orgIds':[101],'type':'" + type + "','date':'2026-11-01'}")));
        return orgs.get(0);
    }

    private static Map<String, Object> accruals(String type) throws Exception {
        JSONObject data = FccTestData.sample();
        // planned to end 2026-11-30 18:00, or at 16:00 of that day for a daily plan; done at 17:00
        FccTestData.taskEntry(data, 11, 1101).fluentPut("enddaytime", 57600).put("trueendtime", "2026-11-30 17:00:00");
        return FccJobsTest.tasks(north(type, data)).get(0);
    }

    @Test
    public void aDailyTaskIsLateAfterItsTimeOfDayAMonthEndTaskAfterItsEndTime() throws Exception {
        assertEquals(true, accruals("D").get("isDelay"));
        assertEquals(false, accruals("M").get("isDelay"));

        // a daily org is late only when a task ends on a later day than its plan end day (00:00)
        JSONObject data = FccTestData.sample();
        FccTestData.taskEntry(data, 11, 1101).put("endtime", "2026-11-30 00:00:00");
        FccTestData.taskEntry(data, 11, 1102).fluentPut("endtime", "2026-11-30 00:00:00").fluentPut("taskstatus", "S")
                .put("trueendtime", "2026-11-30 10:00:00");
        assertEquals("S", north("D", data).get("status"));
        FccTestData.taskEntry(data, 11, 1102).put("trueendtime", "2026-12-01 09:00:00");
        assertEquals("W", north("D", data).get("status"));
    }

    @Test
    public void aUserWithoutViewPermissionIsRefused() {
        UserServiceHelper.setCurrentUserId(9002L);
        Map<String, Object> params = request("{'orgIds':[100],'date':'2026-11-01'}");
        assertEquals(403, new FccGetOrgTaskCountServiceImpl().getData(params).get("code"));
        assertEquals(403, new FccGetPersonalTaskCountServiceImpl().getData(params).get("code"));
    }

    @Test
    public void missingRequiredParametersGiveTheNotFoundFailure() {
        Map<String, Object> none = request("{'orgIds':[]}");
        assertEquals(400, new FccGetOrgTaskCountServiceImpl().getData(none).get("code"));
        assertEquals(400, new FccGetExecLogServiceImpl().getData(request("{}")).get("code"));
        assertEquals(400, new FccGetOrgInfoServiceImpl().getOrgTreeMap(none).get("code"));
        Map<String, Object> noKeywords = new FccGetOrgInfoServiceImpl().getData(request("{'field':'keywords'}"));
        assertEquals(false, noKeywords.get("success"));
        assertNull(noKeywords.get("data"));
    }
}
