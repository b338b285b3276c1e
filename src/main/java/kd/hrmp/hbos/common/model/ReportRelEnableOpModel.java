/*
 * Fixed names used by the reporting-relation enable operation: the relation, event and history
 * entities, the source app "hbos", and two fully qualified class names.
 */
package kd.hrmp.hbos.common.model;

public class ReportRelEnableOpModel {

    private String reportRelPageEntiy = "hbos_reportingrelation";

    private String eventPageEntity = "hbos_reportrelchgevent";

    private String hisPageEntity = "hbos_reportingrelationhis";

    /**
     * Class names kept as plain strings are not updated when those classes are renamed or moved.
     */
    private String handleClassName = "kd.hrmp.hbos.business.service.reportrelation.ReportRelationServiceHelper";

    private String sourceApp = "hbos";

    private String interactionSponore = "kd.hrmp.hbos.opplugin.web.reportrel.ReportRelationEnableOp";

    public String getReportRelPageEntiy() {
        return reportRelPageEntiy;
    }

    public String getEventPageEntity() {
        return eventPageEntity;
    }

    public String getHisPageEntity() {
        return hisPageEntity;
    }

    public String getHandleClassName() {
        return handleClassName;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public String getInteractionSponore() {
        return interactionSponore;
    }
}
