package tallara.bottom.store.mongodb;

public class BulkWriteResult {

    private com.mongodb.bulk.BulkWriteResult bwr;

    BulkWriteResult(com.mongodb.bulk.BulkWriteResult bwr) {
        this.bwr = bwr;
    }

    public int getDeletedCount() {
        return bwr.getDeletedCount();
    }

    public int getInsertedCount() {
        return bwr.getInsertedCount();
    }

    public int getMatchedCount() {
        return bwr.getMatchedCount();
    }

    public int getModifiedCount() {
        return bwr.getModifiedCount();
    }

}
