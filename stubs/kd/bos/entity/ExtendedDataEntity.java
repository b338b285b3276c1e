// Stand-in for the platform's row wrapper handed to validators: the row and its index.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int rowIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
