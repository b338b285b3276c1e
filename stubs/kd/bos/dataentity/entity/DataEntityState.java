// Stand-in for the platform's row state holder.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }
}
