/*
 * Exercises the save, enable, disable and change operations of PositionSaveOp on stores built by
 * PositionRuns, checking the stored positions, roles and their version rows. Where a position
 * would take main charge from another role, the plugin is expected to return an interaction
 * instead of writing; a rerun carrying a Yes or No confirm result under the sponsor's name then
 * decides. A version that ends is expected to close the day before the new one starts and to be
 * marked datastatus '2'.
 */
package kd.hrmp.hbos.opplugin.web;

import static kd.hrmp.hbos.opplugin.web.PositionRuns.p;
import static kd.hrmp.hbos.opplugin.web.PositionRuns.run;
import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class PositionSaveOpTest {

    private static final String OP = "{entity:'hbos_position', plugin:'kd.hrmp.hbos.opplugin.web.PositionSaveOp', operation:";
    /**
     * The confirm result is itself JSON text keyed by the sponsor class name, nested as a string
     * value.
     */
    private static final String YES = "variables:{interactionconfirmresult:'{\"kd.hrmp.hbos.opplugin.web.PositionSaveOp\":\"Yes\"}'},";
    private static final String NO = "variables:{interactionconfirmresult:'{\"kd.hrmp.hbos.opplugin.web.PositionSaveOp\":\"No\"}'},";
    /**
     * Taken once, when the class loads; imports and enables are expected to date their rows with
     * the current day.
     */
    private static final String TODAY = LocalDate.now().toString();

    @Test
    void saveCreatesNewPositionsWithRolesAndRevisesExistingOnes() {
        // Row 0 pads its number with spaces, row 1 revises the existing position 300 and row 2 has
        // no role type.
        JsonObject result = run(OP + "'save', data:["
                + "{number:' P01 ', name:'Clerk', adminorg:100, effdt:'2026-12-01', enable:'2', rolename:'Clerk', roletype:1020},"
                + "{id:300, name:'Senior lead', rolename:'Senior lead'},"
                + "{number:'P02', name:'Accountant', adminorg:100, effdt:'2026-12-01', rolename:'Accountant'}]}",
                "hbos_workroles:[{id:900, number:'PRJ900', name:'Project lead', adminorg:100, enable:'1'}],",
                p(300, "Lead", "1", 100, 1020, false));
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("2:请填写角色类别\n", messages(result));
        // Found under P01, so the spaces were trimmed before storing.
        JsonObject clerk = rows(result, "hbos_position", "number", "P01").get(0);
        long clerkId = clerk.get("id").getAsLong();
        JsonObject role = row(result, "hbos_workroles", clerk.get("workrole").getAsLong());
        assertEquals(clerkId, role.get("position").getAsLong());
        assertEquals("ROLES000001", role.get("number").getAsString());
        List<JsonObject> clerkHis = rows(result, "hbos_positionhis", "bo", clerkId);
        // One version, starting on the position's effective date.
        assertEquals(1, clerkHis.size());
        assertEquals("2026-12-01", clerkHis.get(0).get("bsed").getAsString());
        assertEquals(1, rows(result, "hbos_workroleshis", "bo", role.get("id").getAsLong()).size());
        // Role 900 from the extra rows is neither renamed nor versioned.
        assertEquals("Project lead", row(result, "hbos_workroles", 900).get("name").getAsString());
        assertTrue(rows(result, "hbos_workroleshis", "bo", 900).isEmpty());
        assertTrue(rows(result, "hbos_position", "number", "P02").isEmpty());

        List<JsonObject> leadHis = rows(result, "hbos_positionhis", "bo", 300);
        // Still one version: revising 300 without an effective date overwrites its current version
        // and renames role 1300.
        assertEquals(1, leadHis.size());
        assertEquals("Senior lead", leadHis.get(0).get("name").getAsString());
        assertEquals("Senior lead", row(result, "hbos_workroles", 1300).get("name").getAsString());

        // No effdt is given, so the import flag makes today the effective date and the start date.
        JsonObject imported = run(OP + "'save', variables:{import:'1'}, data:[{number:'P03', name:'Driver', adminorg:100,"
                + " rolename:'Driver', roletype:1020}, {number:'P04', name:'Cook', adminorg:100, rolename:'Cook', roletype:1020}]}", "");
        assertEquals(TODAY, rows(imported, "hbos_position", "number", "P03").get(0).get("effdt").getAsString());
        assertEquals(TODAY, rows(imported, "hbos_workroles", "name", "Cook").get(0).get("startdate").getAsString());
    }

    @Test
    void mainChargeConflictOnSaveAsksAndYesDemotesTheOtherRole() {
        // %s takes YES, NO or nothing. Row 1 makes 300 a type-1010 main-charge role in org 100,
        // where 310 already holds main charge. Row 2 reuses 310's role name, Head.
        String data = "'save', %s data:[{number:'P06', name:'Typist', adminorg:100, effdt:'2026-12-01', rolename:'Typist', roletype:1020},"
                + "{id:300, effdt:'2026-12-10', roletype:1010, mainpeoincharge:true},"
                + "{number:'P05', name:'Deputy', adminorg:100, effdt:'2026-12-01', rolename:'Head', roletype:1020}]}";
        Object[] lead = p(300, "Lead", "1", 100, 1010, false);
        Object[] head = p(310, "Head", "1", 100, 1010, true);
        JsonObject asked = run(OP + String.format(data, ""), "", lead, head);
        // The duplicate-name row is reported even while the question is open.
        assertEquals("2:角色名称重复，请修改后再保存！\n", messages(asked));
        assertEquals("kd.hrmp.hbos.opplugin.web.PositionSaveOp", asked.getAsJsonObject("interaction").get("sponsor").getAsString());
        assertTrue(asked.getAsJsonObject("interaction").toString().contains("【Head】"));

        JsonObject yes = run(OP + String.format(data, YES), "", lead, head);
        assertTrue(yes.get("success").getAsBoolean());
        // Yes moves main charge to 1300 and demotes 1310 from row 1's effective date.
        assertTrue(row(yes, "hbos_workroles", 1300).get("mainpeoincharge").getAsBoolean());
        JsonObject demoted = row(yes, "hbos_workroles", 1310);
        assertFalse(demoted.get("mainpeoincharge").getAsBoolean());
        assertEquals("2026-12-10", demoted.get("startdate").getAsString());
        List<JsonObject> versions = rows(yes, "hbos_workroleshis", "bo", 1310);
        // Role version 1311 now ends the day before that date and is marked '2', and the new
        // version starts on it.
        assertEquals("2026-12-09", versions.get(0).get("bsled").getAsString());
        assertEquals("2", versions.get(0).get("datastatus").getAsString());
        assertEquals("2026-12-10", versions.get(1).get("bsed").getAsString());
    }

    @Test
    void enableAsksOnMainChargeConflictAndNoEnablesOnlyTheOthers() {
        // Row 0 is 340, which has no role or versions. 300 is disabled but holds main charge,
        // clashing with the enabled main-charge role of 330. 310 is pending and 320 sits in the
        // disabled org 200.
        String spec = OP + "'enable', %s ids:[340, 300, 310, 320]}";
        String noRole = "hbos_position:[{id:340, number:'N340', name:'Temp', enable:'0', status:'C', adminorg:100, effdt:'2026-03-01'}],";
        Object[][] positions = {p(300, "Lead", "0", 100, 1010, true), p(310, "Clerk", "2", 100, 1020, false),
            p(320, "Porter", "1", 200, 1020, false), p(330, "Head", "1", 100, 1010, true)};
        JsonObject asked = run(String.format(spec, ""), noRole, positions);
        assertTrue(asked.getAsJsonObject("interaction").toString().contains("【Head】"));

        JsonObject no = run(String.format(spec, NO), noRole, positions);
        // No leaves 300 disabled and 330 in charge but still enables the others; row 3 is refused
        // because its org is disabled.
        assertEquals("3:当前岗位所属行政组织已禁用，不可启用！\n", messages(no));
        assertEquals("0", row(no, "hbos_position", 300).get("enable").getAsString());
        assertEquals("1", row(no, "hbos_position", 310).get("enable").getAsString());
        JsonObject clerkRole = row(no, "hbos_workroles", 1310);
        assertEquals("1", clerkRole.get("enable").getAsString());
        // An enable dates the role and a new position version with today.
        assertEquals(TODAY, clerkRole.get("startdate").getAsString());
        List<JsonObject> versions = rows(no, "hbos_positionhis", "bo", 310);
        assertEquals(2, versions.size());
        assertEquals(TODAY, versions.get(1).get("bsed").getAsString());
        assertTrue(row(no, "hbos_workroles", 1330).get("mainpeoincharge").getAsBoolean());

        JsonObject yes = run(String.format(spec, YES), noRole, positions);
        // Yes enables 300 and the role-less 340 as well, and takes main charge from 1330.
        assertEquals("1", row(yes, "hbos_position", 300).get("enable").getAsString());
        assertEquals("1", row(yes, "hbos_position", 340).get("enable").getAsString());
        assertFalse(row(yes, "hbos_workroles", 1330).get("mainpeoincharge").getAsBoolean());
    }

    @Test
    void disableWritesVersionsAndDisablesRolesButRefusesMainChargeOnes() {
        JsonObject result = run(OP + "'disable', ids:[310, 330]}", "",
                p(310, "Clerk", "1", 100, 1020, false), p(330, "Head", "1", 100, 1010, true));
        // Row 1 is 330, a main-charge role, and the message leads with its number, N330.
        assertEquals("1:N330：当前岗位角色为主负责人角色，不能被禁用\n", messages(result));
        assertEquals("0", row(result, "hbos_position", 310).get("enable").getAsString());
        assertEquals("0", row(result, "hbos_workroles", 1310).get("enable").getAsString());
        // Index 1 is the version written by the disable, after the seeded one.
        assertEquals("0", rows(result, "hbos_workroleshis", "bo", 1310).get(1).get("enable").getAsString());
        assertEquals("0", rows(result, "hbos_positionhis", "bo", 310).get(1).get("enable").getAsString());
        assertEquals("1", row(result, "hbos_position", 330).get("enable").getAsString());
    }

    @Test
    void changeAddsVersionsAndAsksBeforeOverwritingOneOnTheSameDay() {
        // 310 changes after its version's start, 320 on the very day its version starts, and 330
        // before its establishment date.
        String spec = OP + "'dochange', %s data:[{id:310, effdt:'2026-12-10', name:'Senior clerk', rolename:'Senior clerk'},"
                + "{id:320, effdt:'2026-03-01', name:'Night porter', rolename:'Night porter'},"
                + "{id:330, effdt:'2026-02-01', establishmentdate:'2026-03-01'}]}";
        Object[][] positions = {p(310, "Clerk", "1", 100, 1020, false), p(320, "Porter", "1", 100, 1020, false),
            p(330, "Cook", "1", 100, 1020, false)};
        JsonObject asked = run(String.format(spec, ""), "", positions);
        // Only the same-day case asks, under a second sponsor name ending in 2; row 2 is already
        // reported while asking.
        assertEquals("kd.hrmp.hbos.opplugin.web.PositionSaveOp2", asked.getAsJsonObject("interaction").get("sponsor").getAsString());
        assertTrue(messages(asked).startsWith("2:变更生效日期应不早于设立日期「2026/03/01」"));

        // The replace renames the confirm key to the second sponsor, PositionSaveOp2.
        JsonObject yes = run(String.format(spec, YES.replace("SaveOp\"", "SaveOp2\"")), "", positions);
        assertTrue(yes.get("success").getAsBoolean());
        List<JsonObject> changed = rows(yes, "hbos_positionhis", "bo", 310);
        // 310 gets a second version and its first version now ends the day before; role 1310 is
        // versioned the same way.
        assertEquals("2026-12-09", changed.get(0).get("bsled").getAsString());
        assertEquals("Senior clerk", changed.get(1).get("name").getAsString());
        assertEquals(2, rows(yes, "hbos_workroleshis", "bo", 1310).size());
        List<JsonObject> revised = rows(yes, "hbos_positionhis", "bo", 320);
        // Yes overwrites 320's same-day version instead of adding one, and 330 is left unchanged.
        assertEquals(1, revised.size());
        assertEquals("Night porter", revised.get(0).get("name").getAsString());
        assertEquals(1, rows(yes, "hbos_positionhis", "bo", 330).size());
    }

    @Test
    void aFutureChangeStaysPendingAndBlocksTheNextChange() {
        // A change dated far ahead leaves the position row as it is and adds a version with
        // datastatus '0' beside the current '1'. 320's nearer change is applied to its position
        // row at once.
        JsonObject later = run(OP + "'dochange', data:[{id:310, effdt:'2999-01-01', name:'Later clerk', rolename:'Later clerk'},"
                + "{id:320, effdt:'2026-12-01', name:'Night porter', rolename:'Night porter'}]}", "",
                p(310, "Clerk", "1", 100, 1020, false), p(320, "Porter", "1", 100, 1020, false));
        assertEquals("Clerk", row(later, "hbos_position", 310).get("name").getAsString());
        List<JsonObject> versions = rows(later, "hbos_positionhis", "bo", 310);
        assertEquals("0", versions.get(1).get("datastatus").getAsString());
        assertEquals("1", versions.get(0).get("datastatus").getAsString());
        assertEquals("Night porter", row(later, "hbos_position", 320).get("name").getAsString());

        JsonObject blocked = run(OP + "'dochange', data:[{id:310, effdt:'2026-12-01', name:'Senior clerk'},"
                + "{id:320, effdt:'2026-12-01', name:'Night porter'}]}",
                "hbos_positionhis:[{id:9, bo:310, bsed:'2999-01-01', datastatus:'0'}],",
                p(310, "Clerk", "1", 100, 1020, false), p(320, "Porter", "1", 100, 1020, false));
        assertEquals("0:2999-01-01已有待生效的变更，不能再进行新的变更\n", messages(blocked));
        assertNull(row(blocked, "hbos_positionhis", 9).get("name"));
        assertEquals("Clerk", row(blocked, "hbos_position", 310).get("name").getAsString());
    }
}
