/*
 * Status of a checkout task, the same codes as the execution log's.
 */
package kd.fi.fcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaskStatusEnum {
    NOT_START("N", ResManager.loadKDString("未开始", "TaskStatusEnum_0", "fi-fcc-mservice")),
    DOING("P", ResManager.loadKDString("执行中", "TaskStatusEnum_1", "fi-fcc-mservice")),
    DONE("S", ResManager.loadKDString("执行完成", "TaskStatusEnum_2", "fi-fcc-mservice")),
    FAILED("E", ResManager.loadKDString("执行失败", "TaskStatusEnum_3", "fi-fcc-mservice")),
    WARN("W", ResManager.loadKDString("执行警告", "TaskStatusEnum_4", "fi-fcc-mservice"));

    private final String type;
    private final String name;

    TaskStatusEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * The status of a code, or null when no status has it.
     */
    public static TaskStatusEnum getCallType(String type) {
        for (TaskStatusEnum status : values()) {
            if (status.type.equals(type)) {
                return status;
            }
        }
        return null;
    }
}
