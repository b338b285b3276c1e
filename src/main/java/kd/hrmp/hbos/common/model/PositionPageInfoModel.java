/*
 * Fixed entity numbers for the position bill and its history entity, with a work-roles model
 * created per instance; there are no setters, so all stay at these defaults.
 */
package kd.hrmp.hbos.common.model;

public class PositionPageInfoModel {

    private String billEntityNumber = "hbos_position";

    private String hisEntityNumber = "hbos_positionhis";

    private WorkRolesPageInfoModel workRolesModel = new WorkRolesPageInfoModel();

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public WorkRolesPageInfoModel getWorkRolesModel() {
        return workRolesModel;
    }
}
