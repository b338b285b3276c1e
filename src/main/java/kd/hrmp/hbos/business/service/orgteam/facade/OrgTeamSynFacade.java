package kd.hrmp.hbos.business.service.orgteam.facade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 机构异动: keeps the org-team index (hbss_orgteam), which shares its ids with the admin orgs and
 * teams it lists.
 */
public class OrgTeamSynFacade {

    /**
     * Adds an enabled org team for each org or team, with its id, number, name and parent, the given
     * team and org types, the start date read from effectDateField and the change event (the key).
     */
    public static void addNewOrgTeam(Long teamType, Long orgType, Map<Long, DynamicObject> teamsByEventId,
            String effectDateField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_orgteam");
        // Each entry is saved on its own with saveOne rather than as one batch.
        teamsByEventId.forEach((eventId, team) -> {
            DynamicObject orgTeam = helper.generateEmptyDynamicObject();
            // The org team takes the source's own id, so the index stays keyed like the orgs and
            // teams it lists.
            orgTeam.set("id", team.getLong("id"));
            orgTeam.set("number", team.getString("number"));
            orgTeam.set("name", team.get("name"));
            orgTeam.set("parent", team.getLong("parent.id"));
            orgTeam.set("orgtype", orgType);
            orgTeam.set("teamtype", teamType);
            orgTeam.set("enable", "1");
            // The start date comes from whichever field the caller names, not from a fixed one.
            orgTeam.set("startdate", team.getDate(effectDateField));
            orgTeam.set("event", eventId);
            helper.saveOne(orgTeam);
        });
    }
}
