/*
 * The error paths of the task status sync and the task state check, and the check's choice of
 * customparam.
 */
package kd.fi.fcc.mservice.impl;

import static kd.fi.fcc.mservice.impl.FccTestData.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fcc.example.FccExample;

/**
 * setUpPlatform runs before each test, registering the example check service again after the test
 * that swaps it.
 */
public class FccServiceCheckRulesTest {

    @Before
    public void setUp() throws Exception {
        FccExample.setUpPlatform();
    }

    /**
     * The request is built by concatenation, so taskNumber must hold no single quote.
     */
    private static Map<String, Object> sync(String taskNumber, String bizData) {
        return new FccTaskStatusSyncServiceImpl().syncTaskStatus(
                request("{'bizData':" + bizData + ",'taskNumber':'" + taskNumber + "'}"));
    }

    /**
     * Only KDBizException counts; another exception propagates, and no exception fails with
     * AssertionError.
     */
    private static String errorOf(Runnable call) {
        try {
            call.run();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        throw new AssertionError("no KDBizException");
    }

    @Test
    public void syncFailsOnABlankNumberOrABadPeriodAndReportsNoMatch() {
        // A number of only spaces is refused like an empty one, by exception, not an ERROR result.
        assertTrue(errorOf(() -> sync(" ", FccJobsTest.BIZ_DATA)).contains("任务编码不能为空"));
        // 'Nov' cannot be converted, so the period name needs the form used in BIZ_DATA.
        assertTrue(errorOf(() -> sync("T01", "{'finOrg':'N01','appId':'GL','periodName':'Nov'}")).contains("时间转换错误"));
        // No match is not an exception: status ERROR, and syncTaskStatus is absent rather than
        // null.
        Map<String, Object> none = sync("T99", FccJobsTest.BIZ_DATA);
        assertEquals("ERROR", none.get("status"));
        assertFalse(none.containsKey("syncTaskStatus"));
    }

    @Test
    public void syncReportsSeveralMatchesUnlessTypeAndBookTypeNarrowThem() throws Exception {
        JSONObject data = FccTestData.sample();
        // A JSON round trip copies entry 1101 deeply, so the edits below leave it unchanged; the
        // copy keeps task number T01.
        JSONObject copy = JSON.parseObject(FccTestData.taskEntry(data, 11, 1101).toJSONString());
        copy.fluentPut("id", 1104).fluentPut("type", "2").put("taskstatus", "N");
        data.getJSONArray("fcc_checkout_flow_detail").getJSONObject(0).getJSONArray("taskentry").add(copy);
        FccTestData.load(data);
        Map<String, Object> several = sync("T01", FccJobsTest.BIZ_DATA);
        // Two entries now share T01, and the sync reports ERROR instead of picking one.
        assertEquals("ERROR", several.get("status"));
        assertTrue(several.get("message").toString().contains("多条"));
        // type and bizBookType narrow the match to the copy, whose status N is returned.
        Map<String, Object> narrowed = sync("T01", "{'finOrg':'N01','appId':'GL','periodName':'2026-11','type':'2','bizBookType':'BB01'}");
        assertEquals("N", narrowed.get("syncTaskStatus"));
    }

    private static Map<String, Object> check(String checkItem, String subAppId) {
        // Sends bizOrg but no finOrg; an empty subAppId goes as an empty string.
        return new FccMonthlyCloseTaskStateServiceImpl().executeCheck(request("{'bizData':{'bizOrg':'N01','appId':'GL',"
                + "'periodName':'2026-11','subAppId':'" + subAppId + "'},'checkItem':'" + checkItem + "'}"));
    }

    @Test
    public void checkFailsWithoutAnEnabledRegistration() throws Exception {
        // An unknown item and a disabled registration both throw, with different messages.
        assertTrue(errorOf(() -> check("CHK99", "")).contains("未找到"));
        JSONObject data = FccTestData.sample();
        // Disables the first registration, which CHK01 selects.
        data.getJSONArray("fcc_taskstatesvcreg").getJSONObject(0).put("enable", false);
        FccTestData.load(data);
        assertTrue(errorOf(() -> check("CHK01", "")).contains("已停用"));
    }

    /**
     * Answers with the view named by the sub application it is sent, if any.
     */
    public static class ViewCheckService {
        public String check(String paramJson) {
            Map<String, Object> result = new HashMap<>();
            // An empty sub app code gives an empty view id.
            result.put("onlineViewId", JSON.parseObject(paramJson).getString("subBizAppCode"));
            result.put("billFilters", "filters");
            result.put("detailFormShowParam", "detail");
            return JSON.toJSONString(result);
        }
    }

    @Test
    public void customparamIsTheBillFiltersWithAViewElseTheDetailForm() {
        // Replaces the example service for this test only.
        DispatchServiceHelper.registerBizService("fi", "gl", "LedgerCloseCheckService", new ViewCheckService());
        Map<String, Object> withView = check("CHK01", "view1");
        // With a view id, formid is that id and customparam the bill filters; without one,
        // customparam falls back to detailFormShowParam.
        assertEquals("view1", withView.get("formid"));
        assertEquals("filters", withView.get("customparam"));
        assertEquals("detail", check("CHK01", "").get("customparam"));
    }
}
