package tallara.bottom.store.mongodb.bulk;

import tallara.bottom.store.mongodb.DBObject;

/**
 * 替换一个
 */
public class ReplaceOneModel implements WriteModel {
    private DBObject filter;
    private DBObject update;
    /**
     * Left false by the two-argument constructor, so a missing match inserts nothing unless upsert
     * is asked for.
     */
    private boolean upsert;

    /**
     * 更新
     * @param query 条件
     * @param update 更新内容(全部替换)
     */
    public ReplaceOneModel(DBObject query, DBObject update) {
        this.filter = query;
        this.update = update;
    }

    /**
     * 更新
     * @param query 条件
     * @param update 更新内容(全部替换)
     * @param upsert 找不到时是否插入新数据
     */
    public ReplaceOneModel(DBObject query, DBObject update, boolean upsert) {
        this.filter = query;
        this.update = update;
        this.upsert = upsert;
    }

    public DBObject getFilter() {
        return filter;
    }

    public DBObject getUpdate() {
        return update;
    }

    public boolean isUpsert() {
        return upsert;
    }
}
