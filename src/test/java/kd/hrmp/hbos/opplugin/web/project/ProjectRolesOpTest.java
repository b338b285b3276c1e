/*
 * Exercises the project-role operations (save, change save, enable, disable) and the delete
 * validator against a store of two teams, two roles with their versions, and one work role.
 * ProjectRolesSaveOp and ProjectRolesEnableOp are chosen by formatting OP, and each run starts
 * from the same store. Together the tests check that new roles get one current version, that a
 * second duty person on a team clears the flag on the team's existing one, that a change save
 * closes the old version and moves the work roles, and that delete is limited to not-yet-enabled
 * roles that are not preset.
 */
package kd.hrmp.hbos.opplugin.web.project;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static kd.hrmp.hbos.opplugin.web.Results.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class ProjectRolesOpTest {

    /**
     * The %s takes the operation class name's middle part, Save or Enable, and the trailing comma
     * lets STORE follow directly.
     */
    private static final String OP = "plugin:'kd.hrmp.hbos.opplugin.web.project.ProjectRoles%sOp', user:7,";
    /**
     * Role 51 is the duty person of team 41 and already has work role 51. Role 52 sits on team 42
     * with enable '0', and each role has one current version dated 2026-01-05.
     */
    private static final String STORE = "store:{hbos_projteambase:[{id:41, name:'Bridge', enable:'1'}, {id:42, name:'Tunnel', enable:'1'}],"
            + " hbos_projectroles:[{id:51, number:'R1', name:'Lead', projteam:41, isdutypers:true, enable:'1', source:'1', startdate:'2026-01-05'},"
            + " {id:52, number:'R2', name:'Clerk', projteam:42, enable:'0', source:'1', startdate:'2026-01-05'}],"
            + " hbos_projectroleshis:[{id:61, bo:51, name:'Lead', isdutypers:true, datastatus:'1', bsed:'2026-01-05'},"
            + " {id:62, bo:52, name:'Clerk', datastatus:'1', bsed:'2026-01-05'}],"
            + " hbos_workroles:[{id:51, adminorg:41, teamtype:1010, orgtype:1020, mainpeoincharge:true, enable:'1'}]},";

    /**
     * Stored roles come first in rows, so new rows start at index 2.
     */
    static JsonObject run(String op, String rest) {
        return OperationRunner.run("{entity:'hbos_projectroles'," + String.format(OP, op) + STORE + rest + "}");
    }

    @Test
    void saveMakesNewRolesEffectiveAndASecondDutyPersonDemotesTheTeamsMainRole() {
        // R3 asks for status 'B' and enable '0', but the assertions below show the stored status
        // and source come out as set by the plugin.
        JsonObject result = run("Save", "operation:'save', data:[{number:'R3', name:'Manager', projteam:41, isdutypers:true,"
                + " enable:'0', status:'B', startdate:'2026-03-01'}, {number:'R4', name:'Surveyor', projteam:42, status:'B', startdate:'2026-03-01'}]");
        assertTrue(result.get("success").getAsBoolean());
        List<JsonObject> roles = rows(result, "hbos_projectroles");
        assertEquals(4, roles.size());
        // Index 2 is R3, the first role after the two stored ones.
        JsonObject manager = roles.get(2);
        assertEquals("C", text(manager, "status"));
        assertEquals("1", text(manager, "source"));
        // R3 is also a duty person on team 41, so the stored duty role 51 loses its flag.
        assertFalse(row(result, "hbos_projectroles", 51).get("isdutypers").getAsBoolean());
        long versions = rows(result, "hbos_projectroleshis").stream()
                .filter(h -> h.get("bo").getAsLong() == manager.get("id").getAsLong() && "1".equals(text(h, "datastatus"))).count();
        assertEquals(1, versions);
        List<JsonObject> events = rows(result, "hbos_projectroleschgevent");
        // Three events are written for two new roles. The first has operatetype '3', and the
        // second, of type '1', belongs to the manager.
        assertEquals(3, events.size());
        assertEquals("3", text(events.get(0), "operatetype"));
        assertEquals("1", text(events.get(1), "operatetype"));
        assertEquals(manager.get("id").getAsLong(), events.get(1).get("sourcebo").getAsLong());
    }

    @Test
    void saveOfAStoredRoleRevisesItsCurrentVersionInPlace() {
        JsonObject result = run("Save", "operation:'save', data:[{id:52, name:'Senior clerk'}, {id:51, name:'Site lead'}]");
        // A plain save of stored roles adds no version: the count stays at the two stored
        // versions, and version 62 takes the new name.
        assertEquals(2, rows(result, "hbos_projectroleshis").size());
        assertEquals("Senior clerk", text(row(result, "hbos_projectroleshis", 62), "name"));
        assertEquals("Site lead", text(row(result, "hbos_projectroles", 51), "name"));
    }

    @Test
    void changeSaveWritesANewVersionAndTheWorkRolesWithTheTeamsDutyRoleMoved() {
        // Moves role 52 onto team 41 as its duty person, with a new start date.
        JsonObject result = run("Save", "operation:'savechange', data:[{id:52, projteam:41, isdutypers:true, startdate:'2026-12-01'}]");
        assertTrue(result.get("success").getAsBoolean());
        // The closed version ends one day before the new start: 2026-12-01 gives 2026-11-30.
        assertEquals("2026-11-30", text(row(result, "hbos_projectroleshis", 62), "bsled"));
        // Two stored plus two new versions.
        assertEquals(4, rows(result, "hbos_projectroleshis").size());
        JsonObject workRole = row(result, "hbos_workroles", 52);
        assertEquals(41, workRole.get("adminorg").getAsLong());
        // orgtype 1020 matches team 41's existing work role 51, and the new work role is created
        // with enable '2'.
        assertEquals(1020, workRole.get("orgtype").getAsLong());
        assertTrue(workRole.get("mainpeoincharge").getAsBoolean());
        assertEquals("2", text(workRole, "enable"));
        JsonObject oldDuty = row(result, "hbos_workroles", 51);
        assertFalse(oldDuty.get("mainpeoincharge").getAsBoolean());
        // The demoted work role takes the start date of the change, 2026-12-01.
        assertEquals("2026-12-01", text(oldDuty, "startdate"));
        assertEquals(2, rows(result, "hbos_workroleshis").size());
        assertEquals("3", text(rows(result, "hbos_workroleschgevent").get(0), "operatetype"));
    }

    @Test
    void enableAndDisableSetTheStateAndDateAsANewVersionEach() {
        JsonObject enabled = run("Enable", "operation:'doenable', ids:[52, 51]");
        assertEquals("1", text(row(enabled, "hbos_projectroles", 52), "enable"));
        assertEquals("2", text(row(enabled, "hbos_projectroleshis", 62), "datastatus"));
        // Each enabled id gets its own new version, role 51 included even though it was already
        // enabled, so 2 becomes 4.
        assertEquals(4, rows(enabled, "hbos_projectroleshis").size());
        JsonObject disabled = run("Enable", "operation:'dodisable', ids:[51]");
        JsonObject role = row(disabled, "hbos_projectroles", 51);
        assertEquals("2", text(role, "enable"));
        assertFalse(role.get("enddate").isJsonNull());
        // Disabling one role adds one version: 2 becomes 3.
        assertEquals(3, rows(disabled, "hbos_projectroleshis").size());
        // Only doenable and dodisable change the state; an operation named enable leaves role 52
        // at '0'.
        JsonObject other = run("Enable", "operation:'enable', ids:[52]");
        assertEquals("0", text(row(other, "hbos_projectroles", 52), "enable"));
    }

    @Test
    void deleteRefusesPresetAndStartedRolesAndAsksBeforeANotYetEnabledOne() {
        // Uses only ProjectRolesDeleteValidator, without the plugin. Roles are source '1' or '2'
        // with enable '1', '0' or '2', and 53 is the only source '2' row.
        String delete = "{entity:'hbos_projectroles', operation:'delete', validators:['kd.hrmp.hbos.opplugin.web.validate.ProjectRolesDeleteValidator'],"
                + " store:{hbos_projectroles:[{id:51, source:'1', enable:'1'}, {id:52, source:'1', enable:'0'}, {id:53, source:'2', enable:'0'},"
                + " {id:54, source:'1', enable:'2'}]}, %s}";
        JsonObject preset = OperationRunner.run(String.format(delete, "ids:[53]"));
        assertEquals("不可删除系统预置数据", text(preset.getAsJsonArray("messages").get(0).getAsJsonObject(), "text"));
        // Role 52 (enable '0') only raises a Warning, and it is not deleted until ignorewarn is
        // set.
        JsonObject asked = OperationRunner.run(String.format(delete, "ids:[52]"));
        assertEquals("Warning", text(asked.getAsJsonArray("messages").get(0).getAsJsonObject(), "level"));
        assertEquals(4, rows(asked, "hbos_projectroles").size());
        JsonObject confirmed = OperationRunner.run(String.format(delete, "ids:[52], variables:{ignorewarn:'true'}"));
        assertEquals(3, rows(confirmed, "hbos_projectroles").size());
        // An enabled role is a FatalError and stays stored.
        JsonObject refused = OperationRunner.run(String.format(delete, "ids:[51]"));
        assertEquals("FatalError", text(refused.getAsJsonArray("messages").get(0).getAsJsonObject(), "level"));
        assertEquals(4, rows(refused, "hbos_projectroles").size());
        // Indexes 1 to 3 are 51, 54 and 53. Only 52 is deleted, so 4 rows become 3.
        JsonObject mixed = OperationRunner.run(String.format(delete, "ids:[52, 51, 54, 53], variables:{ignorewarn:'true'}"));
        assertEquals("1:只能删除待启用的数据！\n2:只能删除待启用的数据！\n3:不可删除系统预置数据\n", messages(mixed));
        assertEquals(3, rows(mixed, "hbos_projectroles").size());
    }
}
