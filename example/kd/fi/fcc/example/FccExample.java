/*
 * Plays the platform's part on sample data: fills the platform stand-in (stubs/) from
 * example/sample-data.json, signs in a user with view permission on both workbenches, registers a
 * business check service, then calls each of the nine jobs once and prints its result as JSON.
 */
package kd.fi.fcc.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.mservice.impl.FccGetCheckoutTaskServiceImpl;
import kd.fi.fcc.mservice.impl.FccGetExecLogServiceImpl;
import kd.fi.fcc.mservice.impl.FccGetOrgInfoServiceImpl;
import kd.fi.fcc.mservice.impl.FccGetOrgTaskCountServiceImpl;
import kd.fi.fcc.mservice.impl.FccGetPersonalTaskCountServiceImpl;
import kd.fi.fcc.mservice.impl.FccMonthlyCloseTaskStateServiceImpl;
import kd.fi.fcc.mservice.impl.FccTaskStatusSyncServiceImpl;

public class FccExample {
    /**
     * Resolved against the working directory, so runs must start from the directory holding
     * example/.
     */
    public static final String SAMPLE_DATA = "example/sample-data.json";
    public static final long USER_ID = 9001L;
    /**
     * Handed straight to jobs 1 and 3, which take a plan id instead of looking one up from a
     * period type and month.
     */
    public static final long PLAN_ID = 1L;

    /**
     * Fills the stand-in as the platform would hold it: the sample data, the signed-in user and
     * their grants, and the registered check service.
     */
    public static void setUpPlatform() throws IOException {
        // Decoded as UTF-8 explicitly so the default charset does not matter; a missing file
        // throws IOException before anything is loaded.
        BusinessDataServiceHelper.loadData(new String(Files.readAllBytes(Paths.get(SAMPLE_DATA)), StandardCharsets.UTF_8));
        UserServiceHelper.setCurrentUserId(USER_ID);
        PermissionServiceHelper.grantViewPermission(USER_ID, "fcc", "fcc_workbench_org");
        PermissionServiceHelper.grantViewPermission(USER_ID, "fcc", "fcc_workbench_person");
        // The example service answers PASS only when it receives both an org id and a period id; a
        // test re-registers under these three names to swap it.
        DispatchServiceHelper.registerBizService("fi", "gl", "LedgerCloseCheckService", new FccExampleCheckService());
    }

    public static void main(String[] args) throws IOException {
        setUpPlatform();
        print("1 follow-task counts", new FccGetCheckoutTaskServiceImpl().getFollowTaskCntMap(PLAN_ID));
        print("2 execution log", new FccGetExecLogServiceImpl().getData(request("{'orgIds':[101,102],'type':'M','date':'2026-11-01'}")));
        print("3 failed executions", new FccGetExecLogServiceImpl().getExecErrorMsg(PLAN_ID));
        FccGetOrgInfoServiceImpl orgInfoService = new FccGetOrgInfoServiceImpl();
        // Kept in a variable because getLeafOrgIdsFromMap takes the returned tree map, not a
        // request.
        Map<String, Object> orgTree = orgInfoService.getOrgTreeMap(request("{'orgId':100,'type':'M','date':'2026-11-01','isPublished':true}"));
        print("4 org tree", orgTree);
        print("4 leaf org ids", orgInfoService.getLeafOrgIdsFromMap(orgTree));
        print("5 org search", orgInfoService.getData(request("{'field':'keywords','keywords':['North']}")));
        // Shared by jobs 6 and 7, whose results differ only in the personal job keeping the
        // signed-in user's tasks.
        String workbench = "{'orgIds':[100],'type':'M','date':'2026-11-01','detail':true,'limit':5000,'offset':0}";
        print("6 org workbench", new FccGetOrgTaskCountServiceImpl().getData(request(workbench)));
        print("7 personal workbench", new FccGetPersonalTaskCountServiceImpl().getData(request(workbench)));
        // Codes, not ids; the check resolves them, and the tests' expected trace id shows org 101
        // and period 501.
        String bizData = "{'finOrg':'N01','appId':'GL','subAppId':'GL_CLOSE','bizOrg':'N01','periodName':'2026-11'}";
        // checkItem selects the registration in fcc_taskstatesvcreg; an unknown or disabled one
        // throws instead of returning a result.
        print("8 task state check", new FccMonthlyCloseTaskStateServiceImpl().executeCheck(
                request("{'bizData':" + bizData + ",'checkItem':'CHK01'}")));
        print("9 task status sync", new FccTaskStatusSyncServiceImpl().syncTaskStatus(
                request("{'bizData':" + bizData + ",'taskNumber':'T01'}")));
    }

    /**
     * fastjson's parser accepts single-quoted names and strings, which keeps the request literals
     * free of escaped double quotes.
     */
    private static JSONObject request(String json) {
        return JSON.parseObject(json);
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + JSON.toJSONString(result));
    }
}
