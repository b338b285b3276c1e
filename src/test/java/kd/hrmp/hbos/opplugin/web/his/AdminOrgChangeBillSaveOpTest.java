/*
 * Runs AdminOrgChangeBillSaveOp over a small in-memory store of organizations, their versions and
 * three change bills, and checks how each operation moves bills between states and what it writes.
 * Each call to run builds a fresh store, so a test sets the starting states of bills 9001 and 9002
 * through the two format arguments instead of carrying results from one call into the next. The
 * assertions read the returned JSON through the static helpers in Results, where a message line
 * begins with the failing row's position in the batch.
 */
package kd.hrmp.hbos.opplugin.web.his;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class AdminOrgChangeBillSaveOpTest {

    /**
     * The two %s placeholders become the billstatus of C1 and C2, while C3 is always 'A'. C1 takes
     * effect in the past (2023), C2 far in the future (2090), and C3 points at parent 250, which
     * is stored with enable '0'.
     */
    static final String STORE = "store:{hbos_adminorg:["
            + "{id:100000, number:'ROOT', name:'Group', adminorgtype:1010, establishmentdate:'2000-01-01', enable:'1'},"
            + "{id:250, number:'OLD', name:'Old', parent:100000, establishmentdate:'2000-01-01', enable:'0'},"
            + "{id:300, number:'HR', name:'HR', parent:100000, establishmentdate:'2020-01-01', enable:'1'},"
            + "{id:301, number:'LAW', name:'Law', parent:100000, establishmentdate:'2020-01-01', enable:'1'}],"
            + " haos_adminorghis:[{id:5001, bo:300, name:'HR', parent:100000, bsed:'2020-01-01', bsled:'2999-12-31', datastatus:'1'}],"
            + " haos_orgchangebill:["
            + "{id:9001, billno:'C1', billstatus:'%s', adminorg:300, number:'HR', name:'People', parent:100000, establishmentdate:'2020-01-01', effdt:'2023-01-01', changeoper:1020},"
            + "{id:9002, billno:'C2', billstatus:'%s', adminorg:301, number:'LAW', name:'Law', parent:300, establishmentdate:'2020-01-01', effdt:'2090-01-01', changeoper:1050},"
            + "{id:9003, billno:'C3', billstatus:'A', adminorg:301, number:'LAW', name:'Law', parent:250, establishmentdate:'2020-01-01', effdt:'2023-01-01'}]}";

    /**
     * The store text is formatted first, so the values for first and second must be plain status
     * codes without quotes. An empty string leaves the field as ''.
     */
    static JsonObject run(String op, String first, String second, String ids) {
        return OperationRunner.run("{entity:'haos_orgchangebill', operation:'" + op + "', plugin:'kd.hrmp.hbos.opplugin.web.his.AdminOrgChangeBillSaveOp', "
                + String.format(STORE, first, second) + ", ids:" + ids + "}");
    }

    /**
     * Reads the billstatus of one bill row; row is expected to find the bill in the result.
     */
    static String status(JsonObject result, long billId) {
        return row(result, "haos_orgchangebill", "id", billId).get("billstatus").getAsString();
    }

    @Test
    void submitAndChangeMakesValidBillsEffectiveOrPending() {
        JsonObject result = run("submitandchange", "A", "A", "[9001, 9002, 9003]");
        // Index 2 is the third id, 9003, refused because its parent 250 is not enabled. No message
        // appears for 9001 or 9002.
        assertEquals("2:上级行政组织必须为已启用状态！\n", messages(result));
        assertEquals("People", row(result, "hbos_adminorg", "id", 300).get("name").getAsString());
        // The old current version of organization 300 is marked '2' once the rename takes effect.
        assertEquals("2", row(result, "haos_adminorghis", "id", 5001).get("datastatus").getAsString());
        JsonObject law = row(result, "haos_adminorghis", "bo", 301);
        // The future-dated C2 is stored only as a version with datastatus '0' under parent 300,
        // while the organization row keeps parent 100000 until that date.
        assertEquals("0", law.get("datastatus").getAsString());
        assertEquals(300, law.get("parent").getAsLong());
        assertEquals(100000, row(result, "hbos_adminorg", "id", 301).get("parent").getAsLong());
        assertEquals("C", status(result, 9001));
        assertEquals("1", row(result, "haos_orgchangebill", "id", 9001).get("effectstatus").getAsString());
        assertEquals("0", row(result, "haos_orgchangebill", "id", 9002).get("effectstatus").getAsString());
        assertEquals("A", status(result, 9003));
        // The change event for operation 1050 holds the bill id (9002) as sourcebo, not the
        // organization id 301.
        assertEquals(9002, row(result, "haos_orgbillchgevent", "changeoper", 1050).get("sourcebo").getAsLong());
    }

    @Test
    void billsMoveThroughTheirStates() {
        // The second status is empty, yet submit still moves 9002 to 'B'.
        JsonObject submitted = run("submit", "A", "", "[9001, 9002]");
        assertEquals("B", status(submitted, 9001));
        assertEquals("B", status(submitted, 9002));
        // Submitting alone writes no version for organization 301.
        assertNull(row(submitted, "haos_adminorghis", "bo", 301));
        JsonObject unsubmitted = run("unsubmit", "B", "B", "[9001, 9002]");
        assertEquals("A", status(unsubmitted, 9001));
        // Bill 9002 starts at 'A' here and is still discarded along with 9001.
        JsonObject discarded = run("undochange", "B", "A", "[9001, 9002]");
        assertEquals("D", status(discarded, 9001));
        assertEquals("D", status(discarded, 9002));
        JsonObject audited = run("auditpass", "B", "B", "[9001, 9002]");
        assertEquals("C", status(audited, 9001));
        assertEquals("People", row(audited, "hbos_adminorg", "id", 300).get("name").getAsString());
        // A bill not yet submitted cannot be audited: nothing of the batch is written.
        JsonObject refused = run("auditpass", "B", "A", "[9001, 9002]");
        assertTrue(refused.get("error").getAsString().contains("单据C2的状态不允许此操作。"));
        assertEquals("B", status(refused, 9001));
        assertEquals("HR", row(refused, "hbos_adminorg", "id", 300).get("name").getAsString());
    }
}
