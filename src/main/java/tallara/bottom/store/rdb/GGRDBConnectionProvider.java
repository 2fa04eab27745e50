package tallara.bottom.store.rdb;

import com.jolbox.bonecp.provider.BoneCPConnectionProvider;

/**
 * Hibernate 的连接池：BoneCP，读取 GGRDBBuilder 设置的 bonecp.* 属性
 */
public class GGRDBConnectionProvider extends BoneCPConnectionProvider {
}
