/*
 * Personal workbench service: task statistics per org, of the current user's tasks only.
 */
package kd.fi.fcc.mservice.api;

import java.util.Map;

public interface FccGetPersonalTaskCountService {

    Map<String, Object> getData(Map<String, Object> params);
}
