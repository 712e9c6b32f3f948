/*
 * Org workbench service: task statistics per org.
 */
package kd.fi.fcc.mservice.api;

import java.util.Map;

public interface FccGetOrgTaskCountService {

    Map<String, Object> getData(Map<String, Object> params);
}
