/*
 * Checks a project team change bill when the "submitandchange" operation runs, and looks only at
 * the first data entity passed in. The date checks read the bill's own fields: the establishment
 * date against today and against the parent team, the disband date, and the effective date. The
 * name check then queries the team base entity for other teams with the same name. It also queries
 * the team structure entity to see whether any of those teams share the bill's parent. All errors
 * go to the same entity and do not stop later checks, so one save can report several messages.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjTeamChangeSaveOpValidator extends AbstractValidator {

    /**
     * Operation key for which the checks run; validate ignores every other key.
     */
    private static final String SUBMIT_AND_CHANGE = "submitandchange";

    /**
     * Supplies the base and structure entity numbers that validateProjTeamName queries, so it must
     * be set through the one-argument constructor before "submitandchange" is validated.
     */
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;

    public ProjTeamChangeSaveOpValidator() {
    }

    public ProjTeamChangeSaveOpValidator(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        switch (operateKey) {
            case SUBMIT_AND_CHANGE:
                // Only index 0 is read, so a batch of several bills has just its first bill
                // checked.
                this.validateOpSave(dataEntities[0]);
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in a fixed order and none returns early, so every failing rule adds its own
     * message.
     */
    private void validateOpSave(ExtendedDataEntity dataEntityExt) {
        DynamicObject changeBillDy = dataEntityExt.getDataEntity();
        //1.成立日期
        validateEstablishmentDate(dataEntityExt, changeBillDy);
        // 1.1 成立日期需晚于上级项目团队的成立日期
        this.validateEstablishmentDateWithParent(dataEntityExt, changeBillDy);
        //解散日期
        validateDisbandDate(dataEntityExt, changeBillDy);
        //生效日期
        validateStartDate(dataEntityExt, changeBillDy);
        validateProjTeamName(dataEntityExt, changeBillDy);

    }

    private void validateEstablishmentDateWithParent(ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        Date establishmentDate = changeBillDy.getDate("establishmentdate");
        // A bill without an establishment date skips the parent comparison; the same is true when
        // the parent has no date.
        if (null == establishmentDate) return;
        DynamicObject parentDyObj = changeBillDy.getDynamicObject("parent");
        if (HRObjectUtils.isEmpty(parentDyObj)) {
            return;
        }
        Date parentEstablishmentDate = parentDyObj.getDate("establishmentdate");
        // The dates are compared by Date.before down to the millisecond, so a date equal to the
        // parent's passes.
        if (parentEstablishmentDate!=null&&establishmentDate.before(parentEstablishmentDate)){
            this.addErrorMessage(dataEntityExt, String.format(ResManager.loadKDString("需晚于上级项目团队的成立日期，请重新填写","ProjectTeamEditPlugin_7", "hrmp-hbos-formplugin")));
        }
    }


    private void validateEstablishmentDate(ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        Date establishmentDate = changeBillDy.getDate("establishmentdate");
        Date now = new Date();
        if (null == establishmentDate) return;

        // An error is raised when HRDateTimeUtils.dayAfter reports the establishment date after
        // the current time; the message shows today's truncated date as the latest allowed.
        boolean dayAfter = HRDateTimeUtils.dayAfter(establishmentDate, now);
        if (dayAfter) {
            this.addErrorMessage(dataEntityExt, String.format(ResManager.loadKDString("成立日期不晚于{%s}，请重新选择。", "ProjTeamChangeFormEdit_0", "hrmp-hbos-formplugin"), HRDateTimeUtils.getTrancateDateFromDate(now)));
        }
    }

    private void validateDisbandDate(ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        Date disbandDate = changeBillDy.getDate("disbanddate"); //might no date
        Date establishmentDate = changeBillDy.getDate("establishmentdate");
        // Both dates are optional; if either is missing the order rule is not checked.
        if (null == disbandDate || null == establishmentDate) return;
        boolean dayAfter = HRDateTimeUtils.dayAfter(disbandDate, establishmentDate);
        // The disband date must be reported by dayAfter as after the establishment date; otherwise
        // the bill is rejected.
        if (!dayAfter) {
            this.addErrorMessage(dataEntityExt, ResManager.loadKDString("解散日期需晚于成立日期，请重新选择。", "ProjTeamChangeFormEdit_2", "hrmp-hbos-formplugin"));
        }
    }

    private void validateStartDate(ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        Date startDate = changeBillDy.getDate("startdate");
        Date establishmentDate = changeBillDy.getDate("establishmentdate");
        // A missing establishment date also skips the future-date check on the effective date,
        // because the early return covers both checks.
        if (null == startDate || null == establishmentDate) return;
        Date now = new Date();
        boolean dayAfter = HRDateTimeUtils.dayAfter(startDate, now);
        if (dayAfter) {
            this.addErrorMessage(dataEntityExt, String.format(ResManager.loadKDString("生效日期不晚于【%s】，请重新选择。", "ProjectTeamEditPlugin_3", "hrmp-hbos-formplugin"), HRDateTimeUtils.getTrancateDateFromDate(now)));
        }
        // This runs even when the future-date error was already added, so one effective date can
        // produce two messages.
        boolean dayBefore = HRDateTimeUtils.dayBefore(startDate, establishmentDate);
        if (dayBefore) {
            this.addErrorMessage(dataEntityExt, ResManager.loadKDString("生效日期需晚于成立日期，请重新选择。", "ProjTeamChangeFormEdit_1", "hrmp-hbos-formplugin"));
        }
    }

    private void validateProjTeamName(ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        String name = changeBillDy.getString("name");
        // parentId and projTeamId come from the referenced parent and the team being changed; a
        // team at the top level still gets its parent filter built from this value.
        Long parentId = changeBillDy.getLong("parent.id");
        Long projTeamId = changeBillDy.getLong("projteam.id");
        HRBaseServiceHelper hrbaseServiceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        // Finds every team in the base entity with exactly this name, across all parents.
        DynamicObject[] idResults = hrbaseServiceHelper.query("id", new QFilter[]{new QFilter("name", QCP.equals, name)});
        if (Objects.nonNull(idResults)) {
            List<Long> projTeamIdlist = new ArrayList<Long>();
            for(DynamicObject dynamicObject: idResults) {
                Long id = dynamicObject.getLong("id");
                // Drops the team being changed so that keeping its current name is not a conflict.
                // Example: team 10 is named "A" and team 12 is also "A", so the list becomes [12].
                if (projTeamId.longValue() != id.longValue()) {
                    projTeamIdlist.add(id);
                }

            }
            hrbaseServiceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
            // A conflict exists only if one of those teams sits under the same parent in the
            // structure entity. Continuing the example, a structure row with projteam 12 and the
            // bill's parent raises the error.
            boolean exists = hrbaseServiceHelper.isExists(new QFilter[]{new QFilter("projteam", QCP.in, projTeamIdlist),
                    new QFilter("parent", QCP.equals, parentId) });
            if (exists) {
                this.addErrorMessage(dataEntityExt, ResManager.loadKDString("同级项目团队“名称”已存在，请修改", "ProjTeamChangeFormEdit_3", "hrmp-hbos-formplugin"));
            }
        }
    }
}
