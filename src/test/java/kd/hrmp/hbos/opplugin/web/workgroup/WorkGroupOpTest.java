/*
 * Tests the work-group save plugin and the group-member plugin through the runner, all against one
 * fixed store built by run(). That store holds org team 100 of org type 1010, and group 4001
 * (WG01) under it with open version 4901. It also holds member 4101 (person 11) with open version
 * 4191. The tests check refusal messages, each prefixed by data row index, together with the
 * group, member, version and change-event rows left afterwards.
 */
package kd.hrmp.hbos.opplugin.web.workgroup;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class WorkGroupOpTest {

    /** Group 4001 "Payroll crew" (WG01) under org team 100 with member 4101 (person 11) since 2020. */
    private static JsonObject run(String entity, String operation, String plugin, String rest) {
        // entity, operation and plugin vary per test, and the plugin is named by simple class name
        // in this package. rest follows the store and must hold the remaining key:value pairs,
        // usually data.
        return OperationRunner.run("{entity:'" + entity + "', operation:'" + operation + "',"
                + " plugin:'kd.hrmp.hbos.opplugin.web.workgroup." + plugin + "', store:{"
                + " hbss_orgtype:[{id:1010, number:'1010_S'}], hbss_orgteam:[{id:100, orgtype:1010}],"
                + " hbos_workgroup:[{id:4001, number:'WG01', name:'Payroll crew', adminorg:100, startdate:'2020-01-01', enable:'1'}],"
                + " hbos_workgrouphis:[{id:4901, bo:4001, name:'Payroll crew', bsed:'2020-01-01', bsled:'2999-12-31', datastatus:'1'}],"
                + " hbos_groupperson:[{id:4101, workgroup:4001, person:11, startdate:'2020-01-01', task:'Audit', groperstatus:'1'}],"
                + " hbos_grouppersonhis:[{id:4191, bo:4101, person:11, task:'Audit', bsed:'2020-01-01', bsled:'2999-12-31', datastatus:'1'}]}, "
                + rest + "}");
    }

    @Test
    void newGroupsTakeEffectAndADuplicateNumberUnderTheOrgIsRefused() {
        // Rows 0 and 2 reuse number WG01 of stored group 4001 under org 100, so both are refused.
        // Only WG02 is added, leaving two group rows.
        JsonObject result = run("hbos_workgroup", "save", "WorkGroupSaveOp", "data:[{number:'WG01', name:'Tax crew', adminorg:100},"
                + " {number:'WG02', name:'Benefits crew', adminorg:100, startdate:'2021-01-01'}, {number:'WG01', name:'Audit crew', adminorg:100}]");
        assertEquals("0:当前行政组织下已有编码为【WG01】的工作小组，请修改！\n2:当前行政组织下已有编码为【WG01】的工作小组，请修改！\n", messages(result));
        assertEquals(2, rows(result, "hbos_workgroup").size());
        // The second version row belongs to WG02 and starts on its startdate, 2021-01-01. The
        // change event names hbos_workgroup as its source entity.
        JsonObject version = rows(result, "hbos_workgrouphis").get(1);
        assertEquals(rows(result, "hbos_workgroup").get(1).get("id"), version.get("bo"));
        assertEquals("2021-01-01", version.get("bsed").getAsString());
        assertEquals("hbos_workgroup", rows(result, "hbos_workgroupchgevent").get(0).get("sourceentity").getAsString());
    }

    @Test
    void storedGroupsAreRevisedAndADuplicateNameIsRefused() {
        // Row 0 is new and reuses the name of group 4001, so it is refused. Row 1 renames 4001
        // itself. Afterwards only one version row exists, and it carries the new name.
        JsonObject result = run("hbos_workgroup", "saveandnew", "WorkGroupSaveOp", "data:[{number:'WG09', name:'Payroll crew', adminorg:100},"
                + " {id:4001, name:'Payroll and tax crew'}]");
        assertEquals("0:当前行政组织下已有名称为【Payroll crew】的工作小组，请修改！\n", messages(result));
        assertEquals(1, rows(result, "hbos_workgrouphis").size());
        assertEquals("Payroll and tax crew", rows(result, "hbos_workgrouphis").get(0).get("name").getAsString());
        assertEquals("Payroll and tax crew", rows(result, "hbos_workgroup").get(0).get("name").getAsString());
    }

    @Test
    void membersAreAddedNowOrPendingAndChangedMembersGetANewVersion() {
        // Member 4101 (person 11) changes its task as of 2021-01-01. Person 12 joins on a past
        // date and person 13 on a future date.
        JsonObject result = run("hbos_workgroupperson", "save", "GroupPersonOp", "data:[{workgroup:4001, entryentity:["
                + " {id:4101, groupperson:11, startdate:'2021-01-01', task:'Close', groperstatus:'1'},"
                + " {groupperson:12, startdate:'2020-06-01', groperstatus:'1'}, {groupperson:13, startdate:'2099-01-01', groperstatus:'1'}]}]");
        // Changing 4101 on 2021-01-01 closes its open version the day before, on 2020-12-31.
        assertEquals("2020-12-31", rows(result, "hbos_grouppersonhis").get(0).get("bsled").getAsString());
        JsonArray his = result.getAsJsonObject("store").getAsJsonArray("hbos_grouppersonhis");
        // Four version rows remain: the closed one plus three new. Each loop step joins person id
        // and datastatus, so "121 130 111" means person 12 has status 1, person 13 (future start)
        // has status 0, and person 11's new version has status 1.
        assertEquals(4, his.size());
        String statuses = "";
        for (int i = 1; i < 4; i++) {
            statuses += his.get(i).getAsJsonObject().get("person").getAsLong() + his.get(i).getAsJsonObject().get("datastatus").getAsString() + " ";
        }
        assertEquals("121 130 111 ", statuses);
        assertEquals("Close", rows(result, "hbos_groupperson").get(0).get("task").getAsString());
        // The third member row, for person 13, gets index 999.
        assertEquals(999, rows(result, "hbos_groupperson").get(2).get("index").getAsInt());

        // A member with no startdate is refused with the empty-join-date message, and no member
        // row is added, leaving only 4101.
        JsonObject refused = run("hbos_workgroupperson", "save", "GroupPersonOp", "data:[{workgroup:4001, entryentity:[{groupperson:12}]}]");
        assertEquals("0:小组成员加入日期不能为空\n", messages(refused));
        assertEquals(1, refused.getAsJsonObject("store").getAsJsonArray("hbos_groupperson").size());

        // One group with one member on 2020-06-01, filled by String.format with the person id.
        String member = "{workgroup:4001, entryentity:[{groupperson:%s, startdate:'2020-06-01', groperstatus:'1'}]}";
        // Only the middle group (data index 1) lacks a date, and it alone is refused. Members 14
        // and 15 are still added, which with 4101 gives three member rows.
        JsonObject batch = run("hbos_workgroupperson", "save", "GroupPersonOp", "data:[" + String.format(member, 14)
                + ", {workgroup:4001, entryentity:[{groupperson:12}]}, " + String.format(member, 15) + "]");
        assertEquals("1:小组成员加入日期不能为空\n", messages(batch));
        assertEquals(3, rows(batch, "hbos_groupperson").size());
    }
}
