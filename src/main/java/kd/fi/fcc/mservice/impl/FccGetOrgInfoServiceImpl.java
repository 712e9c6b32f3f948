/*
 * Builds the organization hierarchy of a checkout plan as nested maps and searches organizations
 * by keyword. The tree path resolves a plan from period type and date or takes a plan id, reads
 * the starting org's level from fcc_org_structure, assembles an OrgTree from the plan's structure
 * rows, and converts it to maps of id, isLeaf and children, optionally pruned to orgs with a flow
 * of status "3". getLeafOrgIdsFromMap flattens either map shape into leaf ids. The keyword path
 * queries bos_org by exact number or name, then by substring.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.mservice.api.FccGetOrgInfoService;

public class FccGetOrgInfoServiceImpl extends FccWorkBenchServiceImpl implements FccGetOrgInfoService, Serializable {
    private final static String ALGO_KEY = FccGetOrgInfoServiceImpl.class.getName();

    /**
     * orgId is required; type defaults to "M", date to the first day of the current month and
     * isPublished to true, so callers get the pruned tree unless they opt out.
     */
    public Map<String, Object> getOrgTreeMap(Map<String, Object> params) {
        Long orgId = FccApiParamHandler.getLongOrDefault(params, "orgId", null);
        if (orgId == null) {
            return failNotFoundParams("orgId");
        }
        String type = FccApiParamHandler.getStringOrDefault(params, "type", "M");
        Date date = FccApiParamHandler.getDateOrDefault(params, "date", getFirstDayOfThisMonth());
        boolean isPublished = FccApiParamHandler.getBooleanOrDefault(params, "isPublished", true);
        return getOrgTreeMap(orgId, type, date, isPublished);
    }

    public Map<String, Object> getOrgTreeMap(Long orgId, String type, Date date) {
        return getOrgTreeMap(orgId, type, date, true);
    }

    public Map<String, Object> getOrgTreeMap(Long orgId, Long planId) {
        return getOrgTreeMap(orgId, planId, true);
    }

    /**
     * No plan for the period raises a KDBizException with a localized message naming the org and
     * date, rather than returning a failure map.
     */
    public Map<String, Object> getOrgTreeMap(Long orgId, String type, Date date, Boolean isPublished) {
        DynamicObject plan = getCheckPlan(type, date);
        if (plan != null) {
            long planId = plan.getLong("id");
            return getOrgTreeMap(orgId, planId, isPublished);
        } else {
            String notFoundPlanMsg = String.format(ResManager.loadKDString("组织【%1$s】根据日期%2$s未找到对应的结账计划。",
                    "FccGetOrgInfoServiceImpl_0", "fi-fcc-mservice"), orgId, date);
            throw new KDBizException(notFoundPlanMsg);
        }
    }

    @Override
    public Map<String, Object> getOrgTreeMap(Long orgId, Long planId, Boolean isPublished) {
        QFilter qFilter = new QFilter("org", QCP.equals, orgId);
        qFilter.and("plan", QCP.equals, planId);
        // The org's own structure row gives the level at which the tree is rooted; an org absent
        // from the plan's structure yields null.
        DynamicObject org = QueryServiceHelper.queryOne("fcc_org_structure", "org,level", qFilter.toArray());
        if (org == null) {
            return null;
        }
        OrgTree orgTree = getOrgTree(planId, org.getLong("org"), org.getInt("level"));
        if (isPublished) {
            // orgIds为结账流程已发布的组织
            Set<Long> orgIds = getPublishedOrgIds(planId);
            return getOrgMapFromTree(orgTree, orgIds);
        } else {
            return getOrgMapFromTree(orgTree);
        }
    }

    private OrgTree getOrgTree(Long planId, Long orgId, int level) {
        OrgTree root = new OrgTree(orgId, level);
        QFilter qFilter = new QFilter("plan", QCP.equals, planId);
        // All rows of the plan at or below the root level are read, not only descendants of the
        // root; addChild drops rows whose parent chain never reaches it.
        qFilter.and("level", QCP.large_equals, level);
        String fields = "id,org.id orgId,org.name,org.number,parent.id parentId,longnumber,level";
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "fcc_org_structure", fields,
                qFilter.toArray(), "level asc", -1)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                root.addChild(next.getLong("orgId"), next.getLong("parentId"), next.getInteger("level"));
            }
        }
        return root;
    }

    /**
     * 将组织树转换为Map，包含每个组织的ID、是否叶子节点及下级组织
     */
    private Map<String, Object> getOrgMapFromTree(OrgTree orgTree) {
        Map<String, Object> map = new HashMap<>(3);
        map.put("id", orgTree.id);
        map.put("isLeaf", orgTree.isLeaf);
        if (orgTree.children != null) {
            List<Map<String, Object>> childList = new ArrayList<>(orgTree.children.size());
            for (OrgTree child : orgTree.children) {
                childList.add(getOrgMapFromTree(child));
            }
            map.put("children", childList);
        } else {
            map.put("children", null);
        }
        return map;
    }

    /**
     * 获取企业下组织树结构的Map，仅仅返回已发布的组织
     */
    private Map<String, Object> getOrgMapFromTree(OrgTree orgTree, Set<Long> publishedOrgIds) {
        // A leaf survives only if its id is published; an inner node survives only if at least one
        // child survives, and its own id is never checked. E.g. root 10 with leaves 20 (published)
        // and 30 (not) gives root 10 with only child 20; with no published leaf the result is
        // null.
        Map<String, Object> map = null;
        //  isLeaf为true，判断是否为已发布组织
        if (orgTree.isLeaf) {
            if (publishedOrgIds.contains(orgTree.id)) {
                // 已发布组织，返回Map
                map = new HashMap<>(3);
                map.put("id", orgTree.id);
                map.put("isLeaf", true);
                map.put("children", null);
            }
        } else {
            // isLeaf为false，遍历子节点
            List<Map<String, Object>> childList = new ArrayList<>(orgTree.children.size());
            for (OrgTree child : orgTree.children) {
                Map<String, Object> childMap = getOrgMapFromTree(child, publishedOrgIds);
                if (childMap != null) {
                    childList.add(childMap);
                }
            }
            if (!childList.isEmpty()) {
                map = new HashMap<>(3);
                map.put("children", childList);
                map.put("isLeaf", false);
                map.put("id", orgTree.id);
            }
        }
        return map;
    }

    /**
     * 从method getOrgMapFromTree生成的Map中获取所有叶子节点的orgId集合
     */
    @Override
    public List<Long> getLeafOrgIdsFromMap(Map<String, Object> orgTreeMap) {
        // A null map, e.g. from an org outside the plan or a fully pruned tree, gives an empty
        // list.
        if (orgTreeMap == null) {
            return new ArrayList<>(0);
        }
        List<Long> orgIds = new ArrayList<>(1);
        // A node counts as a leaf only if isLeaf is the Boolean true; otherwise its children list
        // is walked recursively and the leaf ids are appended depth first.
        if (Objects.equals(orgTreeMap.get("isLeaf"), true)) {
            orgIds.add((Long) orgTreeMap.get("id"));
        } else {
            List<Map<String, Object>> children = (List<Map<String, Object>>) orgTreeMap.get("children");
            for (Map<String, Object> child : children) {
                orgIds.addAll(getLeafOrgIdsFromMap(child));
            }
        }
        return orgIds;
    }

    public Map<String, Object> getData(Map<String, Object> params) {
        // Only requests whose field is "keywords" and that carry a non-empty keyword list reach
        // the search; everything else gets the keywords not-found failure.
        if (Objects.equals(params.get("field"), "keywords")){
            List<String> keywords = FccApiParamHandler.getStringListOrDefault(params, "keywords", null);
            if (keywords != null && !keywords.isEmpty()) {
                return getOrgInfoMap(keywords);
            }
        }
        return failNotFoundParams("keywords");
    }

    public Map<String, Object> getOrgInfoMap(String[] keywords) {
        return getOrgInfoMap(Arrays.asList(keywords));
    }

    public Map<String, Object> getOrgInfoMap(List<String> keywords) {
        // A single "*" keyword returns only the root organization.
        if (keywords.size() == 1 && "*".equals(keywords.get(0))) {
            // 查询根组织
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            QFilter qFilter = new QFilter("id", QCP.equals, rootOrgId);
            return getOrgInfoMap(qFilter);
        } else {
            // 精确匹配编码或名称
            QFilter eqFilter = new QFilter("name", QCP.in, keywords);
            eqFilter.or("number", QCP.in, keywords);
            eqFilter.and("enable", QCP.equals, true);
            Map<String, Object> orgInfoMap = getOrgInfoMap(eqFilter);
            // 如果精确匹配返回的结果为空，则再模糊匹配
            if (orgInfoMap == null || orgInfoMap.get("data") == null || ((List) orgInfoMap.get("data")).isEmpty()) {
                // The always-false seed lets every keyword be appended with or, so each keyword
                // adds a %keyword% match on name and on number.
                QFilter qFilter = QFilter.of("1 != 1");
                for (String keyword : keywords) {
                    qFilter.or("name", QCP.like, "%" + keyword + "%");
                    qFilter.or("number", QCP.like, "%" + keyword + "%");
                    qFilter.and("enable", QCP.equals, true);
                }
                return getOrgInfoMap(qFilter);
            } else {
                return orgInfoMap;
            }
        }
    }

    private Map<String, Object> getOrgInfoMap(QFilter qFilter) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name",
                qFilter.toArray());
        // Each org becomes a map of id, number and name, wrapped by success even when the list is
        // empty.
        List<Map<String, Object>> data = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            Map<String, Object> item = new HashMap<>(3);
            item.put("id", org.getLong("id"));
            item.put("number", org.getString("number"));
            item.put("name", org.getString("name"));
            data.add(item);
        }
        return success(data);
    }

    private Set<Long> getPublishedOrgIds(Long planId) {
        QFilter qFilter = new QFilter("plan", QCP.equals, planId);
        qFilter.and("flowstatus", QCP.equals, "3");
        DynamicObjectCollection flows = QueryServiceHelper.query("fcc_checkout_flow_detail", "org",
                qFilter.toArray());
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject flow : flows) {
            orgIds.add(flow.getLong("org"));
        }
        return orgIds;
    }

    /**
     * Tree node keyed by org id and structure level; it starts as a leaf with null children and
     * becomes an inner node when its first child is attached.
     */
    class OrgTree {
        private long id;
        private boolean isLeaf;
        private final int level;
        /**
         * 下级组织，如果是叶子节点，则为null
         */
        private List<OrgTree> children;

        public OrgTree(long id, int level) {
            this.id = id;
            this.level = level;
            this.isLeaf = true;
            this.children = null;
        }

        /**
         * A row attaches here when it is exactly one level deeper and names this node as parent;
         * two or more levels deeper, it is passed to every child. E.g. root 10 at level 1 takes
         * (20, parent 10, level 2) directly, and (30, parent 20, level 3) is forwarded to 20.
         */
        public void addChild(long id, long parentId, int level) {
            if (this.level == (level - 1) && parentId == this.id) {
                OrgTree child = new OrgTree(id, level);
                if (this.children == null) {
                    this.children = new ArrayList<>(1);
                    this.children.add(child);
                } else {
                    this.children.add(child);
                }
                this.isLeaf = false;
            } else if (this.level < (level -1) && this.children != null) {
                for (OrgTree child : this.children) {
                    child.addChild(id, parentId, level);
                }
            }
        }

    }
}
