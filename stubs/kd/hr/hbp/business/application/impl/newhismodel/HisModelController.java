/*
 * Stand-in for the HR base platform's HisModelController: an entity's history-model template is
 * the host's setting, the system property "hbp.hismodel.<entity>", and COMMON_TPL unless set.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public String entityInhRelation(String entityName) {
        return System.getProperty("hbp.hismodel." + entityName, EnumEntityTpl.COMMON_TPL.getNumber());
    }
}
