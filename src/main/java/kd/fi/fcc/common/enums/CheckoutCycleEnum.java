/*
 * Cycle of a checkout plan, stored as its method.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutCycleEnum {
    MONTH_END("M");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
