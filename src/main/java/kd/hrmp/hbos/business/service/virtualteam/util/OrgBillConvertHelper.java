/*
 * Works out which field names a bill entity shares with a given history entity, reading both from
 * metadata on every call rather than caching them.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;

/**
 * 调整单与组织历史实体之间的字段对照
 */
public class OrgBillConvertHelper {

    private final String billEntityNumber;

    public OrgBillConvertHelper(String hisEntityTypeId, String billEntityNumber) {
        this.billEntityNumber = billEntityNumber;
    }

    /**
     * 调整单与该历史实体共有的字段
     */
    public Collection<String> getShareFieldList(String hisEntityNumber) {
        Set<String> billFields = MetadataServiceHelper.getDataEntityType(billEntityNumber).getFields().keySet();
        List<String> shared = new ArrayList<>(HistoryEntityUtils.getFieldsNameList(hisEntityNumber));
        // The history entity's field order is kept; names that only the bill has are dropped.
        shared.retainAll(billFields);
        return shared;
    }
}
