package kd.hrmp.hbos.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class WorkGroupHelperTest {

    @Test
    void disablingOrgsDisablesTheirWorkGroupsOnly() {
        DataStore.clear();
        HRBaseServiceHelper groups = new HRBaseServiceHelper("hbos_workgroup");
        for (long[] group : new long[][]{{1, 100}, {2, 100}, {3, 200}}) {
            var row = groups.generateEmptyDynamicObject();
            row.set("id", group[0]);
            row.set("adminorg", group[1]);
            row.set("enable", "1");
            groups.saveOne(row);
        }
        WorkGroupHelper.disableWorkGroup(Arrays.asList(100L, 300L));
        assertEquals("0", groups.queryOne(1L).getString("enable"));
        assertEquals("0", groups.queryOne(2L).getString("enable"));
        assertEquals("1", groups.queryOne(3L).getString("enable"));
    }
}
