/*
 * Status of a checkout flow detail.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutFlowStatusEnum {
    release("3");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
