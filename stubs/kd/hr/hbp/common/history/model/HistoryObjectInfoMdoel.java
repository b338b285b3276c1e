// Stand-in for the HR base layer's history request: the change event row, the modified row and
// the name of its effective-date field.
package kd.hr.hbp.common.history.model;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoryObjectInfoMdoel {

    private final DynamicObject eventDynObj;
    private DynamicObject modifiedDynObj;
    private final String prepareEffectDateFieldName;

    public HistoryObjectInfoMdoel(DynamicObject eventDynObj, DynamicObject modifiedDynObj, String prepareEffectDateFieldName) {
        this.eventDynObj = eventDynObj;
        this.modifiedDynObj = modifiedDynObj;
        this.prepareEffectDateFieldName = prepareEffectDateFieldName;
    }

    public DynamicObject getEventDynObj() {
        return eventDynObj;
    }

    public DynamicObject getModifiedDynObj() {
        return modifiedDynObj;
    }

    public void setModifiedDynObj(DynamicObject modifiedDynObj) {
        this.modifiedDynObj = modifiedDynObj;
    }

    public String getPrepareEffectDateFieldName() {
        return prepareEffectDateFieldName;
    }
}
