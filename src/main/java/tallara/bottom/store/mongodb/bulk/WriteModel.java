package tallara.bottom.store.mongodb.bulk;

/**
 * 写模型接口
 */
public interface WriteModel {
}
