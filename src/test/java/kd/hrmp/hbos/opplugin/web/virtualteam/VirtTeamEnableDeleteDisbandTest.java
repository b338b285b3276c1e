/*
 * Runs the virtual team enable, delete and disband-confirm plugins through VirtTeamRuns.run. It
 * checks that, in the cases shown, they refuse or leave the TEAMS store unchanged. disband builds
 * one data row per date for VirtTeamDiscardConfirmOp and passes the team id as a variable.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.TEAMS;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.day;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class VirtTeamEnableDeleteDisbandTest {

    private static JsonObject disband(String teamId, String teams, String... dates) {
        StringBuilder data = new StringBuilder();
        // A null date yields an empty row without disbanddate. The comma goes only between rows,
        // which the code decides by checking whether the builder is still empty.
        for (String date : dates) {
            data.append(data.length() == 0 ? "" : ",").append(date == null ? "{}" : "{disbanddate:'" + date + "'}");
        }
        return run("donothing_confirm", "VirtTeamDiscardConfirmOp", "entity:'hbos_virtteamdisband', variables:{id:'" + teamId + "'},"
                + " store:{" + teams + "}, data:[" + data + "]");
    }

    @Test
    void enableDeleteAndDisbandLeaveTheStoreAsItWas() {
        // Only the entry that ends an array with enable:'1', belongadminorg:100 is switched to
        // disabled.
        String disabled = TEAMS.replace("enable:'1', belongadminorg:100}]", "enable:'0', belongadminorg:100}]");
        // The operation succeeds, yet page row 401 is still disabled afterwards.
        JsonObject enabled = run("enable", "VirtTeamEnableOp", "entity:'hbos_virtteam', store:{" + disabled + "}, ids:[400, 401]");
        assertTrue(enabled.get("success").getAsBoolean());
        assertEquals("0", row(enabled, "hbos_virtteam", "id", 401).get("enable").getAsString());

        // Marking 401 as system preset makes delete refuse it at index 1, and both rows remain,
        // including 400.
        String preset = TEAMS.replace("{id:401, virtteam:301,", "{id:401, issyspreset:true, virtteam:301,");
        JsonObject deleted = run("delete", "VirtTeamDeleteOp", "entity:'hbos_virtteam', store:{" + preset + "}, ids:[400, 401]");
        assertEquals("1:Data 不可删除系统预置数据！\n", messages(deleted));
        assertEquals(2, rows(deleted, "hbos_virtteam").size());

        // The two rows carry an early date and today's date. The operation succeeds, and team 300
        // stays enabled.
        JsonObject disbanded = disband("300", TEAMS, "2025-01-01", day(0));
        assertTrue(disbanded.get("success").getAsBoolean());
        assertEquals("1", row(disbanded, "hbos_virtteambase", "id", 300).get("enable").getAsString());
    }

    @Test
    void disbandConfirmChecksTheDateThenTheTeam() {
        // Only the empty first row is reported, and the second row, dated today, gets no message.
        assertEquals("0:解散日期不能为空\n", messages(disband("300", TEAMS, null, day(0))));
        assertEquals("0:解散日期请选择今天及以前的日期\n", messages(disband("300", TEAMS, day(1))));
        String disabled = TEAMS.replace("{id:300, number:'VT01', name:'Sales', enable:'1'", "{id:300, number:'VT01', name:'Sales', enable:'0'");
        // Both the date check and the team-state check report against row 0, with the date message
        // first.
        assertEquals("0:解散日期不能早于成立日期\n0:只能解散已启用数据。\n", messages(disband("300", disabled, "2024-12-31")));
    }
}
