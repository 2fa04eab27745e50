package tallara.bottom.store.mongodb.bulk;

import tallara.bottom.store.mongodb.DBObject;

/**
 * 删除多个
 */
public class DeleteManyModel implements WriteModel {
    /**
     * The filter is kept as given, with no copy or null check, so later changes to the caller's
     * object are seen here.
     */
    private DBObject o;

    /**
     * 删除多个
     * @param o 条件，如：{name:'张三'}
     */
    public DeleteManyModel(DBObject o) {
        this.o = o;
    }

    public DBObject get() {
        return o;
    }
}
