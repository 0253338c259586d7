// Stand-in for the host platform: id generation of the database layer.
package kd.bos.db;

import kd.bos.devhost.DataStore;

public class DB {
    public static long genLongId(String tableName) {
        return DataStore.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.genLongId();
        }
        return ids;
    }
}
