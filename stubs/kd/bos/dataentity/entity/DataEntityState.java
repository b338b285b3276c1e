// Stand-in for the platform's row state holder.
package kd.bos.dataentity.entity;

public class DataEntityState {

    public void setFromDatabase(boolean fromDatabase) {
    }
}
