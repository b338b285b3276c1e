// Stand-in for the platform's query service: flat rows keyed by the select items.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityNumber).queryOriginalCollection(selectFields, filters);
    }
}
