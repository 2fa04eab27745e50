/*
 * Wraps the document to insert as a WriteModel entry; the constructor stores it and get returns
 * that same reference.
 */
package tallara.bottom.store.mongodb.bulk;

import tallara.bottom.store.mongodb.DBObject;

/**
 * 插入一个
 */
public class InsertOneModel implements WriteModel {
    private DBObject document;

    /**
     * 插入
     * @param document 数据
     */
    public InsertOneModel(DBObject document) {
        this.document = document;
    }

    public DBObject get() {
        return document;
    }
}
