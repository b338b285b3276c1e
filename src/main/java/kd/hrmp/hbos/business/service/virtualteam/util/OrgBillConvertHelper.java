package kd.hrmp.hbos.business.service.virtualteam.util;

import java.util.Collection;

public class OrgBillConvertHelper {

    public OrgBillConvertHelper(String hisEntityTypeId, String billEntityNumber) {
    }

    public Collection<String> getShareFieldList(String hisEntityNumber) {
        throw new UnsupportedOperationException("virtual teams");
    }
}
