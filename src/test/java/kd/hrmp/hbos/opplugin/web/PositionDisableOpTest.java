/*
 * Disables four positions through PositionDisableOp and checks which of them are refused because
 * of staff entries or because of enabled sub-positions left outside the batch.
 */
package kd.hrmp.hbos.opplugin.web;

import static kd.hrmp.hbos.opplugin.web.PositionRuns.run;
import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class PositionDisableOpTest {

    @Test
    void disableRefusesPositionsWithStaffOrEnabledSubsLeftBehind() {
        // 720 (enabled, under 710) and 750 (disabled, under 700) stay outside the batch. 700 has
        // an active primary employee, 730 has only a non-primary one, and 740's primary entry has
        // status '0'.
        JsonObject result = run("{entity:'hbos_position', operation:'disable', plugin:'kd.hrmp.hbos.opplugin.web.PositionDisableOp',"
                + " ids:[700, 710, 730, 740]}",
                "hbos_position:[{id:700, name:'Desk', enable:'1'}, {id:710, name:'Chef', enable:'1'}, {id:720, name:'Sous', enable:'1', parent:710},"
                + "{id:730, name:'Night', enable:'1'}, {id:740, name:'Porter', enable:'1', parent:730}, {id:750, name:'Old', enable:'0', parent:700}],"
                + "haos_positionemplist:[{id:960, position:700, isprimary:true, businessstatus:'1'},"
                + "{id:961, position:730, isprimary:false, businessstatus:'1'}, {id:962, position:740, isprimary:true, businessstatus:'0'}]");
        assertEquals("0:当前岗位下还有在职员工，不能禁用！\n0:存在已启用的下级岗位，不能禁用！\n1:存在已启用的下级岗位，不能禁用！\n", messages(result));
        assertEquals("1", row(result, "hbos_position", 700).get("enable").getAsString());
        assertEquals("1", row(result, "hbos_position", 710).get("enable").getAsString());
        // 730 and 740 are both disabled: neither staff entry blocks them, and 730's sub 740 is
        // disabled in the same run.
        assertEquals("0", row(result, "hbos_position", 730).get("enable").getAsString());
        assertEquals("0", row(result, "hbos_position", 740).get("enable").getAsString());
    }
}
