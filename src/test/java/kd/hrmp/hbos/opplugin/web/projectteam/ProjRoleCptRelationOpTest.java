/*
 * Covers the save, enable/disable and delete plugins for reporting relations between project
 * roles, each run starting from the same store. Saving adds new relations in state '2', refuses
 * one that already exists with role and parent swapped, and reports relations whose roles are not
 * enabled. Enable and disable report rows already in the target state and stamp a date on the rows
 * they change. The state codes differ between entities: relation 95 with '0' is reported as
 * already disabled, while role 54 with '0' is named as pending.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static kd.hrmp.hbos.opplugin.web.Results.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class ProjRoleCptRelationOpTest {

    /**
     * Relation 91 links role 53 to parent 51, and the reversed pair is what save row 1 asks for.
     * Relation 94 joins Guard (enable '0') and Driver (enable '2'), the two roles named in the
     * not-enabled message.
     */
    private static final String STORE = "store:{hbss_reportingtype:[{id:1, name:'Line'}],"
            + " hbos_projectroles:[{id:51, name:'Lead', enable:'1'}, {id:52, name:'Clerk', enable:'1'}, {id:53, name:'Surveyor', enable:'1'},"
            + " {id:54, name:'Guard', enable:'0'}, {id:56, name:'Driver', enable:'2'}],"
            + " hbos_projrolerelation:[{id:91, role:53, parent:51, reportingtype:1, enable:'1'}, {id:92, role:51, parent:52, reportingtype:1, enable:'2'},"
            + " {id:94, role:54, parent:56, reportingtype:1, enable:'2'}, {id:95, role:52, parent:53, reportingtype:1, enable:'0'}]},";

    /**
     * plugin is a class simple name appended to the projectteam package.
     */
    static JsonObject run(String plugin, String rest) {
        return OperationRunner.run("{entity:'hbos_projrolerelation', plugin:'kd.hrmp.hbos.opplugin.web.projectteam." + plugin + "', "
                + STORE + rest + "}");
    }

    @Test
    void saveStoresNewRelationsNotYetEnabledAndRefusesOneThatExistsReversed() {
        // Row 0 is new (51 under 56), row 1 reverses stored 91, row 2 resends 92 with a disable
        // date, and row 3 resends 94.
        JsonObject result = run("ProjRoleCptRelationSaveOp", "operation:'save', data:[{id:0, role:51, parent:56, reportingtype:1},"
                + " {id:0, role:51, parent:53, reportingtype:1}, {id:92, role:51, parent:52, reportingtype:1, enable:'2', disabledate:'2027-01-01'},"
                + " {id:94, role:54, parent:56, reportingtype:1}]");
        assertEquals("1:角色类型为【Line】的已存在，请重新设置协作信息\n3:【Guard】业务状态为【待启用】；【Driver】业务状态为【已禁用】。请启用后再试\n",
                messages(result));
        // Index 4 is the only appended row, the one from row 0; refused row 1 adds nothing, so the
        // total is 5.
        JsonObject saved = rows(result, "hbos_projrolerelation").get(4);
        assertEquals(56, saved.get("parent").getAsLong());
        assertEquals("2", text(saved, "enable"));
        assertEquals(5, rows(result, "hbos_projrolerelation").size());
        assertEquals("2027-01-01", text(row(result, "hbos_projrolerelation", 92), "disabledate"));
        // Resending stored 91 alone is refused with the message that the data was modified.
        JsonObject stale = run("ProjRoleCptRelationSaveOp", "operation:'save', data:[{id:91, role:53, parent:51, reportingtype:1}]");
        assertEquals("0:数据已修改，请刷新后再试\n", messages(stale));
    }

    @Test
    void enableAndDisableChangeTheStateOnlyOfRelationsThatCanTakeIt() {
        // 91 is already enabled (index 1), and 94 is blocked by its roles (index 2), so it stays
        // '2'.
        JsonObject enabled = run("ProjRoleCptRelationOp", "operation:'enable', ids:[92, 91, 94]");
        assertEquals("1:数据已为启用状态\n2:【Guard】业务状态为【待启用】；【Driver】业务状态为【已禁用】。请启用后再试\n",
                messages(enabled));
        JsonObject relation = row(enabled, "hbos_projrolerelation", 92);
        assertEquals("1", text(relation, "enable"));
        assertTrue(relation.has("enabledate"));
        assertEquals("2", text(row(enabled, "hbos_projrolerelation", 94), "enable"));
        // Relation 95, with '0', counts as already disabled.
        JsonObject disabled = run("ProjRoleCptRelationOp", "operation:'disable', ids:[91, 95]");
        assertEquals("1:数据已为禁用状态\n", messages(disabled));
        assertEquals("0", text(row(disabled, "hbos_projrolerelation", 91), "enable"));
        assertTrue(row(disabled, "hbos_projrolerelation", 91).has("disabledate"));
    }

    @Test
    void deleteRemovesTheRelations() {
        // Deleting two of the four stored relations leaves 2.
        JsonObject result = run("RoleCptRelationDeleteOp", "operation:'delete', ids:[92, 94]");
        assertNull(row(result, "hbos_projrolerelation", 92));
        assertNull(row(result, "hbos_projrolerelation", 94));
        assertEquals(2, rows(result, "hbos_projrolerelation").size());
    }
}
