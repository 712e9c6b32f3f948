/*
 * The org tree's pruning to published orgs and the keyword search's fallbacks.
 */
package kd.fi.fcc.mservice.impl;

import static kd.fi.fcc.mservice.impl.FccTestData.data;
import static kd.fi.fcc.mservice.impl.FccTestData.request;
import static kd.fi.fcc.mservice.impl.FccTestData.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.fi.fcc.example.FccExample;

public class FccOrgInfoRulesTest {
    /**
     * JUnit creates a new test object per test method, so each test gets a fresh service.
     */
    private final FccGetOrgInfoServiceImpl service = new FccGetOrgInfoServiceImpl();

    @Before
    public void setUp() throws Exception {
        FccExample.setUpPlatform();
    }

    private List<Long> leaves(boolean isPublished) {
        // Uses the id overload with plan 1, skipping the month lookup that the request overload
        // does.
        return service.getLeafOrgIdsFromMap(service.getOrgTreeMap(100L, 1L, isPublished));
    }

    @Test
    public void theTreeDropsUnpublishedLeavesAndIsNullWithoutAny() throws Exception {
        assertEquals(Arrays.asList(101L, 102L, 103L), leaves(false));
        // Org 103 is a leaf only when unpublished orgs are kept.
        assertEquals(Arrays.asList(101L, 102L), leaves(true));

        JSONObject data = FccTestData.sample();
        // With every flow detail's status changed to 1, no org counts as published: the tree is
        // null, and getLeafOrgIdsFromMap turns that null into an empty list.
        data.getJSONArray("fcc_checkout_flow_detail").forEach(flow -> ((JSONObject) flow).put("flowstatus", "1"));
        FccTestData.load(data);
        assertNull(service.getOrgTreeMap(100L, 1L, true));
        assertEquals(Collections.emptyList(), leaves(true));
    }

    @Test
    public void anOrgOutsideThePlanHasNoTreeAndAMonthWithoutPlanIsAnError() {
        // An org outside the plan gives null, not an exception.
        assertNull(service.getOrgTreeMap(999L, 1L, true));
        try {
            // A month without a plan throws KDBizException naming the org id.
            service.getOrgTreeMap(request("{'orgId':100,'date':'2026-10-01'}"));
            throw new AssertionError("no plan for October");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("100"));
        }
    }

    @Test
    public void keywordsMatchExactlyFirstThenAsSubstringAndStarGivesTheRoot() {
        // 'North Co' matches 101 alone although 'Co' is in all three orgs, so an exact match wins
        // over substrings.
        assertEquals(Arrays.asList(101L), values(data(service.getData(
                request("{'field':'keywords','keywords':['North Co']}"))), "id"));
        assertEquals(Arrays.asList(101L, 102L, 103L), values(data(service.getData(
                request("{'field':'keywords','keywords':['Co']}"))), "id"));
        // '*' gives only the root org 100.
        assertEquals(Arrays.asList(100L), values(data(service.getData(
                request("{'field':'keywords','keywords':['*']}"))), "id"));
    }
}
