// Stand-in for the HR base layer's history registration: a business-object entity, its history
// entity, and the field of the entity's rows that holds the business object id (null: the row id).
package kd.hr.hbp.common.history.model;

public class HistoryEntityModel {

    private final String entityNumber;
    private final String hisEntityNumber;
    private final String boField;

    public HistoryEntityModel(String entityNumber, String hisEntityNumber, String boField) {
        this.entityNumber = entityNumber;
        this.hisEntityNumber = hisEntityNumber;
        this.boField = boField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public String getBoField() {
        return boField;
    }
}
