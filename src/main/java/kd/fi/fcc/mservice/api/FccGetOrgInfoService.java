/*
 * Org info service: the org tree of a checkout plan and its leaf orgs.
 */
package kd.fi.fcc.mservice.api;

import java.util.List;
import java.util.Map;

public interface FccGetOrgInfoService {

    Map<String, Object> getOrgTreeMap(Long orgId, Long planId, Boolean isPublished);

    List<Long> getLeafOrgIdsFromMap(Map<String, Object> orgTreeMap);
}
