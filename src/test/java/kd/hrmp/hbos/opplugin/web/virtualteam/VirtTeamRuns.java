/*
 * Shared fixture for the virtual-team operation tests. It holds a store with admin orgs 100 and
 * 101 and two top-level teams (300 and 301), each with a struct row and a page row. Only 301 has a
 * stored version row. It also builds runner requests for plugins in this package, run as user
 * 1001.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import java.time.LocalDate;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

/** Runs of the virtual-team operations on two stored top-level teams of admin org 100. */
final class VirtTeamRuns {

    /**
     * Written with unquoted keys and single quotes, and without enclosing braces, so callers can
     * splice it into store:{...}. Team 300 has no hbos_virtteambasehis row, so tests look up
     * versions by bo id, not by position.
     */
    static final String TEAMS = "hbos_adminorg:[{id:100, name:'Group', enable:'1'}, {id:101, name:'Branch', enable:'1'}],"
            + " hbos_virtteambase:[{id:300, number:'VT01', name:'Sales', enable:'1', belongadminorg:100, establishmentdate:'2025-01-01', startdate:'2025-01-01'},"
            + " {id:301, number:'VT02', name:'Data', enable:'1', belongadminorg:100, establishmentdate:'2025-01-01', startdate:'2025-01-01'}],"
            + " hbos_virtteamstruct:[{id:310, virtteam:300, parent:0}, {id:311, virtteam:301, parent:0}],"
            + " hbos_virtteambasehis:[{id:320, bo:301, number:'VT02', name:'Data', belongadminorg:100, establishmentdate:'2025-01-01', startdate:'2025-01-01',"
            + " bsed:'2025-01-01', bsled:'2999-12-31', datastatus:'1'}],"
            + " hbos_virtteam:[{id:400, virtteam:300, number:'VT01', name:'Sales', enable:'1', belongadminorg:100},"
            + " {id:401, virtteam:301, number:'VT02', name:'Data', enable:'1', belongadminorg:100}]";

    private VirtTeamRuns() {
    }

    /**
     * plugin is the simple class name, and this package is prefixed to it. rest is spliced in
     * last, so it must be comma-separated key:value pairs with no trailing comma.
     */
    static JsonObject run(String op, String plugin, String rest) {
        return OperationRunner.run("{operation:'" + op + "', plugin:'kd.hrmp.hbos.opplugin.web.virtualteam." + plugin + "', user:1001, " + rest + "}");
    }

    /**
     * Gives yyyy-MM-dd offset from the system clock's today, so day(-1) is yesterday and results
     * vary with the run date.
     */
    static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }
}
