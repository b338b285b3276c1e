/*
 * Runs the team cooperation save plugin and its data validator through OperationRunner against a
 * shared store of admin orgs, org teams, one project team and two stored relations. It then checks
 * the resulting relation rows, history versions in hbos_teamcooprelhis, change events in
 * hbos_orgbillchgevent and messages. run takes the plugin's simple class name, so the same store
 * serves both TeamCoopRelSaveOp and TeamCoopRelDataSaveOp.
 */
package kd.hrmp.hbos.opplugin.web.teamcooprel;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class TeamCoopRelSaveOpTest {

    /** Orgs 100 (Head office), 200 (Sales), 400 (disabled); project team 300; relation 8001 100-200 Support disabled, 8002 enabled. */
    private static JsonObject run(String operation, String plugin, String rest) {
        // Relation 8001 has history version 9001, but 8002 has none. Org 300 exists only as a
        // project team, with orgtype 1020 and a start of 2022-03-01, and admin org 400 is
        // disabled.
        return OperationRunner.run("{entity:'hbos_teamcooprel', operation:'" + operation + "',"
                + " plugin:'kd.hrmp.hbos.opplugin.web.teamcooprel." + plugin + "', store:{"
                + " hbss_coopreltype:[{id:1, name:'Reporting'}, {id:2, name:'Support'}],"
                + " hbss_adminorg:[{id:100, name:'Head office'}, {id:200, name:'Sales'}],"
                + " hbss_orgteam:[{id:100, name:'Head office', orgtype:1010}, {id:200, name:'Sales', orgtype:1010}, {id:300, name:'Launch', orgtype:1020}],"
                + " hbos_adminorg:[{id:100, enable:'1', establishmentdate:'2020-01-01', effdt:'2020-01-01'},"
                + " {id:200, enable:'1', establishmentdate:'2021-01-01', effdt:'2021-01-01'}, {id:400, enable:'0'}],"
                + " hbos_projteambase:[{id:300, enable:'1', startdate:'2022-03-01'}],"
                + " hbos_teamcooprel:[{id:8001, org:100, cooporgteamid:200, coopreltypeid:2, enable:'0', startdate:'2020-01-01'},"
                + " {id:8002, org:200, cooporgteamid:300, coopreltypeid:1, enable:'1', startdate:'2022-06-01'}],"
                + " hbos_teamcooprelhis:[{id:9001, bo:8001, org:100, cooporgteamid:200, coopreltypeid:2, enable:'0', startdate:'2020-01-01',"
                + " bsed:'2020-01-01', bsled:'2999-12-31', datastatus:'1'}]}, " + rest + "}");
    }

    @Test
    void saveWritesNewAndModifiedRelationsWithHistoryAndRefusesARelationWithItself() {
        // Row 0 links org 100 with itself and is refused. Row 1 creates a 100-300 relation, and
        // row 2 changes 8001 to type 1 from 2023-02-01.
        JsonObject result = run("donothing_save", "TeamCoopRelSaveOp", "data:[{org:100, cooporgteamid:100, coopreltypeid:1},"
                + " {org:100, cooporgteamid:300, coopreltypeid:2, enable:'0', startdate:'2023-01-01'}, {id:8001, coopreltypeid:1, startdate:'2023-02-01'}]");
        assertEquals("0:不能与自己建立协作关系\n", messages(result));
        // The expected three rows are the two stored relations plus the one created by row 1.
        assertEquals(3, rows(result, "hbos_teamcooprel").size());
        List<JsonObject> his = rows(result, "hbos_teamcooprelhis");
        // Changing 8001 closes version 9001 on the day before the new start, so 2023-02-01 minus
        // one day gives 2023-01-31. The new version of 8001 comes last, with type 1.
        assertEquals("2023-01-31", his.get(0).get("bsled").getAsString());
        JsonObject created = his.get(1);
        // The created relation gets a current version with datastatus 1 even though it is saved
        // disabled.
        assertEquals(300, created.get("cooporgteamid").getAsLong());
        assertEquals("1", created.get("datastatus").getAsString());
        assertEquals(1, his.get(2).get("coopreltypeid").getAsLong());
        List<JsonObject> events = rows(result, "hbos_orgbillchgevent");
        // One event is written per saved relation, in row order. The first event points at the
        // created relation, and the second, for the change of 8001, uses operatetype 2.
        assertEquals(created.get("bo").getAsLong(), events.get(0).get("sourcebo").getAsLong());
        assertEquals("2", events.get(1).get("operatetype").getAsString());
    }

    @Test
    void aMirroredRelationOfTheSameTypeIsADuplicate() {
        // 200-100 Support mirrors the stored 100-200 Support relation 8001, so it counts as a
        // duplicate even though 8001 is disabled, and nothing is added.
        JsonObject result = run("donothing_save_new", "TeamCoopRelSaveOp", "data:[{org:200, cooporgteamid:100, coopreltypeid:2}]");
        assertEquals("0:Sales与Head office已存在团队协作类型为Support的协作关系，请重新设置！\n", messages(result));
        assertEquals(2, rows(result, "hbos_teamcooprel").size());
    }

    @Test
    void enableAndDisableChangeTheCurrentVersionAndRefuseTheStateTheRelationIsIn() {
        // 8002 is already enabled and is refused at index 0. 8001 is enabled by updating its
        // existing version 9001 rather than adding a new one, and its event uses operatetype 3.
        JsonObject enabled = run("donothing_enable_form", "TeamCoopRelSaveOp", "ids:[8002, 8001]");
        assertEquals("0:数据已为启用状态\n", messages(enabled));
        JsonObject version = rows(enabled, "hbos_teamcooprelhis").get(0);
        assertEquals("1", version.get("enable").getAsString());
        assertEquals("1", rows(enabled, "hbos_teamcooprel").get(0).get("enable").getAsString());
        assertEquals("3", rows(enabled, "hbos_orgbillchgevent").get(0).get("operatetype").getAsString());

        // This time 8001 is the one refused. Disabling 8002 writes a version for it after 9001,
        // since the store held none for 8002.
        JsonObject disabled = run("donothing_disable_form", "TeamCoopRelSaveOp", "ids:[8001, 8002]");
        assertEquals("0:数据已为禁用状态\n", messages(disabled));
        assertEquals("0", rows(disabled, "hbos_teamcooprel").get(1).get("enable").getAsString());
        assertEquals(8002, rows(disabled, "hbos_teamcooprelhis").get(1).get("bo").getAsLong());
    }

    @Test
    void theDataValidatorChecksTheOrgAndTheCooperatingTeam() {
        // Every case targets team 300 with type 2, and only the org and the start date vary. The
        // validator is run under several operation names.
        String rest = "data:[{org:%s, cooporgteamid:300, coopreltypeid:2, startdate:'%s'}]";
        // Org 999 is in no store table, and org 400 is disabled. Org 200 was established on
        // 2021-01-01, which is after the 2020-06-01 start.
        assertEquals("0:当前行政组织不存在\n", messages(run("donothing_save", "TeamCoopRelDataSaveOp", String.format(rest, 999, "2023-01-01"))));
        assertEquals("0:当前行政组织未启用\n", messages(run("donothing_save_new", "TeamCoopRelDataSaveOp", String.format(rest, 400, "2023-01-01"))));
        assertEquals("0:生效日期不能早于当前行政组织成立日期\n",
                messages(run("donothing_enable_form", "TeamCoopRelDataSaveOp", String.format(rest, 200, "2020-06-01"))));
        // 2022-01-01 is after org 200's establishment but before team 300's start of 2022-03-01.
        // 2022-04-01 satisfies both rules and yields no message.
        assertEquals("0:生效日期不能早于协作组织生效日期\n", messages(run("donothing_save", "TeamCoopRelDataSaveOp", String.format(rest, 200, "2022-01-01"))));
        assertEquals("", messages(run("donothing_save", "TeamCoopRelDataSaveOp", String.format(rest, 200, "2022-04-01"))));
    }
}
