/*
 * Drives the project-team plugins (save, enable, delete, discard with its confirm step, and change
 * save) against one store holding a project, four teams in a tree, their structure rows, page
 * rows, versions, roles and cooperation relations. Each run builds the store again, and the entity
 * plus the middle part of the plugin name choose the operation. Page state such as a pre-allocated
 * id or the operation status is passed through a cache entry keyed by the page id. Messages are
 * checked by row index, and some tests reorder ids to show the index follows batch position.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static kd.hrmp.hbos.opplugin.web.Results.rows;
import static kd.hrmp.hbos.opplugin.web.Results.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class ProjTeamOpTest {

    /**
     * Team 41 is the preset root, 42 and 43 sit under it, and 45 sits under 43; struct long
     * numbers add one three-digit segment per level. Teams 42 and 45 are stored with enable '2',
     * and only 42 and 43 have page rows (72, 73) and versions (92, 93).
     */
    private static final String STORE = "store:{hbos_project:[{id:300, name:'Harbour', department:100}], hbss_changeoperate:[{id:1030}],"
            + " hbos_projteambase:[{id:41, number:'T1', name:'Bridge', enable:'1', project:300, issyspreset:true, startdate:'2026-01-05', establishmentdate:'2026-01-05'},"
            + " {id:42, number:'T2', name:'Tunnel', enable:'2', project:300, parent:41, startdate:'2026-03-01', establishmentdate:'2026-03-01'},"
            + " {id:43, number:'T3', name:'Drainage', enable:'1', project:300, parent:41, startdate:'2026-03-01', establishmentdate:'2026-03-01'},"
            + " {id:45, number:'T5', name:'Lining', enable:'2', project:300, parent:43, startdate:'2026-04-01', establishmentdate:'2026-04-01'}],"
            + " hbos_projteamstruct:[{id:81, projteam:41, project:300, structlongnumber:'001'}, {id:82, projteam:42, parent:41, project:300, structlongnumber:'001002'},"
            + " {id:83, projteam:43, parent:41, project:300, structlongnumber:'001003'}, {id:85, projteam:45, parent:43, project:300, structlongnumber:'001003005'}],"
            + " hbos_projteamstructhis:[{id:182, bo:42, projteam:42, parent:41, structlongnumber:'001002', datastatus:'1'},"
            + " {id:183, bo:43, projteam:43, parent:41, structlongnumber:'001003', datastatus:'1'}, {id:185, bo:45, projteam:45, parent:43, structlongnumber:'001003005', datastatus:'1'}],"
            + " hbos_projteam:[{id:72, projteam:42, number:'T2', name:'Tunnel', enable:'2', project:300, parent:41, startdate:'2026-03-01'},"
            + " {id:73, projteam:43, number:'T3', name:'Drainage', enable:'1', project:300, parent:41, startdate:'2026-03-01'}],"
            + " hbos_projteambasehis:[{id:92, bo:42, name:'Tunnel', enable:'2', bsed:'2026-03-01', datastatus:'1'}, {id:93, bo:43, name:'Drainage', enable:'1', bsed:'2026-03-01', datastatus:'1'}],"
            + " hbos_projectroles:[{id:50, projteam:41, enable:'1', isdutypers:true}, {id:51, projteam:43, enable:'1'}, {id:55, projteam:45, enable:'0'}],"
            + " hbos_teamcooprel:[{id:91, org:42, cooporgteamid:41, enable:'1'}, {id:93, org:43, cooporgteamid:41, enable:'1'}, {id:95, org:45, cooporgteamid:43, enable:'1'}]},";

    /**
     * The plugin class is ProjTeam followed by op and Op, and user 7 is fixed for every run.
     */
    static JsonObject run(String entity, String op, String rest) {
        return OperationRunner.run("{entity:'" + entity + "', plugin:'kd.hrmp.hbos.opplugin.web.projectteam.ProjTeam" + op + "Op', user:7,"
                + STORE + rest + "}");
    }

    @Test
    void saveGivesANewTeamItsCachedIdAndFirstVersionAndRefusesAChineseNumber() {
        // The cache holds 46 for page p, and the new team's base row takes that id.
        JsonObject result = run("hbos_projteam", "Save", "operation:'save', variables:{pageId:'p'}, cache:{hbos:{'1.pagecachehbos_projteambaseprojteambaseid.pageid.p':46}},"
                + " data:[{number:'T6', name:'Shaft', enable:'2', project:300, parent:41, startdate:'2026-05-01'},"
                + " {number:'团队7', name:'Pumps', project:300, parent:41}]");
        // Row 1's number contains Chinese characters and is refused, so only row 0 is written.
        assertEquals("1:请输入英文、数字或特殊字符\n", messages(result));
        assertEquals("Shaft", text(row(result, "hbos_projteambase", 46), "name"));
        JsonObject event = rows(result, "hbos_projteamchgevent").get(0);
        assertEquals(46, event.get("sourcebo").getAsLong());
        // Index 2 is the new page row after stored 72 and 73, and it links both to base 46 and to
        // the event just written.
        JsonObject page = rows(result, "hbos_projteam").get(2);
        assertEquals(46, page.get("projteam").getAsLong());
        assertEquals(event.get("id").getAsLong(), page.get("event").getAsLong());
        JsonObject version = rows(result, "hbos_projteambasehis").get(2);
        // The first version starts on the team's startdate, 2026-05-01.
        assertEquals("2026-05-01", text(version, "bsed"));
        assertEquals("1", text(version, "datastatus"));
        assertEquals(41, rows(result, "hbos_projteamstruct").get(4).get("parent").getAsLong());
        // Without the cache entry, the event's sourcebo and the page row's projteam still carry
        // the same generated id.
        JsonObject fresh = run("hbos_projteam", "Save", "operation:'save', data:[{number:'T6', name:'Shaft', project:300, parent:41}]");
        assertEquals(rows(fresh, "hbos_projteamchgevent").get(0).get("sourcebo"), rows(fresh, "hbos_projteam").get(2).get("projteam"));
    }

    @Test
    void saveRefusesASiblingNameASecondRootAndEditsOfStartedTeams() {
        String save = "operation:'save', data:[%s]";
        // Drainage is already the name of 43 under parent 41.
        assertEquals("0:同级项目团队“名称”已存在，请修改\n",
                messages(run("hbos_projteam", "Save", String.format(save, "{number:'T6', name:'Drainage', project:300, parent:41}"))));
        // A team with no parent in project 300 would be a second root beside Bridge.
        assertEquals("0:项目【Harbour】已存在根项目团队【Bridge】，请重新选择。\n",
                messages(run("hbos_projteam", "Save", String.format(save, "{number:'T6', name:'Ferry', project:300}"))));
        String saveAndNew = "variables:{pageId:'p'}, cache:{hbos:{'1.pagecacheoperationStatus.pageid.p':'saveandnew'}}, " + save;
        // The saveandnew status in the cache does not lift the one-root rule.
        assertEquals("0:项目【Harbour】已存在根项目团队【Bridge】，请重新选择。\n",
                messages(run("hbos_projteam", "Save", String.format(saveAndNew, "{number:'T6', name:'Ferry', project:300}"))));
        assertEquals("0:所属项目不能为空！\n",
                messages(run("hbos_projteam", "Save", String.format(save, "{number:'T6', name:'Ferry', parent:41}"))));
        // The modify status makes row 0 and row 1 edits of stored page rows 72 and 73.
        String modify = "variables:{pageId:'p'}, cache:{hbos:{'1.pagecacheoperationStatus.pageid.p':'modify'}}, " + save;
        JsonObject edited = run("hbos_projteam", "Save", String.format(modify, "{id:72, name:'Tunnel and shafts'}, {id:73, name:'Drains'},"
                + " {number:'T5', projteam:45, name:'Lining works', project:300, parent:43}"));
        // Team 43 is enabled, so its edit at index 1 is refused and base 43 keeps Drainage. Team
        // 42 (enable '2') is renamed in its current version 92 and its page row.
        assertEquals("1:数据已被修改，请刷新页面！\n", messages(edited));
        assertEquals("Tunnel and shafts", text(row(edited, "hbos_projteambasehis", 92), "name"));
        assertEquals("Tunnel and shafts", text(row(edited, "hbos_projteam", 72), "name"));
        assertEquals("Drainage", text(row(edited, "hbos_projteambase", 43), "name"));
        assertEquals("Lining works", text(row(edited, "hbos_projteambase", 45), "name"));
        // A page row naming existing team 45 renames that base instead of adding one, so there are
        // still 4 base rows.
        assertEquals(45, rows(edited, "hbos_projteam").get(2).get("projteam").getAsLong());
        assertEquals(4, rows(edited, "hbos_projteambase").size());
    }

    @Test
    void enableVersionsTheTeamsAddsOrgTeamsAndPresetRolesAndMergesTheirMessages() {
        // The ids are page rows, 72 for team 42 and 73 for the already enabled team 43.
        JsonObject result = run("hbos_projteam", "Enable", "operation:'enable', variables:{pageId:'p'}, cache:{hbos:{'1.pagecacheoperationStatus.pageid.p':'enable'}},"
                + " ids:[72, 73]");
        assertEquals("1:数据已被修改，请刷新页面！\n", messages(result));
        assertEquals("1", text(row(result, "hbos_projteambase", 42), "enable"));
        // Enabling supersedes version 92 with state '2'.
        assertEquals("2", text(row(result, "hbos_projteambasehis", 92), "datastatus"));
        JsonObject orgTeam = rows(result, "hbss_orgteam").get(0);
        // The org team row reuses team id 42 and takes team 41 as its parent.
        assertEquals(42, orgTeam.get("id").getAsLong());
        assertEquals(1020, orgTeam.get("orgtype").getAsLong());
        assertEquals(41, orgTeam.get("parent").getAsLong());
        // Index 3 follows the three stored roles. The preset role is source '2', a duty person and
        // enabled, with one version.
        JsonObject preset = rows(result, "hbos_projectroles").get(3);
        assertEquals(42, preset.get("projteam").getAsLong());
        assertEquals("2", text(preset, "source"));
        assertTrue(preset.get("isdutypers").getAsBoolean());
        assertEquals("1", text(preset, "enable"));
        assertEquals(1, rows(result, "hbos_projectroleshis").size());

        JsonObject again = run("hbos_projteambase", "Enable", "operation:'enable', ids:[41, 45]");
        // The message has no row index. Team 41 already has duty role 50, so only team 45 gets a
        // preset role, bringing the count from 3 to 4.
        assertEquals("null:项目团队【Bridge】已有负责人角色，未生成预置角色。\n", messages(again));
        assertEquals(4, rows(again, "hbos_projectroles").size());
        assertEquals(2, rows(again, "hbss_orgteam").size());
    }

    @Test
    void deleteRemovesTheTeamWithItsPartsButNotAParentOrAPresetTeam() {
        JsonObject result = run("hbos_projteambase", "Delete", "operation:'delete', ids:[41, 42]");
        // Team 41 still has children, so index 0 is refused, while 42 is removed with its struct,
        // page row, version and struct version.
        assertEquals("0:The data is referenced by hbos_projteambase and cannot be deleted.\n", messages(result));
        assertNull(row(result, "hbos_projteambase", 42));
        assertNull(row(result, "hbos_projteamstruct", 82));
        assertNull(row(result, "hbos_projteam", 72));
        assertNull(row(result, "hbos_projteambasehis", 92));
        assertNull(row(result, "hbos_projteamstructhis", 182));
        assertEquals(3, rows(result, "hbos_projteambase").size());
        assertEquals(3, rows(result, "hbos_projteamstruct").size());
        // The replace marks Tunnel (42) as preset before the store is built.
        JsonObject preset = OperationRunner.run(("{entity:'hbos_projteambase', plugin:'kd.hrmp.hbos.opplugin.web.projectteam.ProjTeamDeleteOp',"
                + STORE + "operation:'delete', ids:[42]}").replace("name:'Tunnel', enable", "name:'Tunnel', issyspreset:true, enable"));
        assertEquals("0:Tunnel 不可删除系统预置数据！\n", messages(preset));
    }

    @Test
    void disbandDisablesTheTeamAndEveryTeamBelowWithTheirRolesAndRelations() {
        // Team 42 (enable '2') is refused at index 0. Swapping the ids moves the message to index
        // 1.
        JsonObject refused = run("hbos_projteambase", "Discard", "operation:'donothing_discard', ids:[42, 43]");
        assertEquals("0:只能解散已启用数据。\n", messages(refused));
        assertEquals("1:只能解散已启用数据。\n", messages(run("hbos_projteambase", "Discard", "operation:'donothing_discard', ids:[43, 42]")));
        // variables.id picks the team to disband, and the single data row carries the date and the
        // reason.
        String confirm = "operation:'comfirm_donothing', variables:{id:'%s'}, data:[{disbanddate:'%s', disbandcourse:'Done'}]";
        JsonObject result = run("hbos_projteamdisband", "DiscardConfirm", String.format(confirm, 43, "2026-06-30"));
        assertTrue(result.get("success").getAsBoolean());
        // Disbanding 43 also disbands 45 below it, and disbandcourse is stored as discardcourse.
        for (long team : new long[]{43, 45}) {
            JsonObject base = row(result, "hbos_projteambase", team);
            assertEquals("0", text(base, "enable"));
            assertEquals("2026-06-30", text(base, "disbanddate"));
            assertEquals("Done", text(base, "discardcourse"));
        }
        // Sibling 42 and role 50 of parent 41 are untouched, while the roles of 43 and 45 go to
        // '2' and their cooperation relations (93, 95) go to '0'.
        assertEquals("2", text(row(result, "hbos_projteambase", 42), "enable"));
        assertEquals("2", text(row(result, "hbos_projectroles", 51), "enable"));
        assertEquals("2", text(row(result, "hbos_projectroles", 55), "enable"));
        assertEquals("1", text(row(result, "hbos_projectroles", 50), "enable"));
        assertEquals("0", text(row(result, "hbos_teamcooprel", 93), "enable"));
        assertEquals("0", text(row(result, "hbos_teamcooprel", 95), "enable"));
        assertEquals("1", text(row(result, "hbos_teamcooprel", 91), "enable"));
        assertEquals(2, rows(result, "hbos_projectroleshis").size());
        assertEquals("0:解散日期请选择今天及以前的日期\n",
                messages(run("hbos_projteamdisband", "DiscardConfirm", String.format(confirm, 43, "2999-01-01"))));
        assertEquals("0:只能解散已启用数据。\n",
                messages(run("hbos_projteamdisband", "DiscardConfirm", String.format(confirm, 42, "2026-06-30"))));
    }

    @Test
    void adjustmentTakesEffectAsANewVersionUnlessItBreaksADateRule() {
        // The fields are projteam, name and establishmentdate, with startdate 2026-06-01 and
        // change operation 1030 fixed.
        String bill = "{projteam:%s, name:'%s', parent:41, establishmentdate:'%s', startdate:'2026-06-01', changeoper:1030}";
        JsonObject result = run("hbos_projteamchgbill", "ChangeSave", "operation:'submitandchange', data:["
                + String.format(bill, 43, "Drains", "2026-03-01") + "]");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("Drains", text(row(result, "hbos_projteambase", 43), "name"));
        assertEquals("Drains", text(row(result, "hbos_projteam", 73), "name"));
        // Version 93 closes the day before the new start: 2026-06-01 gives 2026-05-31.
        assertEquals("2026-05-31", text(row(result, "hbos_projteambasehis", 93), "bsled"));
        // One new struct version is added to the three stored ones.
        assertEquals(4, rows(result, "hbos_projteamstructhis").size());
        JsonObject event = rows(result, "hbos_projteamchgevent").get(0);
        assertEquals(43, event.get("sourcebo").getAsLong());
        assertEquals(1030, event.get("changeoper").getAsLong());

        // The replace moves startdate to 2026-02-01 and adds disbanddate 2025-12-01.
        JsonObject dates = run("hbos_projteamchgbill", "ChangeSave", "operation:'submitandchange', data:["
                + String.format(bill, 43, "Drains", "2026-01-01").replace("'2026-06-01'", "'2026-02-01', disbanddate:'2025-12-01'") + "]");
        // Establishment on 2026-01-01 is before parent 41's 2026-01-05, and disbanding on
        // 2025-12-01 is before establishment, so both messages fall on row 0 and nothing is
        // changed.
        assertEquals("0:需晚于上级项目团队的成立日期，请重新填写\n0:解散日期需晚于成立日期，请重新选择。\n", messages(dates));
        assertEquals("Drainage", text(row(dates, "hbos_projteambase", 43), "name"));
        assertFalse(dates.get("success").getAsBoolean());
    }
}
