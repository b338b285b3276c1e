package kd.hrmp.hbos.opplugin.web.projectteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class ProjRoleCptRelationOpTest {

    private static final String STORE = "store:{hbss_reportingtype:[{id:1, name:'Line'}],"
            + " hbos_projectroles:[{id:51, name:'Lead', enable:'1'}, {id:52, name:'Clerk', enable:'1'}, {id:53, name:'Surveyor', enable:'1'},"
            + " {id:54, name:'Guard', enable:'0'}, {id:56, name:'Driver', enable:'2'}],"
            + " hbos_projrolerelation:[{id:91, role:53, parent:51, reportingtype:1, enable:'1'}, {id:92, role:51, parent:52, reportingtype:1, enable:'2'},"
            + " {id:94, role:54, parent:56, reportingtype:1, enable:'2'}, {id:95, role:52, parent:53, reportingtype:1, enable:'0'}]},";

    static JsonObject run(String plugin, String rest) {
        return OperationRunner.run("{entity:'hbos_projrolerelation', plugin:'kd.hrmp.hbos.opplugin.web.projectteam." + plugin + "', "
                + STORE + rest + "}");
    }

    @Test
    void saveStoresNewRelationsNotYetEnabledAndRefusesOneThatExistsReversed() {
        JsonObject result = run("ProjRoleCptRelationSaveOp", "operation:'save', data:[{id:0, role:51, parent:56, reportingtype:1},"
                + " {id:0, role:51, parent:53, reportingtype:1}, {id:92, role:51, parent:52, reportingtype:1, enable:'2', disabledate:'2027-01-01'},"
                + " {id:94, role:54, parent:56, reportingtype:1}]");
        assertEquals(List.of("1:角色类型为【Line】的已存在，请重新设置协作信息", "3:【Guard】业务状态为【待启用】；【Driver】业务状态为【已禁用】。请启用后再试"),
                ProjTeamOpTest.messages(result));
        JsonObject saved = ProjTeamOpTest.rows(result, "hbos_projrolerelation").get(4).getAsJsonObject();
        assertEquals(56, saved.get("parent").getAsLong());
        assertEquals("2", ProjTeamOpTest.text(saved, "enable"));
        assertEquals(5, ProjTeamOpTest.rows(result, "hbos_projrolerelation").size());
        assertEquals("2027-01-01", ProjTeamOpTest.text(ProjTeamOpTest.row(result, "hbos_projrolerelation", 92), "disabledate"));
        JsonObject stale = run("ProjRoleCptRelationSaveOp", "operation:'save', data:[{id:91, role:53, parent:51, reportingtype:1}]");
        assertEquals(List.of("0:数据已修改，请刷新后再试"), ProjTeamOpTest.messages(stale));
    }

    @Test
    void enableAndDisableChangeTheStateOnlyOfRelationsThatCanTakeIt() {
        JsonObject enabled = run("ProjRoleCptRelationOp", "operation:'enable', ids:[92, 91, 94]");
        assertEquals(List.of("1:数据已为启用状态", "2:【Guard】业务状态为【待启用】；【Driver】业务状态为【已禁用】。请启用后再试"),
                ProjTeamOpTest.messages(enabled));
        JsonObject relation = ProjTeamOpTest.row(enabled, "hbos_projrolerelation", 92);
        assertEquals("1", ProjTeamOpTest.text(relation, "enable"));
        assertTrue(relation.has("enabledate"));
        assertEquals("2", ProjTeamOpTest.text(ProjTeamOpTest.row(enabled, "hbos_projrolerelation", 94), "enable"));
        JsonObject disabled = run("ProjRoleCptRelationOp", "operation:'disable', ids:[91, 95]");
        assertEquals(List.of("1:数据已为禁用状态"), ProjTeamOpTest.messages(disabled));
        assertEquals("0", ProjTeamOpTest.text(ProjTeamOpTest.row(disabled, "hbos_projrolerelation", 91), "enable"));
        assertTrue(ProjTeamOpTest.row(disabled, "hbos_projrolerelation", 91).has("disabledate"));
    }

    @Test
    void deleteRemovesTheRelations() {
        JsonObject result = run("RoleCptRelationDeleteOp", "operation:'delete', ids:[92, 94]");
        assertNull(ProjTeamOpTest.row(result, "hbos_projrolerelation", 92));
        assertNull(ProjTeamOpTest.row(result, "hbos_projrolerelation", 94));
        assertEquals(2, ProjTeamOpTest.rows(result, "hbos_projrolerelation").size());
    }
}
