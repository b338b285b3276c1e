// Stand-in for the HR base layer's object utilities.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
