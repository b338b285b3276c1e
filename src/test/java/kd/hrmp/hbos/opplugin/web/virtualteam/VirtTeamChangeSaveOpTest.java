/*
 * Submits virtual team change bills through VirtTeamChangeSaveOp. It checks how an adjustment
 * closes the current version, writes a new one and updates the team, its page row and a change
 * event, and which bills are refused. SAME repeats team 301's stored values, so a bill built from
 * it changes nothing unless a field is replaced. adjust adds the Adjust change operation 1030 to
 * the given teams store and joins the bills into the data array.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.TEAMS;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.day;
import static kd.hrmp.hbos.opplugin.web.virtualteam.VirtTeamRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class VirtTeamChangeSaveOpTest {

    private static final String SAME = "virtteam:301, number:'VT02', name:'Data', belongadminorg:100, establishmentdate:'2025-01-01', startdate:'2025-01-01'";

    private static JsonObject adjust(String teams, String... bills) {
        // Each bill body is a bare field list, so joining the bills with '}, {' and wrapping the
        // result in braces turns them into JSON objects.
        return run("submitandchange", "VirtTeamChangeSaveOp", "entity:'hbos_virtteamchgbill', store:{" + teams
                + ", hbss_changeoperate:[{id:1030, name:'Adjust'}]}, data:[{" + String.join("}, {", bills) + "}]");
    }

    @Test
    void anAdjustmentTakesEffectAsANewVersionAndOneThatChangesNothingIsRefused() {
        // Bill 0 equals the stored team and is refused, and bill 1 renames the team with effect
        // from 2026-07-01.
        JsonObject result = adjust(TEAMS, SAME + ", chgeffdate:'2026-07-01'",
                SAME.replace("'Data'", "'Data and AI'") + ", chgeffdate:'2026-07-01', changeoper:1030, changedesc:'renamed'");
        assertEquals("0:未发生数据变更\n", messages(result));
        // Version 320 is closed with a bsled on the day before the effective date, so 2026-07-01
        // minus one day gives 2026-06-30.
        JsonObject old = row(result, "hbos_virtteambasehis", "id", 320);
        assertEquals("2", old.get("datastatus").getAsString());
        assertEquals("2026-06-30", old.get("bsled").getAsString());
        JsonObject current = row(result, "hbos_virtteambasehis", "name", "Data and AI");
        assertEquals("1", current.get("datastatus").getAsString());
        assertEquals("2026-07-01", current.get("bsed").getAsString());
        assertEquals("Data and AI", row(result, "hbos_virtteambase", "id", 301).get("name").getAsString());
        // Page row 401 of team 301 takes the new name and description and links the created event,
        // while row 400 is untouched.
        JsonObject page = row(result, "hbos_virtteam", "id", 401);
        assertEquals("Data and AI", page.get("name").getAsString());
        assertEquals("renamed", page.get("changedesc").getAsString());
        JsonObject event = row(result, "hbos_virtteamchgevent", "id", page.get("event").getAsLong());
        assertEquals(1030, event.get("changeoper").getAsLong());
        assertEquals(301, event.get("sourcebo").getAsLong());
        assertEquals("Sales", row(result, "hbos_virtteam", "id", 400).get("name").getAsString());
    }

    @Test
    void aChangeInAReferenceOrADateCountsAndTheDateRulesRefuse() {
        // A different org reference or a different start date alone counts as a change, so neither
        // bill is refused.
        assertEquals("", messages(adjust(TEAMS, SAME.replace("belongadminorg:100", "belongadminorg:101"))));
        assertEquals("", messages(adjust(TEAMS, SAME.replace("startdate:'2025-01-01'", "startdate:'2025-02-01'"))));
        String renamed = SAME.replace("'Data'", "'Data and AI'");
        String disabled = TEAMS.replace("{id:301, number:'VT02', name:'Data', enable:'1'", "{id:301, number:'VT02', name:'Data', enable:'0'");
        assertEquals("0:仅支持已启用数据变更\n", messages(adjust(disabled, renamed)));
        // Replacing every 2025-01-01 moves both the establishment date and the start date to
        // tomorrow.
        assertEquals("0:成立日期不晚于当前日期，请重新选择\n",
                messages(adjust(TEAMS, renamed.replace("2025-01-01", day(1)))));
        // A disband date equal to the establishment date is refused, so the disband date must be
        // strictly later.
        assertEquals("0:解散日期需晚于成立日期，请重新选择\n", messages(adjust(TEAMS, renamed + ", disbanddate:'2025-01-01'")));
        assertEquals("0:生效日期需晚于成立日期，请重新选择\n",
                messages(adjust(TEAMS, renamed.replace("startdate:'2025-01-01'", "startdate:'2024-12-31'"))));
        assertEquals("0:变更生效日期需晚于成立日期，请重新选择\n", messages(adjust(TEAMS, renamed + ", chgeffdate:'2024-12-31'")));
        // Sales is already the name of another team in TEAMS.
        assertEquals("0:名称重复，请重新填写\n", messages(adjust(TEAMS, SAME.replace("'Data'", "'Sales'"))));
        // A refused bill writes no version, so the history keeps its single row.
        assertEquals(1, rows(adjust(disabled, renamed), "hbos_virtteambasehis").size());
    }
}
