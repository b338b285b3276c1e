package kd.hrmp.hbos.business.service.orgteam.facade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Registers organisations and teams as org teams (hbss_orgteam), the common view other
 * applications use; an org team has the id of its organisation or team.
 */
public class OrgTeamSynFacade {

    /** One enabled org team per entry (change event id -> org or team), effective from its date field. */
    public static void addNewOrgTeam(Long teamType, Long orgType, Map<Long, DynamicObject> teamsByEventId,
            String effectDateField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_orgteam");
        teamsByEventId.forEach((eventId, team) -> {
            DynamicObject orgTeam = helper.queryOne(team.getPkValue());
            if (orgTeam == null) {
                orgTeam = helper.generateEmptyDynamicObject();
                orgTeam.set("id", team.getPkValue());
            }
            orgTeam.set("number", team.getString("number"));
            orgTeam.set("name", team.get("name"));
            orgTeam.set("parent", team.getLong("parent.id"));
            orgTeam.set("orgtype", orgType);
            orgTeam.set("teamtype", teamType);
            orgTeam.set("enable", "1");
            orgTeam.set("startdate", team.getDate(effectDateField));
            orgTeam.set("event", eventId);
            helper.saveOne(orgTeam);
        });
    }
}
