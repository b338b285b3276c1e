/*
 * Drives the VirtTeamSaveOp save operation through the runner and checks both the rows it writes
 * and its messages, each prefixed by data row index. The first test covers what a new team
 * creates: base, page, struct, change event and first version. The second covers where names and
 * numbers must be unique. The third covers how page-cache entries switch a save to editing a
 * stored team, or supply the new team's id.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.TEAMS;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class VirtTeamSaveOpTest {

    /**
     * extra goes verbatim before store, so a non-empty value must end with a comma. data is the
     * inside of the data array, one object per row.
     */
    private static JsonObject save(String extra, String data) {
        return run("save", "VirtTeamSaveOp", "entity:'hbos_virtteam', " + extra + " store:{" + TEAMS + "}, data:[" + data + "]");
    }

    @Test
    void newTeamGetsIdEventAndFirstVersionWhileADuplicateNameIsRefused() {
        // Row 0 reuses the name of stored top-level team Sales under org 100 and is refused as row
        // 0. Row 1, Ops, is saved, so three base rows remain: 300, 301 and Ops.
        JsonObject result = save("", "{number:'VT03', name:'Sales', belongadminorg:100, startdate:'2026-03-01'},"
                + " {number:'VT04', name:'Ops', belongadminorg:100, startdate:'2026-03-01'}");
        assertEquals("0:同级虚拟团队“名称”已存在，请修改\n", messages(result));
        JsonObject team = row(result, "hbos_virtteambase", "name", "Ops");
        long id = team.get("id").getAsLong();
        JsonObject page = row(result, "hbos_virtteam", "name", "Ops");
        assertEquals(id, page.get("virtteam").getAsLong());
        // The page row links to its change event, whose operatetype must be "2". The new version
        // is found by bo id and must have datastatus "1" and bsed equal to the given startdate.
        JsonObject event = row(result, "hbos_virtteamchgevent", "id", page.get("event").getAsLong());
        assertEquals("2", event.get("operatetype").getAsString());
        JsonObject version = row(result, "hbos_virtteambasehis", "bo", id);
        assertEquals("1", version.get("datastatus").getAsString());
        assertEquals("2026-03-01", version.get("bsed").getAsString());
        assertNotNull(row(result, "hbos_virtteamstruct", "virtteam", id));
        assertEquals(3, rows(result, "hbos_virtteambase").size());
    }

    @Test
    void namesAreUniquePerLevelAndNumbersEverywhere() {
        // Used without TEAMS: team 302, named Child, sits under parent 300.
        String child = "hbos_virtteambase:[{id:302, number:'VT09', name:'Child', belongadminorg:100}], hbos_virtteamstruct:[{id:312, virtteam:302, parent:300}]";
        // Sales under org 101 raises no message, even though Sales exists under org 100.
        JsonObject otherOrg = save("", "{number:'VT05', name:'Sales', belongadminorg:101}");
        assertEquals("", messages(otherOrg));
        // Same name and parent 300 clashes with team 302. The same name under parent 301 passes,
        // so the name check compares siblings under one parent.
        JsonObject sameParent = run("save", "VirtTeamSaveOp", "entity:'hbos_virtteam', store:{" + child + "},"
                + " data:[{number:'VT06', name:'Child', parent:300, belongadminorg:100}]");
        assertEquals("0:同级虚拟团队“名称”已存在，请修改\n", messages(sameParent));
        JsonObject otherParent = run("save", "VirtTeamSaveOp", "entity:'hbos_virtteam', store:{" + child + "},"
                + " data:[{number:'VT06', name:'Child', parent:301, belongadminorg:100}]");
        assertEquals("", messages(otherParent));
        // Number VT01 clashes with stored team 300 even with a different name and no parent, which
        // yields only the number message.
        assertEquals("0:“编码”已存在，请修改\n", messages(save("", "{number:'VT01', name:'New', belongadminorg:100}")));
    }

    @Test
    void thePageCacheTurnsOnModifyModeAndSuppliesTheNewTeamsId() {
        // The variable virtteam_pageid names page p1, and the odvta cache entry for p1 sets its
        // operationStatus to modify.
        String modify = "variables:{virtteam_pageid:'p1'}, cache:{odvta:{'1.pagecacheoperationStatus.pageid.p1':'modify'}},";
        String edit = "{id:401, name:'Data', description:'analytics'}";
        // In modify mode, row id 401 edits stored team 301. The description reaches base row 301,
        // page row 401 and version row 320.
        JsonObject modified = save(modify, edit);
        assertEquals("", messages(modified));
        assertEquals("analytics", row(modified, "hbos_virtteambase", "id", 301).get("description").getAsString());
        assertEquals("analytics", row(modified, "hbos_virtteam", "id", 401).get("description").getAsString());
        assertEquals("analytics", row(modified, "hbos_virtteambasehis", "id", 320).get("description").getAsString());
        // Without the cache entry, the same row fails both the number check and the name check,
        // each reported for row 0.
        assertEquals("0:“编码”已存在，请修改\n0:同级虚拟团队“名称”已存在，请修改\n", messages(save("", edit)));
        // Modify mode still saves a second, new row (Ops) in the same call.
        assertNotNull(row(save(modify, edit + ", {number:'VT08', name:'Ops', belongadminorg:100}"), "hbos_virtteam", "name", "Ops"));
        // A virtteam id of 777 that has no stored base row is kept on the page row, and a first
        // version (datastatus "1") is written for bo 777.
        JsonObject unstored = save("", "{number:'VT08', name:'Ops', virtteam:777, belongadminorg:100}");
        assertEquals(777, row(unstored, "hbos_virtteam", "name", "Ops").get("virtteam").getAsLong());
        assertEquals("1", row(unstored, "hbos_virtteambasehis", "bo", 777).get("datastatus").getAsString());

        // The cache entry for page p2 under the virtteambaseid key supplies 777 as the new team's
        // id. The page row links to it, and a base row with id 777 is created.
        JsonObject cachedId = save("variables:{virtteam_pageid:'p2'}, cache:{odvta:{'1.pagecachehbos_virtteambase_virtteambaseid.pageid.p2':'777'}},",
                "{number:'VT07', name:'Ops', belongadminorg:100}");
        assertEquals(777, row(cachedId, "hbos_virtteam", "name", "Ops").get("virtteam").getAsLong());
        assertNotNull(row(cachedId, "hbos_virtteambase", "id", 777));
    }
}
