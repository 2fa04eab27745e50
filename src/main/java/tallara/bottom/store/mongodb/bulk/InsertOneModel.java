package tallara.bottom.store.mongodb.bulk;

import tallara.bottom.store.mongodb.DBObject;

/**
 * 插入一个
 */
public class InsertOneModel implements WriteModel {
    /**
     * The document is kept as given, with no copy or null check, so later changes to the caller's
     * object are seen here.
     */
    private DBObject o;

    /**
     * 插入
     * @param o 数据
     */
    public InsertOneModel(DBObject o) {
        this.o = o;
    }

    public DBObject get() {
        return o;
    }
}
