/*
 * Runs WorkRolesEnableValidator on work roles through PositionRuns.run, which takes a spec built
 * from SPEC plus a store fragment, and checks messages and stored rows for save, enable and
 * disable. ROLES seeds enabled and disabled roles in several admin orgs, two roles with
 * rolesourcetype 1010 and a pending version of role 810. today builds ISO dates relative to the
 * current day, so the date rules hold on whatever day the tests run.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import static kd.hrmp.hbos.opplugin.web.PositionRuns.run;
import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static kd.hrmp.hbos.opplugin.web.Results.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class WorkRolesEnableValidatorTest {

    /**
     * The operation and the rest of the spec, either data or ids, are filled in with
     * String.format.
     */
    private static final String SPEC = "{entity:'hbos_workroles', validators:['kd.hrmp.hbos.opplugin.web.validate.WorkRolesEnableValidator'],"
            + " operation:'%s', %s}";
    /**
     * The fragment ends with a comma so that another store table, such as hbos_personrolerel, can
     * be appended.
     */
    private static final String ROLES = "hbos_workroles:["
            + "{id:810, number:'W810', name:'Planner', adminorg:100, orgtype:1010, enable:'1', startdate:'2026-06-01', mainpeoincharge:true},"
            + "{id:820, number:'W820', name:'Buyer', adminorg:100, orgtype:1010, enable:'0', startdate:'2026-06-01'},"
            + "{id:830, number:'W830', name:'Auditor', adminorg:200, orgtype:1010, enable:'0', startdate:'2026-06-01'},"
            + "{id:840, number:'W840', name:'Scout', adminorg:300, orgtype:1010, enable:'0', startdate:'2026-06-01'},"
            + "{id:850, number:'W850', name:'Trainer', adminorg:100, orgtype:1010, enable:'1', startdate:'2026-06-01'},"
            + "{id:860, number:'W860', name:'Coach', adminorg:100, orgtype:1010, enable:'1', startdate:'2026-06-01'},"
            + "{id:870, number:'W870', name:'Tutor', adminorg:100, orgtype:1010, enable:'1', startdate:'2026-06-01'},"
            + "{id:880, number:'W880', name:'Typist', adminorg:100, orgtype:1010, enable:'0', rolesourcetype:1010},"
            + "{id:890, number:'W890', name:'Driver', adminorg:100, orgtype:1010, enable:'0', rolesourcetype:1010}],"
            + "hbos_workroleshis:[{id:811, bo:810, datastatus:'0', startdate:'2999-01-01'}],";

    /**
     * Returns the ISO date that lies days after today, and a negative value goes back in time.
     */
    private static String today(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    @Test
    void saveRefusesPendingVersionsDuplicateNamesAndAClearedMainFlag() {
        // Row 0 edits 810, which has a pending version, and row 1 renames 850 to Coach, the name
        // of 860 in the same org. Row 2 clears a main flag that 860 never had. Row 3 renames 870
        // to Auditor, a name used only in org 200, and row 4 starts tomorrow.
        JsonObject result = run(String.format(SPEC, "save", "data:[{id:810, mainpeoincharge:true, description:'x'},"
                + "{id:850, name:'Coach'}, {id:860, mainpeoincharge:false}, {id:870, name:'Auditor', description:'moved'},"
                + "{number:'W902', name:'Planner', adminorg:200, orgtype:1010, startdate:'" + today(1) + "', enable:'2'}]"), ROLES);
        // Rows 2 and 3 pass, so only rows 0, 1 and 4 are reported, and the messages follow the
        // order shown here rather than row order.
        assertEquals("4:生效日期应不早于所属组织团队成立日期「2020/01/01」，且不晚于当前日期\n"
                + "1:当前行政组织下已存在相同名称的工作角色，请修改\n"
                + "0:2999-01-01已有待生效的变更，不能再进行新的变更\n", messages(result));
        assertEquals("moved", row(result, "hbos_workroles", 870).get("description").getAsString());

        // Marking the version current removes the pending-version refusal, so the check reaches
        // the rule against clearing the main flag of an enabled main role.
        JsonObject mainFlag = run(String.format(SPEC, "save", "data:[{id:810, mainpeoincharge:false}]"),
                ROLES.replace("datastatus:'0'", "datastatus:'1'"));
        assertEquals("0:启用中的主负责人角色不可更改为非主负责人\n", messages(mainFlag));
    }

    @Test
    void enableRefusesRolesOfDisabledOrUnknownOrgsAndPositionLinkedOnes() {
        // Only 820 passes. 830 and 840 get different messages, one for a disabled org and one for
        // an org not enabled, and 880 and 890 are refused for their rolesourcetype 1010.
        JsonObject result = run(String.format(SPEC, "enable", "ids:[820, 830, 840, 880, 890]"), ROLES);
        assertEquals("1:W830: 工作角色所属行政组织已禁用，所选角色不可启用\n2:W840: 工作角色所属行政组织未启用，所选角色不可启用\n"
                + "3:W880：不能操作关联岗位的工作角色\n4:W890：不能操作关联岗位的工作角色\n", messages(result));
        assertEquals("1", row(result, "hbos_workroles", 820).get("enable").getAsString());
    }

    @Test
    void disableRefusesRolesWithPeopleInEffectOnly() {
        // The person on 860 has no end date. On 850, one person ended yesterday and one starts
        // tomorrow, and on 870 one person ends today.
        JsonObject result = run(String.format(SPEC, "disable", "ids:[850, 860, 870]"), ROLES
                + "hbos_personrolerel:[{id:1, role:860, startdate:'2026-01-01'}, {id:2, role:850, startdate:'2026-01-01', enddate:'"
                + today(-1) + "'}, {id:3, role:850, startdate:'" + today(1) + "'}, {id:4, role:870, startdate:'2026-01-01', enddate:'"
                + today(0) + "'}],");
        // An end date of today still counts as in effect, so 870 is refused along with 860, while
        // 850 is disabled.
        assertEquals("1:W860: 工作角色下有生效中的人员，所选角色不能禁用\n2:W870: 工作角色下有生效中的人员，所选角色不能禁用\n",
                messages(result));
        assertEquals("0", row(result, "hbos_workroles", 850).get("enable").getAsString());
        assertEquals("1", row(result, "hbos_workroles", 860).get("enable").getAsString());
    }
}
