/*
 * Exercises the virtual-team role relation plugins through VirtTeamRuns.run on a store of work
 * roles, reporting types, team roles and three relations. It checks the messages and the relation
 * rows left behind. relations points each run at hbos_virtrolerelation with RELATIONS as the
 * store, and save wraps its argument in the data array for VirtRoleCptRelationSaveOp.
 * VirtRoleCptRelationOp handles enable and disable.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.day;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class VirtRoleCptRelationOpsTest {

    /**
     * Relation 801 puts Lead under Analyst by Solid line. 802 has the disabled Engineer as parent,
     * and 803 is disabled with a disable date.
     */
    private static final String RELATIONS = "hbos_workroles:[{id:601, name:'Lead', enable:'1'}, {id:602, name:'Analyst', enable:'1'},"
            + " {id:603, name:'Engineer', enable:'0'}, {id:604, name:'Designer', enable:'1'}],"
            + " hbss_reportingtype:[{id:701, name:'Solid line'}, {id:702, name:'Dotted line'}],"
            + " hbos_virtteamroles:[{id:501, number:'R01', enable:'1'}, {id:502, number:'R02', enable:'0'}],"
            + " hbos_virtrolerelation:[{id:801, role:601, reportingtype:701, parent:602, virteamrole:501, enable:'1'},"
            + " {id:802, role:604, reportingtype:701, parent:603, virteamrole:501, enable:'1'},"
            + " {id:803, role:604, reportingtype:702, parent:601, virteamrole:501, enable:'0', disabledate:'2025-06-30'}]";

    private static JsonObject relations(String op, String plugin, String rest) {
        return run(op, plugin, "entity:'hbos_virtrolerelation', store:{" + RELATIONS + "}, " + rest);
    }

    private static JsonObject save(String data) {
        return relations("save", "VirtRoleCptRelationSaveOp", "data:[" + data + "]");
    }

    @Test
    void saveAddsANewRelationAndUpdatesAStoredOneButRefusesAReverseDuplicate() {
        // Row 0 reverses 801 with the same type and is refused. Row 1 is new and is stored enabled
        // from today.
        JsonObject added = save("{role:602, reportingtype:701, parent:601, virteamrole:501}, {role:602, reportingtype:702, parent:604, virteamrole:501}");
        assertEquals("0:两个角色已存在角色协作类型为【Solid line】的协作关系，请重新选择。\n", messages(added));
        JsonObject fresh = row(added, "hbos_virtrolerelation", "parent", 604);
        assertEquals("1", fresh.get("enable").getAsString());
        assertEquals(day(0), fresh.get("enabledate").getAsString());
        assertEquals(4, rows(added, "hbos_virtrolerelation").size());

        // Row 0 resaves 802, whose parent Engineer is disabled, so it is refused with a message
        // giving both roles' states. Row 1 changes 801's type, and no row is added.
        JsonObject updated = save("{id:802}, {id:801, reportingtype:702}");
        assertEquals("0:【Designer】业务状态为【可用】；【Engineer】业务状态为【禁用】。请启用后再试\n", messages(updated));
        assertEquals(702, row(updated, "hbos_virtrolerelation", "id", 801).get("reportingtype").getAsLong());
        assertEquals(3, rows(updated, "hbos_virtrolerelation").size());
    }

    @Test
    void saveNeedsAWorkRoleAndAnEnabledTeamRole() {
        // The first row has no role, and the second uses team role 502, which is disabled.
        assertEquals("0:当前角色未找到对应工作角色!\n", messages(save("{reportingtype:701, parent:601, virteamrole:501}")));
        assertEquals("0:当前角色已禁用不能新增!\n", messages(save("{role:604, reportingtype:702, parent:602, virteamrole:502}")));
    }

    @Test
    void enableAndDisableChangeOnlyRowsInTheOtherState() {
        // 801 is already enabled, so only 803 changes: its enabledate becomes today and its
        // disabledate is cleared to JSON null.
        JsonObject enabled = relations("enable", "VirtRoleCptRelationOp", "ids:[803, 801]");
        assertEquals("1:只有非启用状态才能启用!\n", messages(enabled));
        JsonObject relation = row(enabled, "hbos_virtrolerelation", "id", 803);
        assertEquals("1", relation.get("enable").getAsString());
        assertEquals(day(0), relation.get("enabledate").getAsString());
        assertTrue(relation.get("disabledate").isJsonNull());

        // Here the roles are reversed. 803 is still disabled in this fresh store and is refused,
        // and 801 gets a disabledate of today.
        JsonObject disabled = relations("disable", "VirtRoleCptRelationOp", "ids:[801, 803]");
        assertEquals("1:只有启用状态才能禁用!\n", messages(disabled));
        assertEquals("0", row(disabled, "hbos_virtrolerelation", "id", 801).get("enable").getAsString());
        assertEquals(day(0), row(disabled, "hbos_virtrolerelation", "id", 801).get("disabledate").getAsString());

        // Swapping 803's role to the disabled Engineer makes it fail the role-state check on
        // enable. The message lists the role before the parent, and 803 stays disabled.
        String stale = RELATIONS.replace("{id:803, role:604", "{id:803, role:603");
        JsonObject refused = run("enable", "VirtRoleCptRelationOp", "entity:'hbos_virtrolerelation', store:{" + stale + "}, ids:[803]");
        assertEquals("0:【Engineer】业务状态为【禁用】；【Lead】业务状态为【可用】。请启用后再试\n", messages(refused));
        assertEquals("0", row(refused, "hbos_virtrolerelation", "id", 803).get("enable").getAsString());
    }
}
