/*
 * Result status of a close centre service call.
 */
package kd.fi.fcc.common.enums;

public enum FccExecuteStatusEnum {
    PASS("PASS"),
    ERROR("ERROR");

    private final String type;

    FccExecuteStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
