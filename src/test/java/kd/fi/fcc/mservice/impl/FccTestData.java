/*
 * Test data: the example's sample file, read as JSON so that a test can change it before it is
 * loaded into the platform stand-in.
 */
package kd.fi.fcc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.example.FccExample;

final class FccTestData {

    static JSONObject sample() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(FccExample.SAMPLE_DATA)), StandardCharsets.UTF_8));
    }

    static void load(JSONObject data) {
        BusinessDataServiceHelper.loadData(data.toJSONString());
    }

    /**
     * The row with an id among the rows of an entity or an entry collection.
     */
    static JSONObject row(JSONArray rows, long id) {
        return rows.stream().map(JSONObject.class::cast).filter(row -> row.getLongValue("id") == id).findFirst().get();
    }

    /**
     * A task entry of the sample's flow details.
     */
    static JSONObject taskEntry(JSONObject data, long flowId, long entryId) {
        return row(row(data.getJSONArray("fcc_checkout_flow_detail"), flowId).getJSONArray("taskentry"), entryId);
    }

    static JSONObject request(String json) {
        return JSON.parseObject(json);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> data(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("data");
    }

    static List<Object> values(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }
}
