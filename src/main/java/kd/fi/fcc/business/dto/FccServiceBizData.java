/*
 * The business context of a request to the close centre's services, filled from the request's
 * bizData JSON: finance org, application and sub-application, business org, type, book type and
 * period name.
 */
package kd.fi.fcc.business.dto;

import java.io.Serializable;

public class FccServiceBizData implements Serializable {
    private String finOrg;
    private String appId;
    private String subAppId;
    private String bizOrg;
    private String type;
    private String bizBookType;
    private String periodName;

    public String getFinOrg() {
        return finOrg;
    }

    public void setFinOrg(String finOrg) {
        this.finOrg = finOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSubAppId() {
        return subAppId;
    }

    public void setSubAppId(String subAppId) {
        this.subAppId = subAppId;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBizBookType() {
        return bizBookType;
    }

    public void setBizBookType(String bizBookType) {
        this.bizBookType = bizBookType;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }
}
