/*
 * Drives the admin-org operation plugins through AdminOrgOpsTest.run on a store described as JSON
 * text, then checks the returned messages and rows. Each store starts from AdminOrgOpsTest.ORGS,
 * changed by string replacement, plus extra entity arrays. Each message line begins with the
 * position, in the request's ids or data list, of the item it rejects, so "2:" in the enable case
 * refers to org 302.
 */
package kd.hrmp.hbos.opplugin.web;

import static kd.hrmp.hbos.opplugin.web.AdminOrgOpsTest.run;
import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class AdminOrgBillOpsTest {

    /**
     * Matches the yyyy-MM-dd form of bsed in the results, so versions written today can be
     * recognised.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * One current history version of org 301, open to 2999-12-31; the tests edit it by string
     * replacement.
     */
    static final String HIS = "haos_adminorghis:[{id:5001, bo:301, number:'LAW', name:'Law', parent:100000, adminorgtype:1040,"
            + " enable:'1', bsed:'2020-01-01', bsled:'2999-12-31', datastatus:'1'}]";

    @Test
    void enableAndDisableWriteTodaysVersionsAndFollowUps() {
        // Org 301 and its history are switched to disabled, and its reporting relation 6001 to
        // team 100000 is stored disabled, so enabling must reuse these rows.
        String store = AdminOrgOpsTest.ORGS.replace("id:301, number:'LAW', name:'Law', parent:100000, adminorgtype:1040, index:4, establishmentdate:'2020-01-01', enable:'1'",
                "id:301, number:'LAW', name:'Law', parent:100000, adminorgtype:1040, index:4, establishmentdate:'2020-01-01', enable:'0'")
                + ", " + HIS.replace("enable:'1'", "enable:'0'")
                + ", haos_adminorg:[{id:300, adminorg:300}, {id:301, adminorg:301}]"
                + ", hbos_teamcooprel:[{id:6001, org:301, cooporgteamid:100000, coopreltypeid:1010, enable:'0'}]";
        JsonObject enabled = run("hbos_adminorg", "enable", "AdminOrgEnableOp", store, "ids:[300, 301, 302]");
        assertEquals("2:上级行政组织必须为已启用状态！\n", messages(enabled));
        JsonObject law = row(enabled, "haos_adminorghis", "bo", 301);
        // The old version of 301 is marked "2" once the new one takes effect.
        assertEquals("2", law.get("datastatus").getAsString());
        // Orgs 300 and 301 each get one version starting today, enabled and current; 302 was
        // rejected.
        assertEquals(2, rows(enabled, "haos_adminorghis").stream().filter(r -> TODAY.equals(r.get("bsed").getAsString())
                && "1".equals(r.get("enable").getAsString()) && "1".equals(r.get("datastatus").getAsString())).count());
        JsonObject bill = row(enabled, "hbos_adminorgbill", "adminorg", 301);
        assertEquals(1070, bill.get("changeoper").getAsLong());
        // The second event row points back at the bill written for 301.
        assertEquals(bill.get("id").getAsLong(), rows(enabled, "haos_orgbillchgevent").get(1).get("sourcebo").getAsLong());
        // The existing relation is enabled in place, while org 300, which had none, gets a new one
        // to its parent 100000.
        assertEquals("1", row(enabled, "hbos_teamcooprel", "id", 6001).get("enable").getAsString());
        assertEquals(100000, row(enabled, "hbos_teamcooprel", "org", 300).get("cooporgteamid").getAsLong());
        // Only the never used org gets an org team and a strategy.
        assertEquals(1, rows(enabled, "hbss_orgteam").size());
        assertEquals(1010, row(enabled, "hbss_orgteam", "id", 300).get("orgtype").getAsLong());
        // The first recorded call receives one list holding org 300 with its parent.
        assertEquals("[[{\"id\":300,\"parent\":100000}]]", enabled.getAsJsonArray("calls").get(0).getAsJsonObject().get("args").toString());

        // Org types 1010 become 1020 in this store, and orgs 301 and 302 each have an enabled work
        // group.
        JsonObject disabled = run("hbos_adminorg", "disable", "AdminOrgEnableOp", AdminOrgOpsTest.ORGS.replace("adminorgtype:1010", "adminorgtype:1020") + ", " + HIS
                        + ", hbos_teamcooprel:[{id:6001, org:301, cooporgteamid:100000, coopreltypeid:1010, enable:'1'}]"
                        + ", hbos_workgroup:[{id:8001, adminorg:301, enable:'1'}, {id:8002, adminorg:302, enable:'1'}]",
                "ids:[100000, 301]");
        // Org 100000 is refused because it still has enabled children; 301 goes through.
        assertEquals("0:存在已启用的下级行政组织，不能禁用！\n", messages(disabled));
        assertEquals("0", row(disabled, "hbos_adminorg", "id", 301).get("enable").getAsString());
        assertEquals(1040, row(disabled, "hbos_adminorgbill", "adminorg", 301).get("changeoper").getAsLong());
        assertEquals("0", row(disabled, "hbos_teamcooprel", "id", 6001).get("enable").getAsString());
        assertEquals("0", row(disabled, "hbos_workgroup", "id", 8001).get("enable").getAsString());
        // 302 was not in the request, so its work group stays enabled.
        assertEquals("1", row(disabled, "hbos_workgroup", "id", 8002).get("enable").getAsString());
        assertEquals("disableStrategy", disabled.getAsJsonArray("calls").get(0).getAsJsonObject().get("method").getAsString());
    }

    @Test
    void billSaveCreatesModifiesAndSchedulesOrgs() {
        // Org 301 already has bill 7001, so saving data for 301 must update that bill rather than
        // add one.
        String store = AdminOrgOpsTest.ORGS + ", " + HIS
                + ", hbos_adminorgbill:[{id:7001, adminorg:301, number:'LAW', name:'Law', parent:100000, effectstatus:'1'}]";
        // Four rows: a new org with a past date, a rename of 301, a new org dated in the future,
        // and a rename of 300 that reuses number LAW and puts an underscore in the name.
        JsonObject result = run("hbos_adminorgbill", "save", "AdminOrgBillSaveOp", store,
                "data:[{number:'FIN', name:'Finance', parent:100000, adminorgtype:1040, establishmentdate:'2024-01-01', effdt:'2024-01-01'},"
                        + "{adminorg:301, number:'LAW', name:'Legal', parent:100000, establishmentdate:'2020-01-01', effdt:'2020-01-01'},"
                        + "{number:'RND', name:'Research', parent:100000, establishmentdate:'2024-01-01', effdt:'2090-01-01'},"
                        + "{adminorg:300, number:'LAW', name:'H_R', parent:100000, establishmentdate:'2020-01-01', effdt:'2020-01-01'}]");
        // Both errors belong to the fourth row, and neither stops the other rows.
        assertEquals("3:编码重复，请重新输入！\n3:名称不能包含_保留字符，请重新输入！\n", messages(result));
        assertEquals("Legal", row(result, "hbos_adminorgbill", "id", 7001).get("name").getAsString());
        // The rename reaches the bill, the existing history row 5001 and the org itself.
        assertEquals("Legal", row(result, "haos_adminorghis", "id", 5001).get("name").getAsString());
        assertEquals("Legal", row(result, "hbos_adminorg", "id", 301).get("name").getAsString());
        JsonObject fin = rows(result, "hbos_adminorgbill").stream().filter(r -> "FIN".equals(r.get("number").getAsString())).findFirst().get();
        // A past effective date gives a current version, "1"; the 2090 date of RND gives "0".
        assertEquals("1", row(result, "haos_adminorghis", "bo", fin.get("adminorg").getAsLong()).get("datastatus").getAsString());
        JsonObject rnd = rows(result, "hbos_adminorgbill").stream().filter(r -> "RND".equals(r.get("number").getAsString())).findFirst().get();
        assertEquals("0", row(result, "haos_adminorghis", "bo", rnd.get("adminorg").getAsLong()).get("datastatus").getAsString());
        assertEquals("HR", row(result, "hbos_adminorg", "id", 300).get("name").getAsString());
    }

    @Test
    void billDeleteRemovesHistoryAndBillsOfDraftOrgsOnly() {
        // Each org has one history row and one bill; org 300 also has a structure history row.
        String store = AdminOrgOpsTest.ORGS + ", haos_adminorghis:[{id:5001, bo:301}, {id:5002, bo:300}, {id:5003, bo:302}]"
                + ", haos_adminstructhis:[{id:5101, bo:300}], hbos_adminorgbill:[{id:7001, adminorg:301}, {id:7002, adminorg:300}, {id:7003, adminorg:302}]";
        JsonObject result = run("hbos_adminorg", "delete", "AdminOrgBillDeleteOp", store, "ids:[300, 301, 302]");
        // Org 301 is refused; 300 and 302 are deleted with their history, bills and structure
        // history.
        assertEquals("1:只有暂存且待启用数据可删除！\n", messages(result));
        assertEquals(1, rows(result, "haos_adminorghis").size());
        assertNotNull(row(result, "hbos_adminorgbill", "adminorg", 301));
        assertNull(row(result, "hbos_adminorgbill", "adminorg", 300));
        assertNull(row(result, "hbos_adminorgbill", "adminorg", 302));
        assertEquals(0, rows(result, "haos_adminstructhis").size());
    }
}
