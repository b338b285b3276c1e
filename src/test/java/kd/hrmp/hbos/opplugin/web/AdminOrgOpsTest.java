/*
 * Drives the admin-org operations through OperationRunner against one shared in-memory tree of
 * five orgs and checks both the row-level messages and the stored rows that come back. Each test
 * builds a store, runs one operation on data rows or ids, then reads the result through Results.
 * The expected message strings are compared verbatim, so they depend on each refused row's index
 * and on the order the runner reports them in.
 */
package kd.hrmp.hbos.opplugin.web;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

public class AdminOrgOpsTest {

    /**
     * Root 100000 is enabled and audited. 200 is disabled, 300 and 302 are pending ('2', status
     * 'A') and 301 is enabled. 302 hangs under 200 rather than the root, which the enable and
     * delete cases rely on.
     */
    public static final String ORGS = "hbos_adminorg:[{id:100000, number:'ROOT', name:'Group', adminorgtype:1010, index:1,"
            + " establishmentdate:'2000-01-01', enable:'1', status:'C'},"
            + "{id:200, number:'OPS', name:'Ops', parent:100000, adminorgtype:1040, index:2, establishmentdate:'2010-01-01', enable:'0', status:'C'},"
            + "{id:300, number:'HR', name:'HR', parent:100000, adminorgtype:1040, index:3, establishmentdate:'2020-01-01', enable:'2', status:'A'},"
            + "{id:301, number:'LAW', name:'Law', parent:100000, adminorgtype:1040, index:4, establishmentdate:'2020-01-01', enable:'1', status:'C'},"
            + "{id:302, number:'NIGHT', name:'Night', parent:200, adminorgtype:1040, index:5, establishmentdate:'2020-01-01', enable:'2', status:'A'}]";

    /**
     * Splices the arguments into one spec text: the plugin name gets the package prefix and the
     * store gets braces. rows is pasted as is, so it must carry its own key, such as data: or
     * ids:.
     */
    public static JsonObject run(String entity, String op, String plugin, String store, String rows) {
        return OperationRunner.run("{entity:'" + entity + "', operation:'" + op + "', plugin:'kd.hrmp.hbos.opplugin.web." + plugin
                + "', user:1001, store:{" + store + "}, " + rows + "}");
    }

    @Test
    void saveStoresValidOrgsAsDraftsAndRefusesBrokenRows() {
        JsonObject result = run("hbos_adminorg", "save", "AdminOrgSaveOp", ORGS + ", hbos_adminstruct:[{id:900, adminorg:100000, sortcode:'001'}]",
                "data:[{number:'FIN', name:'Finance', parent:100000, index:6, establishmentdate:'2024-03-01', effdt:'2024-03-01'},"
                        + "{number:'HR2', name:'HR', parent:100000, establishmentdate:'2024-03-01', effdt:'2024-03-01'},"
                        + "{number:'X', name:'Orphan', establishmentdate:'2024-03-01', effdt:'2024-03-01'},"
                        + "{number:'Y', name:'Early', parent:100000, establishmentdate:'2024-05-01', effdt:'2024-04-01'}]");
        // Only row 0 (FIN) passes. Row 3 has an establishment date after its effective date, row 2
        // has no parent, and row 1 reuses the name HR that 300 already holds under the root. The
        // expected text lists them from the last row back.
        assertEquals("3:组织成立日期不能晚于生效日期，请重新输入！\n2:上级组织不能为空！\n1:行政组织Group下已经存在重名的行政组织，请重新输入！\n",
                messages(result));
        JsonObject fin = rows(result, "hbos_adminorg").stream().filter(r -> "FIN".equals(r.get("number").getAsString())).findFirst().get();
        assertEquals("A", fin.get("status").getAsString());
        assertEquals("2", fin.get("enable").getAsString());
        long finId = fin.get("id").getAsLong();
        // The new sort code is the parent structure's 001, then '!', then the index 6 padded to
        // three digits.
        assertEquals("001!006", row(result, "hbos_adminstruct", "adminorg", finId).get("sortcode").getAsString());
        assertEquals("1", row(result, "haos_syncbosorgrec", "adminorg", finId).get("status").getAsString());
        // The five seeded orgs plus FIN only, so none of the refused rows was stored.
        assertEquals(6, rows(result, "hbos_adminorg").size());
        JsonObject saveAndNew = run("hbos_adminorg", "saveandnew", "AdminOrgSaveOp", ORGS,
                "data:[{number:'X', name:'Orphan', establishmentdate:'2024-03-01', effdt:'2024-03-01'}]");
        assertEquals("0:上级组织不能为空！\n", messages(saveAndNew));
    }

    @Test
    void enableDisableAndDeleteRulesAndThePreCheck() {
        JsonObject enabled = run("hbos_adminorg", "enable", "AdminOrgSaveOp", ORGS, "ids:[300, 302]");
        // Row 1 is 302, whose parent 200 is disabled; 300, under the enabled root, goes to '1'
        // while 302 stays pending.
        assertEquals("1:上级行政组织必须为已启用状态！\n", messages(enabled));
        assertEquals("1", row(enabled, "hbos_adminorg", "id", 300).get("enable").getAsString());
        assertEquals("2", row(enabled, "hbos_adminorg", "id", 302).get("enable").getAsString());

        // Only org 200 carries enable '0', so the replace enables just 200 and gives the root two
        // enabled children; position 7001 is pending under 301.
        String store = ORGS.replace("enable:'0'", "enable:'1'") + ", hbos_position:[{id:7001, adminorg:301, enable:'2'}]";
        JsonObject disabled = run("hbos_adminorg", "disable", "AdminOrgSaveOp", store, "ids:[100000, 200, 301]");
        assertEquals("0:存在已启用的下级行政组织，不能禁用！\n2:该行政组织下存在已启用或待启用的岗位，不能禁用！\n", messages(disabled));
        // 200 can be disabled because its only child, 302, is pending rather than enabled.
        assertEquals("0", row(disabled, "hbos_adminorg", "id", 200).get("enable").getAsString());

        // Moving 302 under 300 detaches it from 200; its structure row 903 is expected to be
        // removed along with it.
        JsonObject deleted = run("hbos_adminorg", "delete", "AdminOrgSaveOp", ORGS.replace("parent:200,", "parent:300,")
                + ", hbos_adminstruct:[{id:903, adminorg:302, parent:300}]", "ids:[301, 302]");
        // 301 is enabled and audited, so it is refused, and only 302 leaves a sync record.
        assertEquals("0:只有暂存且待启用数据可删除！\n", messages(deleted));
        assertNull(row(deleted, "hbos_adminorg", "id", 302));
        assertNull(row(deleted, "hbos_adminstruct", "adminorg", 302));
        assertEquals("delete", row(deleted, "haos_syncbosorgrec", "adminorg", 302).get("operatetype").getAsString());
        assertEquals(1, rows(deleted, "haos_syncbosorgrec").size());
        // Even a pending draft is refused when it is the root.
        JsonObject root = run("hbos_adminorg", "delete", "AdminOrgSaveOp",
                "hbos_adminorg:[{id:100000, name:'Group', enable:'2', status:'A'}]", "ids:[100000]");
        assertEquals("0:不能删除根节点！\n", messages(root));

        // Every org fails the pre-check: cancelled with the shared message, nothing written.
        JsonObject cancelled = run("hbos_adminorg", "enable", "AdminOrgSaveOp", ORGS, "ids:[100000, 301]");
        assertEquals("行政组织已是启用状态。", cancelled.get("cancelMessage").getAsString());
        assertFalse(cancelled.get("success").getAsBoolean());
        assertTrue(rows(cancelled, "haos_syncbosorgrec").isEmpty());
        // One passes: no cancel, and only it gets a sync record.
        JsonObject partly = run("hbos_adminorg", "enable", "AdminOrgSaveOp", ORGS, "ids:[300, 301]");
        assertNull(partly.get("cancelMessage"));
        assertEquals(1, rows(partly, "haos_syncbosorgrec").size());
    }
}
