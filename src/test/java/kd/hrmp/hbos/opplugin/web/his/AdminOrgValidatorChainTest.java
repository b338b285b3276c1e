/*
 * Feeds rows straight to the submitandchange operation of AdminOrgChangeBillSaveOp and checks the
 * full validation output as one string. In that string, each line begins with the position of the
 * row in the batch. The order of the lines is part of each assertion: messages about a disabled
 * organization and about the company scope follow every other message, even when they belong to
 * earlier rows, so those checks run in a later pass than the per-row chain. A fromservice variable
 * drops some of the checks, which is shown by comparing two runs over the same rows.
 */
package kd.hrmp.hbos.opplugin.web.his;

import static kd.hrmp.hbos.opplugin.web.Results.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.runner.OperationRunner;

class AdminOrgValidatorChainTest {

    /**
     * Organization 150 is a company (type 1020) and owns 350, while every other organization
     * belongs to company 100000. Organizations 250 and 302 are stored with enable '0', and the
     * only current version of 300 starts on 2022-01-01.
     */
    static final String STORE = "store:{hbos_adminorg:["
            + "{id:100000, number:'ROOT', name:'Group', adminorgtype:1010, company:100000, establishmentdate:'2000-01-01', enable:'1'},"
            + "{id:150, number:'CO', name:'Company', parent:100000, adminorgtype:1020, company:150, establishmentdate:'2000-01-01', enable:'1'},"
            + "{id:200, number:'OPS', name:'Ops', parent:100000, adminorgtype:1040, company:100000, establishmentdate:'2000-01-01', enable:'1'},"
            + "{id:250, number:'OLD', name:'Old', parent:100000, adminorgtype:1040, company:100000, establishmentdate:'2000-01-01', enable:'0'},"
            + "{id:300, number:'HR', name:'HR', parent:100000, adminorgtype:1040, company:100000, establishmentdate:'2020-01-01', enable:'1'},"
            + "{id:301, number:'LAW', name:'Law', parent:100000, adminorgtype:1040, company:100000, establishmentdate:'2020-01-01', enable:'1'},"
            + "{id:302, number:'DIS', name:'Dis', parent:100000, adminorgtype:1040, company:100000, establishmentdate:'2020-01-01', enable:'0'},"
            + "{id:350, number:'CO-S', name:'Sales', parent:150, adminorgtype:1040, company:150, establishmentdate:'2000-01-01', enable:'1'}],"
            + " haos_adminorghis:[{id:5001, bo:300, name:'HR', bsed:'2022-01-01', bsled:'2999-12-31', datastatus:'1'}]}";

    /**
     * Each row breaks one rule: 0 reuses number LAW, 1 reuses the name Law under Group, 2 starts
     * before the 2022 version, 3 uses disabled parent 250, 4 moves disabled 302, 5 picks parent
     * 350 from another company, and 6 names organization 999, which is not stored. Row 7 only
     * renames 301 and is valid.
     */
    static final String BILLS = "data:["
            + "{id:9001, adminorg:300, number:'LAW', name:'HR', parent:100000, establishmentdate:'2020-01-01', effdt:'2023-01-01'},"
            + "{id:9002, adminorg:300, number:'HR', name:'Law', parent:100000, establishmentdate:'2020-01-01', effdt:'2023-01-01'},"
            + "{id:9003, adminorg:300, number:'HR', name:'HR', parent:100000, establishmentdate:'2020-01-01', effdt:'2021-01-01'},"
            + "{id:9004, adminorg:300, number:'HR', name:'HR', parent:250, establishmentdate:'2020-01-01', effdt:'2023-01-01'},"
            + "{id:9005, adminorg:302, number:'DIS', name:'Dis', parent:200, establishmentdate:'2020-01-01', effdt:'2023-01-01'},"
            + "{id:9006, adminorg:301, number:'LAW', name:'Law', parent:350, establishmentdate:'2020-01-01', effdt:'2023-01-01'},"
            + "{id:9007, adminorg:999, number:'NEW', name:'New', parent:100000, establishmentdate:'2020-01-01', effdt:'2023-01-01'},"
            + "{id:9008, adminorg:301, number:'LAW', name:'Legal', parent:100000, establishmentdate:'2020-01-01', effdt:'2023-01-01'}]";

    /**
     * The variables text is placed inside braces, so an empty string sends an empty variables
     * object.
     */
    static JsonObject run(String op, String variables, String rows) {
        return OperationRunner.run("{entity:'haos_orgchangebill', operation:'" + op + "',"
                + " plugin:'kd.hrmp.hbos.opplugin.web.his.AdminOrgChangeBillSaveOp', variables:{" + variables + "}, " + STORE + ", " + rows + "}");
    }

    @Test
    void submitAndChangeRunsTheChainAndTheBatchChecks() {
        // Rows 4 and 5 report after row 6, and valid row 7 reports nothing.
        assertEquals("0:编码重复，请重新输入！\n"
                + "1:行政组织【Group】下已经存在重名的行政组织，请重新输入！\n"
                + "2:生效日期不能早于组织当前版本的生效日期2022-01-01，请重新输入！\n"
                + "3:上级行政组织必须为已启用状态！\n"
                + "6:变动的组织不是已有的行政组织，请重新选择。\n"
                + "4:当前组织已禁用，不允许修改上级组织。\n"
                + "5:【上级行政组织】请填写所在公司范围内的上级行政组织。\n", messages(run("submitandchange", "", BILLS)));
    }

    @Test
    void aServiceCallSkipsTheModuleAndCompanyChecks() {
        // With fromservice set, the messages for rows 5 and 6 are absent and the rest are
        // unchanged.
        assertEquals("0:编码重复，请重新输入！\n"
                + "1:行政组织【Group】下已经存在重名的行政组织，请重新输入！\n"
                + "2:生效日期不能早于组织当前版本的生效日期2022-01-01，请重新输入！\n"
                + "3:上级行政组织必须为已启用状态！\n"
                + "4:当前组织已禁用，不允许修改上级组织。\n", messages(run("submitandchange", "fromservice:'hr'", BILLS)));
    }

    @Test
    void parentTypeDatesAndNameRules() {
        // Row 1 breaks two rules (its own parent and an underscore in its name), and row 3 breaks
        // both the parent-date rule and the company rule (350 belongs to 150, 301 to 100000). Row
        // 4 has no parent at all.
        String rows = "data:[{id:9101, adminorg:150, number:'CO', name:'Company', parent:200, adminorgtype:1020, establishmentdate:'2000-01-01', effdt:'2023-01-01'},"
                + "{id:9102, adminorg:300, number:'HR', name:'H_R', parent:300, establishmentdate:'2020-01-01', effdt:'2023-01-01'},"
                + "{id:9103, adminorg:301, number:'LAW', name:'Law', parent:100000, establishmentdate:'2024-01-01', effdt:'2023-01-01'},"
                + "{id:9104, adminorg:301, number:'LAW', name:'Law', parent:350, establishmentdate:'1990-01-01', effdt:'2023-01-01'},"
                + "{id:9105, adminorg:301, number:'LAW', name:'Law', establishmentdate:'2020-01-01', effdt:'2023-01-01'}]";
        // Parent 350 was established on 2000-01-01, so 1990-01-01 on row 3 is too early. Row 3's
        // company message still comes last, after row 4.
        assertEquals("0:行政组织类型公司的上级行政组织类型只能为集团、区域、公司，请重新输入！\n"
                + "1:组织上级不能为自身！\n"
                + "1:名称不能包含_保留字符，请重新输入！\n"
                + "2:组织成立日期不能晚于生效日期，请重新输入！\n"
                + "3:组织成立日期不能早于上级成立日期，请重新输入！\n"
                + "4:上级组织不能为空！\n"
                + "3:【上级行政组织】请填写所在公司范围内的上级行政组织。\n", messages(run("submitandchange", "", rows)));
    }
}
