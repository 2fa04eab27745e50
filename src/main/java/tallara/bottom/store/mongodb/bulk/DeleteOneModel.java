/*
 * Wraps one filter DBObject as a WriteModel entry; the constructor stores it and get returns that
 * same reference.
 */
package tallara.bottom.store.mongodb.bulk;

import tallara.bottom.store.mongodb.DBObject;

/**
 * 删除一个
 */
public class DeleteOneModel implements WriteModel {
    private DBObject filter;

    /**
     * 删除一个
     * @param filter 条件，如：{name:'张三'}
     */
    public DeleteOneModel(DBObject filter) {
        this.filter = filter;
    }

    public DBObject get() {
        return filter;
    }
}
