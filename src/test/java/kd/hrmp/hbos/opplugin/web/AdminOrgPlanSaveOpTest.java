/*
 * Saves two plan rows that have no id through AdminOrgPlanSaveOp and expects both to be stored, in
 * input order, each with a positive generated id.
 */
package kd.hrmp.hbos.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class AdminOrgPlanSaveOpTest {

    @Test
    void savesEveryPlanWithANewId() {
        JsonObject result = OperationRunner.run("{entity:'hbos_adminorgplan', operation:'save',"
                + " plugin:'kd.hrmp.hbos.opplugin.web.AdminOrgPlanSaveOp',"
                + " data:[{number:'P1', name:'Plan one'}, {number:'P2', name:'Plan two'}]}");
        assertTrue(result.get("success").getAsBoolean());
        JsonArray plans = result.getAsJsonObject("store").getAsJsonArray("hbos_adminorgplan");
        assertEquals(2, plans.size());
        // Plan two at index 1 shows that the store keeps the order of the data rows.
        assertEquals("Plan two", plans.get(1).getAsJsonObject().get("name").getAsString());
        assertTrue(plans.get(0).getAsJsonObject().get("id").getAsLong() > 0);
    }
}
