/*
 * For each role in the map flagged isdutypers, loads the stored work roles of the same team, team
 * type and org type that still carry mainpeoincharge, clears that flag and moves their start date
 * to the duty role's date field. Every demoted role is then saved as history in one call.
 */
package kd.hrmp.hbos.business.service.dutywork.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;

/**
 * Keeps one duty (main person in charge) work role per team: when a role becomes its team's duty
 * role, the team's other duty work roles lose the flag from the role's date.
 */
public class DutyWorkRolesSynFacade {

    public static void updateDutyWorkRoles(Long teamType, Long orgType, Map<Long, DynamicObject> rolesById,
            String dateField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_workroles");
        List<DynamicObject> demoted = new ArrayList<>();
        // The ids of every role in the map are left out of the query, so no role in this batch is
        // demoted because of another role in it.
        List<Long> roleIds = rolesById.values().stream().map(role -> role.getLong("id")).collect(Collectors.toList());
        rolesById.values().forEach(role -> {
            if (!role.getBoolean("isdutypers")) {
                return;
            }
            QFilter[] filters = {new QFilter("adminorg.id", "=", role.getLong("projteam.id")),
                new QFilter("teamtype", "=", teamType), new QFilter("orgtype.id", "=", orgType),
                new QFilter("mainpeoincharge", "=", true), new QFilter("id", "not in", roleIds)};
            for (DynamicObject workRole : helper.loadDynamicObjectArray(filters)) {
                workRole.set("mainpeoincharge", false);
                workRole.set("startdate", role.getDate(dateField));
                demoted.add(workRole);
            }
        });
        // Nothing is saved when no stored role lost the flag.
        if (!demoted.isEmpty()) {
            WorkRoleServiceHelper.saveWorkRolesHis("3", demoted.toArray(new DynamicObject[0]));
        }
    }
}
