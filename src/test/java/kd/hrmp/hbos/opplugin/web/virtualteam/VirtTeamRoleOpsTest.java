/*
 * Saves and changes virtual team roles through VirtTeamRoleSaveOp and VirtTeamRoleChangeOp against
 * TEAMS plus two roles. It checks the refusal messages and the stored end dates. roles always runs
 * the save operation on hbos_virtteamroles and wraps its argument in the data array.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.TEAMS;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.day;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class VirtTeamRoleOpsTest {

    private static final String ROLES = TEAMS + ", hbos_virtteamroles:[{id:501, number:'R01', name:'Lead', virtteamid:300,"
            + " startdate:'2025-01-01', enddate:'2028-12-31', enable:'1'}, {id:502, number:'R02', name:'Analyst', virtteamid:301,"
            + " startdate:'2025-01-01', enddate:'2028-12-31', enable:'1'}]";

    private static JsonObject roles(String plugin, String data) {
        return run("save", plugin, "entity:'hbos_virtteamroles', store:{" + ROLES + "}, data:[" + data + "]");
    }

    @Test
    void staffingSaveRefusesADuplicateNumberAndChangeRefusesNoChange() {
        // Row 0 reuses the number R01 of role 501. The test expects no new role to be stored, so
        // R03 is not saved either.
        JsonObject saved = roles("VirtTeamRoleSaveOp", "{number:'R01', name:'Deputy', virtteamid:300, startdate:'2025-02-01'},"
                + " {number:'R03', name:'Engineer', virtteamid:300, startdate:'2025-02-01'}");
        assertEquals("0:编码值重复，请重新填写!\n", messages(saved));
        assertEquals(2, rows(saved, "hbos_virtteamroles").size());

        // Changing only changedesc on 501 is not a data change, so it is refused. 502's new end
        // date is stored, while 501 keeps its own.
        JsonObject changed = roles("VirtTeamRoleChangeOp", "{id:501, changedesc:'nothing'}, {id:502, enddate:'2029-06-30'}");
        assertEquals("0:未发生数据变更\n", messages(changed));
        assertEquals("2029-06-30", row(changed, "hbos_virtteamroles", "id", 502).get("enddate").getAsString());
        assertEquals("2028-12-31", row(changed, "hbos_virtteamroles", "id", 501).get("enddate").getAsString());
    }

    @Test
    void staffingDatesMustFollowTodayTheStartAndTheTeam() {
        String role = "{number:'R03', name:'Engineer', virtteamid:300, startdate:'%s', enddate:'%s'}";
        // An end date before both today and the start date reports two messages on row 0.
        assertEquals("0:失效日期需晚于当前时间\n0:失效日期需晚于生效时间\n",
                messages(roles("VirtTeamRoleSaveOp", String.format(role, "2025-03-01", "2025-02-01"))));
        // An end date of today passes, so a start of 2024-12-31 fails only the team check. A start
        // of 2025-01-01 with the same end date passes every check.
        assertEquals("0:生效日期需晚于团队成立日期\n", messages(roles("VirtTeamRoleSaveOp", String.format(role, "2024-12-31", day(0)))));
        assertEquals("", messages(roles("VirtTeamRoleSaveOp", String.format(role, "2025-01-01", day(0)))));
    }
}
