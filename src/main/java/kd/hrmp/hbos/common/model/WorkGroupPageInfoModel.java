/*
 * Fixed entity numbers for work-group members and work groups; there are no setters.
 */
package kd.hrmp.hbos.common.model;

public class WorkGroupPageInfoModel {

    private String grouppersonPageNumber = "hbos_groupperson";

    private String workgroupPageNumber = "hbos_workgroup";

    public String getGrouppersonPageNumber() {
        return grouppersonPageNumber;
    }

    public String getWorkgroupPageNumber() {
        return workgroupPageNumber;
    }
}
