/*
 * Deletes positions through PositionDeleteOp on a small tree and checks that a deleted position
 * takes its versions, role, role versions, description and change record with it. A position whose
 * sub-position stays outside the batch and still points at it is kept, with a message.
 */
package kd.hrmp.hbos.opplugin.web;

import static kd.hrmp.hbos.opplugin.web.PositionRuns.run;
import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class PositionDeleteOpTest {

    /**
     * %s takes the text of the ids array.
     */
    private static final String SPEC = "{entity:'hbos_position', operation:'delete',"
            + " plugin:'kd.hrmp.hbos.opplugin.web.PositionDeleteOp', ids:%s}";

    /** Positions 400 (root), 410 and 420 under 400, 440 under 420, and 430; each with a version, role, description and record. */
    private static String store() {
        // Parent 0 marks a top-level position; 420 and 440 get no version, role, description or
        // record rows.
        StringBuilder positions = new StringBuilder();
        long[][] tree = {{400, 0}, {410, 400}, {420, 400}, {430, 0}, {440, 420}};
        for (long[] p : tree) {
            // The first entry gets no leading comma and every later one gets one.
            positions.append(positions.length() == 0 ? "" : ",").append(String.format(
                    "{id:%d, number:'D%d', name:'Pos%d', enable:'2', status:'A', adminorg:100, parent:%d}", p[0], p[0], p[0], p[1]));
        }
        // The text ends in a comma, which PositionRuns.run strips before parsing.
        return "hbos_position:[" + positions + "],"
                + "hbos_positionhis:[{id:401, bo:400}, {id:411, bo:410}, {id:431, bo:430}],"
                + "hbos_workroles:[{id:500, name:'R400', position:400}, {id:510, name:'R410', position:410}, {id:530, name:'R430', position:430}],"
                + "hbos_workroleshis:[{id:511, bo:510}, {id:531, bo:530}, {id:501, bo:500}],"
                + "haos_positiondesc:[{id:900, position:400}, {id:910, position:410}, {id:930, position:430}],"
                + "hbos_positionchangered:[{id:950, position:400}, {id:951, position:410}, {id:953, position:430}],";
    }

    @Test
    void deleteRemovesEveryTraceButRefusesAPositionWithSubsLeftBehind() {
        JsonObject result = run(String.format(SPEC, "[400, 410, 430]"), store());
        // The run succeeds even though row 0 is refused, because 420 stays outside the batch and
        // still names 400 as its parent.
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("0:D400: 被岗位“Pos420”引用为上级，请先修改岗位“Pos420”上级岗位或删除后重试\n", messages(result));
        // The position table is checked on its id column and the other tables on their position
        // column.
        for (String entity : new String[]{"hbos_position", "haos_positiondesc", "hbos_positionchangered", "hbos_workroles"}) {
            assertTrue(rows(result, entity, entity.equals("hbos_position") ? "id" : "position", 410).isEmpty(), entity);
            assertTrue(rows(result, entity, entity.equals("hbos_position") ? "id" : "position", 430).isEmpty(), entity);
            assertEquals(1, rows(result, entity, entity.equals("hbos_position") ? "id" : "position", 400).size(), entity);
        }
        // Version 411 and role version 531 go with their positions; 501 stays because role 500
        // belongs to the kept position 400.
        assertNull(row(result, "hbos_positionhis", 411));
        assertNull(row(result, "hbos_workroleshis", 531));
        assertNotNull(row(result, "hbos_workroleshis", 501));
    }

    @Test
    void subPositionsAreFollowedDownTheTree() {
        JsonObject grandchild = run(String.format(SPEC, "[400, 410, 420]"), store());
        // With 420 in the batch, 400 is not refused; 420 is, because 440 stays behind.
        assertEquals("2:D420: 被岗位“Pos440”引用为上级，请先修改岗位“Pos440”上级岗位或删除后重试\n", messages(grandchild));
        JsonObject whole = run(String.format(SPEC, "[400, 410, 420, 440]"), store());
        assertEquals("", messages(whole));
        // Only 430 is left.
        assertEquals(1, whole.getAsJsonObject("store").getAsJsonArray("hbos_position").size());
    }
}
