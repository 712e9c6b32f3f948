/*
 * Status of a checkout plan; unreleased and invalid plans are left out of every lookup.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutPlanStatusEnum {
    UNRELEASE("0"),
    INVALID("2");

    private final String type;

    CheckoutPlanStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
