/*
 * Personal-workbench variant: the constructor sets isPersonal, so getData checks
 * personal-workbench permission and keeps only tasks assigned to the current user.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.util.Map;

import kd.fi.fcc.mservice.api.FccGetPersonalTaskCountService;

public class FccGetPersonalTaskCountServiceImpl extends FccGetOrgTaskCountServiceImpl
    implements FccGetPersonalTaskCountService, Serializable {

    public FccGetPersonalTaskCountServiceImpl() {
        super.isPersonal = true;
    }

    @Override
    public Map<String, Object> getData(Map<String, Object> params) {
        return super.getData(params);
    }

}
