// Stand-in for the HR base layer's DAO factory: the DAO is the entity's data access helper.
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {

    public static HRBaseServiceHelper getInstance(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }
}
