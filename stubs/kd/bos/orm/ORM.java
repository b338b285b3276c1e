// Stand-in for the platform's ORM entry point: hands out fresh long ids.
package kd.bos.orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return DataStore.newId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
