/*
 * Drives the reporting-relation operation plugin through OperationRunner with a JSON spec that
 * names the entity, the operation, the plugin and an in-memory store, then reads the resulting
 * store and messages back through the Results helpers. Every test builds its spec with run, so
 * each case starts from the same roles, relations and single current history version of relation
 * 5001. The cases cover save, enable with its confirmation round trip, disable, a future-dated
 * change followed by revise and doeffect, and revise followed by delete. They check relation rows,
 * history versions in hbos_reportingrelationhis and operation records in hbos_reportrelred with
 * their operatetype codes.
 */
package kd.hrmp.hbos.opplugin.web.reportrel;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class ReportRelationEnableOpTest {

    /**
     * This fully qualified plugin class is named as the plugin in the spec. The interaction result
     * is expected to report it as sponsor, and the confirmation answer must use it as its key.
     */
    private static final String SPONSOR = "kd.hrmp.hbos.opplugin.web.reportrel.ReportRelationEnableOp";

    /** Roles 2001 (from a position), 2002 and 2004 (disabled); 5001 is the enabled Line (1010) relation of 2002. */
    private static String run(String operation, String extra, String rest) {
        // extra is spliced into the history array right after row 6001. It must begin with a comma
        // to add versions, or with '], ' to close the array and open another store table, as the
        // delete case does; the ']' after extra then closes that table. rest lands at the top
        // level beside store and carries variables, data or ids.
        return "{entity:'hbos_reportingrelation', operation:'" + operation + "', plugin:'" + SPONSOR + "', store:{"
                + " hbss_reportingtype:[{id:1010, name:'Line'}, {id:1020, name:'Dotted'}],"
                + " hbos_workroles:[{id:2001, name:'Head', enable:'1', createtype:'2'}, {id:2002, name:'Rep', enable:'1', createtype:'1'},"
                + " {id:2004, name:'Intern', enable:'0'}],"
                + " hbos_reportingrelation:[{id:5001, role:2002, parent:2001, reportingtype:1010, enable:'1', enabledate:'2020-01-01'},"
                + " {id:5002, role:2002, parent:2001, reportingtype:1020, enable:'0', enabledate:'2020-01-01'},"
                + " {id:5003, role:2001, parent:2002, reportingtype:1010, enable:'1', enabledate:'2020-01-01'},"
                + " {id:5004, role:2002, parent:2001, reportingtype:1010, enable:'0', enabledate:'2020-06-01'}],"
                + " hbos_reportingrelationhis:[{id:6001, bo:5001, role:2002, parent:2001, reportingtype:1010, enable:'1',"
                + " bsed:'2020-01-01', bsled:'2999-12-31', datastatus:'1'}" + extra + "]}, " + rest + "}";
    }

    @Test
    void saveWritesNewAndUpdatedRelationsWithHistoryAndRedRecords() {
        // Row 0 adds a disabled Dotted relation for 2001, and row 1 repoints 5002 to parent 2004.
        // Row 2 tries to enable 5004, a second Line relation of 2002, while 5001 is still enabled,
        // so only row 2 is expected to be refused.
        JsonObject result = OperationRunner.run(run("save", "", "variables:{isupdate:'0'}, data:["
                + "{role:2001, parent:2002, reportingtype:1020, enable:'0', enabledate:'2020-05-01'},"
                + " {id:5002, parent:2004}, {id:5004, enable:'1'}]"));
        assertEquals("2:Rep:该角色已有启用的 Line 汇报类型的数据！\n", messages(result));
        // The store keeps its four seeded relations first, so index 4 is the relation created by
        // row 0.
        JsonObject created = rows(result, "hbos_reportingrelation").get(4);
        long newId = created.get("id").getAsLong();
        // The new relation's first version starts on its enabledate of 2020-05-01.
        assertEquals("2020-05-01", row(result, "hbos_reportingrelationhis", "bo", newId).get("bsed").getAsString());
        assertEquals("2", row(result, "hbos_reportrelred", "reportrel", newId).get("operatetype").getAsString());
        // The update of 5002 is written into a history version with the new parent 2004, and its
        // record uses operatetype 3 rather than the 2 used for the new relation.
        assertEquals(2004, row(result, "hbos_reportingrelationhis", "bo", 5002).get("parent").getAsLong());
        assertEquals("3", row(result, "hbos_reportrelred", "reportrel", 5002).get("operatetype").getAsString());
        // The refused row leaves 5004 disabled and produces no operation record.
        assertEquals("0", row(result, "hbos_reportingrelation", "id", 5004).get("enable").getAsString());
        assertNull(row(result, "hbos_reportrelred", "reportrel", 5004));
    }

    @Test
    void enablingOverAnEnabledRelationAsksAndYesDisablesTheOldOne() {
        // 5002 is a disabled Dotted relation with no rival, and 5004 is a disabled Line relation
        // of 2002 that clashes with the enabled 5001.
        String ids = "ids:[5002, 5004]";
        // Without a confirmation answer the whole operation pauses for an interaction, so even the
        // unconflicted 5002 stays disabled.
        JsonObject asked = OperationRunner.run(run("enable", "", ids));
        assertEquals(SPONSOR, asked.getAsJsonObject("interaction").get("sponsor").getAsString());
        assertTrue(asked.getAsJsonObject("interaction").getAsJsonArray("messages").get(0).getAsString().startsWith("【Rep】已有【Line】类型汇报关系"));
        assertEquals("0", row(asked, "hbos_reportingrelation", "id", 5002).get("enable").getAsString());

        // The confirmation comes back as a variable holding a JSON string keyed by SPONSOR, and %s
        // is replaced with Yes or No.
        String answer = "variables:{interactionconfirmresult:'{\"" + SPONSOR + "\":\"%s\"}'}, ";
        JsonObject yes = OperationRunner.run(run("enable", "", String.format(answer, "Yes") + ids));
        // Yes disables the old Line relation 5001, enables 5004, writes 5004's enabled state into
        // its history and records operatetype 6.
        assertEquals("0", row(yes, "hbos_reportingrelation", "id", 5001).get("enable").getAsString());
        assertEquals("1", row(yes, "hbos_reportingrelation", "id", 5004).get("enable").getAsString());
        assertEquals("1", row(yes, "hbos_reportingrelationhis", "bo", 5004).get("enable").getAsString());
        assertEquals("6", row(yes, "hbos_reportrelred", "reportrel", 5004).get("operatetype").getAsString());

        JsonObject no = OperationRunner.run(run("enable", "", String.format(answer, "No") + ids));
        // No keeps 5001 and skips only the conflicting 5004, while 5002 is still enabled.
        assertEquals("1", row(no, "hbos_reportingrelation", "id", 5001).get("enable").getAsString());
        assertEquals("0", row(no, "hbos_reportingrelation", "id", 5004).get("enable").getAsString());
        assertEquals("1", row(no, "hbos_reportingrelation", "id", 5002).get("enable").getAsString());
    }

    @Test
    void enableRefusesRolesNotEnabledAndTwoRowsOfOneRoleAndType() {
        // Row 0 points 5002 at 2004, which is disabled. Rows 1 and 2 both end up as Dotted
        // relations of 2001, so each is refused with the same message and neither wins.
        JsonObject result = OperationRunner.run(run("enable", "", "data:[{id:5002, parent:2004}, {id:5004, role:2001, reportingtype:1020},"
                + " {role:2001, parent:2002, reportingtype:1020, enable:'0'}]"));
        assertEquals("0:上级角色【Intern】未启用，请启用后再试！\n1:Head 有多条 Dotted 汇报类型的数据，请手动确认要启用的数据\n"
                + "2:Head 有多条 Dotted 汇报类型的数据，请手动确认要启用的数据\n", messages(result));
        // With every row refused, no hbos_reportrelred table is created in the store at all.
        assertFalse(result.getAsJsonObject("store").has("hbos_reportrelred"));
    }

    @Test
    void disableStartsAVersionTodayButNotForTheLineRelationOfAPositionRole() {
        // 5003 is the Line relation of 2001, whose createtype '2' marks a role from a position, so
        // only 5003 is refused and 5001 is disabled.
        JsonObject result = OperationRunner.run(run("disable", "", "ids:[5001, 5003]"));
        assertEquals("1:岗位角色的行政汇报关系不可禁用\n", messages(result));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Disabling closes the current version 6001 with datastatus 2 and appends a new version at
        // index 1 that starts today with enable 0. The record for this uses operatetype 7.
        JsonObject closed = row(result, "hbos_reportingrelationhis", "id", 6001);
        assertEquals("2", closed.get("datastatus").getAsString());
        JsonObject current = rows(result, "hbos_reportingrelationhis").get(1);
        assertEquals(today, current.get("bsed").getAsString());
        assertEquals("0", current.get("enable").getAsString());
        assertEquals("7", row(result, "hbos_reportrelred", "reportrel", 5001).get("operatetype").getAsString());
        assertEquals("1", row(result, "hbos_reportingrelation", "id", 5003).get("enable").getAsString());
    }

    @Test
    void aFutureChangeWaitsBlocksFurtherChangesAndTakesEffectWhenDue() {
        // An enabledate of 2099-01-01 lies in the future, so the change is stored as a pending
        // version with datastatus 0, and the relation itself keeps parent 2001.
        JsonObject changed = OperationRunner.run(run("dochange", "", "data:[{id:5001, parent:2004, enabledate:'2099-01-01'}]"));
        JsonObject pending = rows(changed, "hbos_reportingrelationhis").get(1);
        assertEquals("0", pending.get("datastatus").getAsString());
        assertEquals(2001, row(changed, "hbos_reportingrelation", "id", 5001).get("parent").getAsLong());

        // This is a pending version of 5001, due on 2020-06-01, appended to the history through
        // extra.
        String due = ", {id:6002, bo:5001, role:2002, parent:2004, reportingtype:1010, enable:'1', bsed:'2020-06-01', datastatus:'0'}";
        // While a pending version exists, revise is refused, and the message quotes the pending
        // version's date.
        JsonObject refused = OperationRunner.run(run("revise", due, "data:[{id:5001, description:'x'}]"));
        assertEquals("0:2020-06-01已有待生效的变更，不能再进行新的变更\n", messages(refused));

        // doeffect makes the due version current. It closes 6001 on the day before the due
        // version's bsed, so 2020-06-01 minus one day gives 2020-05-31, and the relation takes
        // parent 2004.
        JsonObject effected = OperationRunner.run(run("doeffect", due, "ids:[5002]"));
        assertEquals("2020-05-31", row(effected, "hbos_reportingrelationhis", "id", 6001).get("bsled").getAsString());
        assertEquals("1", row(effected, "hbos_reportingrelationhis", "id", 6002).get("datastatus").getAsString());
        assertEquals(2004, row(effected, "hbos_reportingrelation", "id", 5001).get("parent").getAsLong());
    }

    @Test
    void reviseCorrectsTheCurrentVersionAndDeleteRemovesRelationsWithTheirVersions() {
        // revise corrects version 6001 in place, so the history still holds one row, now with
        // parent 2004, and the record uses operatetype 5.
        JsonObject revised = OperationRunner.run(run("revise", "", "data:[{id:5001, parent:2004}]"));
        assertEquals(1, rows(revised, "hbos_reportingrelationhis").size());
        assertEquals(2004, row(revised, "hbos_reportingrelationhis", "id", 6001).get("parent").getAsLong());
        assertEquals("5", row(revised, "hbos_reportrelred", "reportrel", 5001).get("operatetype").getAsString());

        // Here extra starts with '], ', which closes the history array and adds an
        // hbos_reportrelred table holding a record of 5001.
        JsonObject deleted = OperationRunner.run(run("delete", "], hbos_reportrelred:[{id:7001, reportrel:5001, operatetype:'2'}", "ids:[5001, 5002]"));
        assertTrue(deleted.get("success").getAsBoolean());
        assertNull(row(deleted, "hbos_reportingrelation", "id", 5001));
        assertNull(row(deleted, "hbos_reportingrelation", "id", 5002));
        // Deleting 5001 also removes its only version 6001, leaving the history empty.
        assertEquals(0, rows(deleted, "hbos_reportingrelationhis").size());
    }
}
