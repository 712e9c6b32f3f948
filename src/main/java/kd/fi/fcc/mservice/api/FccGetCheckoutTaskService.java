/*
 * Checkout task service: how often each task entry of a plan is named as a predecessor.
 */
package kd.fi.fcc.mservice.api;

import java.util.Map;

public interface FccGetCheckoutTaskService {

    Map<Long/*被依赖的任务*/, Integer/*依赖的次数*/> getFollowTaskCntMap(Long planId);
}
