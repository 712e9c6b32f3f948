/*
 * Example of a business check service that a month-end task state check dispatches to: it passes
 * when the org and the period it is sent are known, and answers from the parameters it gets.
 */
package kd.fi.fcc.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class FccExampleCheckService {

    public String check(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        boolean isKnown = param.get("orgId") != null && param.get("periodId") != null;
        Map<String, Object> result = new HashMap<>(8);
        result.put("executeStatus", isKnown ? "PASS" : "ERROR");
        result.put("errMsg", isKnown ? null : "Unknown org or period: " + paramJson);
        result.put("executor", param.getString("bizAppId"));
        result.put("executionTraceId", param.getString("bizAppId") + "-" + param.get("orgId") + "-" + param.get("periodId"));
        result.put("detailFormShowParam", param.getString("subBizAppCode"));
        return JSON.toJSONString(result);
    }
}
