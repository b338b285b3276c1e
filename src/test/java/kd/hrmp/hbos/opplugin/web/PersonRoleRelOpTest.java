/*
 * Runs the person-role relation save and delete plugins on one store holding a position, two roles
 * and three relations, one of which already has a history version. Save is expected to write
 * history only for the relation it syncs. Delete is expected to keep a relation that came from the
 * employee file on a role tied to a position.
 */
package kd.hrmp.hbos.opplugin.web;

import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class PersonRoleRelOpTest {

    /**
     * Role 2001 has createtype '2' and belongs to position 3001; role 2002 has neither. Relations
     * 7101 and 7103 come from 'erfile' and 7102 is manual. Only 7101 has a history row.
     */
    private static final String STORE = "store:{hbos_position:[{id:3001, name:'Sales head'}],"
            + " hbos_workroles:[{id:2001, name:'Sales head', createtype:'2', position:3001}, {id:2002, name:'Mentor', createtype:'1'}],"
            + " hbos_personrolerel:[{id:7101, person:11, role:2001, source:'erfile', index:1, startdate:'2020-01-01'},"
            + " {id:7102, person:12, role:2002, source:'manual', index:1, startdate:'2020-03-01'},"
            + " {id:7103, person:13, role:2002, source:'erfile', index:2, startdate:'2020-03-01'}],"
            + " hbos_personrolerelhis:[{id:7191, bo:7101, role:2001, index:1, bsed:'2020-01-01', datastatus:'1'}]}";

    @Test
    void saveSyncsTheFirstRelationWithItsNewIndexToHistory() {
        JsonObject result = OperationRunner.run("{entity:'hbos_personrolerel', operation:'save',"
                + " plugin:'kd.hrmp.hbos.opplugin.web.PersonRolerelSaveOp', " + STORE + ", data:[{id:7101, index:0}, {id:7102, index:3}]}");
        List<JsonObject> his = rows(result, "hbos_personrolerelhis");
        // There is still one history row: 7101's existing version 7191 takes the new index 0, and
        // nothing is written for 7102.
        assertEquals(1, his.size());
        assertEquals(0, his.get(0).get("index").getAsInt());
        assertEquals("erfile", his.get(0).get("source").getAsString());
        assertEquals("3", rows(result, "hbos_personrolerelchgevent").get(0).get("operatetype").getAsString());

        JsonObject first = OperationRunner.run("{entity:'hbos_personrolerel', operation:'saveandnew',"
                + " plugin:'kd.hrmp.hbos.opplugin.web.PersonRolerelSaveOp', " + STORE + ", data:[{id:7103, index:0}]}");
        // 7103 had no version, so a second row is added, dated from its start date and marked
        // current.
        JsonObject version = rows(first, "hbos_personrolerelhis").get(1);
        assertEquals(7103, version.get("bo").getAsLong());
        assertEquals("2020-03-01", version.get("bsed").getAsString());
        assertEquals("1", version.get("datastatus").getAsString());
    }

    @Test
    void deleteRefusesARelationFromTheEmployeeFileOnAPositionRole() {
        JsonObject result = OperationRunner.run("{entity:'hbos_personrolerel', operation:'delete',"
                + " plugin:'kd.hrmp.hbos.opplugin.web.PersonRoleRelDeleteOp', " + STORE + ", ids:[7101, 7102, 7103]}");
        JsonArray messages = result.getAsJsonArray("messages");
        // Only 7101 is refused, being from erfile on role 2001, which has a position; 7102 and
        // 7103 are deleted.
        assertEquals(1, messages.size());
        assertEquals(0, messages.get(0).getAsJsonObject().get("row").getAsInt());
        // The message names the position in brackets and ends with a space.
        assertEquals("当前人员仍在岗位【Sales head】下任职，不能失效 ", messages.get(0).getAsJsonObject().get("text").getAsString());
        List<JsonObject> left = rows(result, "hbos_personrolerel");
        assertEquals(1, left.size());
        assertEquals(7101, left.get(0).get("id").getAsLong());
    }
}
