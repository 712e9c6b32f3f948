/*
 * Type of a checkout task; a task set groups other tasks and is not counted as a task itself.
 */
package kd.fi.fcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaskTypeEnum {
    TASK_SET("0", ResManager.loadKDString("任务集", "TaskTypeEnum_0", "fi-fcc-mservice"));

    private final String type;
    private final String name;

    TaskTypeEnum(String type, String name) {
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
     * The task type of a code, or null when no type has it.
     */
    public static TaskTypeEnum getTypeByVal(String type) {
        for (TaskTypeEnum taskType : values()) {
            if (taskType.type.equals(type)) {
                return taskType;
            }
        }
        return null;
    }
}
