/*
 * 任务状态同步服务接口
 */
package kd.fi.fcc.mservice.api;

import java.util.Map;

public interface FccTaskStatusSyncService {

    /**
     * Reads bizData and taskNumber from the map; returns status, plus syncTaskStatus on one match.
     */
    Map<String, Object> syncTaskStatus(Map<String, Object> fccServiceParam);
}
