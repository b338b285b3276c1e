/*
 * Builds the store for the position tests and runs one operation on it. run parses the fixed orgs
 * and role types and appends the caller's rows. It then adds four linked rows for each tuple made
 * by p and passes the spec, with that store, to OperationRunner. Ids follow fixed offsets, so
 * tests can name a position's role and versions directly.
 */
package kd.hrmp.hbos.opplugin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.runner.OperationRunner;

/** Runs an operation through the runner. */
public final class PositionRuns {

    /** An enabled org 100 established 2020-01-01, a disabled org 200, role types 1010 (charge) and 1020. */
    static final String ORGS = "hbos_adminorg:[{id:100, name:'HQ', enable:'1', establishmentdate:'2020-01-01'},"
            + "{id:200, name:'Old', enable:'0', establishmentdate:'2020-01-01'}],"
            + "hbss_roletype:[{id:1010, name:'Charge'}, {id:1020, name:'Member'}],";

    private PositionRuns() {
    }

    /** Runs the spec on a store of ORGS, the given extra rows and the given positions. */
    public static JsonObject run(String spec, String rows, Object[]... positions) {
        // Dropping a trailing comma lets callers pass rows with or without one; Gson's lenient
        // parsing accepts the unquoted keys and single quotes.
        JsonObject store = JsonParser.parseString("{" + (ORGS + rows).replaceAll(",\\s*$", "") + "}").getAsJsonObject();
        for (Object[] p : positions) {
            // The casts need the boxed Long and Boolean values that p produces; an Integer in a
            // long slot would throw ClassCastException.
            position(store, (Long) p[0], (String) p[1], (String) p[2], (Long) p[3], (Long) p[4], (Boolean) p[5]);
        }
        JsonObject json = JsonParser.parseString(spec).getAsJsonObject();
        json.add("store", store);
        return OperationRunner.run(json);
    }

    /** Position id (role id + 1000) with its role, and a current version of both dated 2026-03-01. */
    public static Object[] p(long id, String name, String enable, long org, long roleType, boolean main) {
        return new Object[]{id, name, enable, org, roleType, main};
    }

    private static void position(JsonObject store, long id, String name, String enable, long org, long roleType, boolean main) {
        String common = String.format("name:'%s', enable:'%s', adminorg:%d, roletype:%d, mainpeoincharge:%s", name, enable, org, roleType, main);
        // For id 310 this writes position 310 (number N310, role 1310), version 311, role 1310
        // numbered R310 and role version 1311, all with the same start and current status '1'.
        add(store, "hbos_position", String.format("{id:%d, number:'N%d', status:'C', effdt:'2026-03-01', workrole:%d, rolename:'%s', %s}",
                id, id, id + 1000, name, common));
        add(store, "hbos_positionhis", String.format("{id:%d, bo:%d, bsed:'2026-03-01', datastatus:'1', %s}", id + 1, id, common));
        add(store, "hbos_workroles", String.format("{id:%d, number:'R%d', position:%d, startdate:'2026-03-01', %s}", id + 1000, id, id, common));
        add(store, "hbos_workroleshis", String.format("{id:%d, bo:%d, bsed:'2026-03-01', datastatus:'1', %s}", id + 1001, id + 1000, common));
    }

    private static void add(JsonObject store, String entity, String row) {
        // Rows passed to run are already in place, so these rows go after any existing ones for
        // the same entity.
        if (!store.has(entity)) {
            store.add(entity, new JsonArray());
        }
        store.getAsJsonArray(entity).add(JsonParser.parseString(row));
    }
}
