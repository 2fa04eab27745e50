/*
 * Lends typed objects from a GGPool made by a pluggable GGPoolBuilder. init must run first,
 * because getConnection, getSeed and both release methods dereference the held pool with no null
 * check. Every borrow, return and invalidate goes to the first GenericObjectPool in the list,
 * whatever non-empty key is passed. Subclasses supply validation and closing, and closeConnection
 * is the fallback when returning or invalidating throws; destory and rebuild do nothing until a
 * builder is set.
 */
package tallara.bottom.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * 类名称：GGPoolFactory
 * 类描述：连接池操作
 */
public abstract class GGPoolFactory<T> {

    private GGPoolBuilder builder = null;

    private GGPool pool = null;

    /**
     * 方法名：init
     * 功能：初始化
     *
     * @param builder
     */
    public void init(GGPoolBuilder builder) {
        this.builder = builder;
        // If build throws, the builder is already stored but pool keeps its previous value.
        pool = this.builder.build();
    }

    /**
     * 方法名：destory
     * 功能：销毁连接池
     */
    public void destory() {
        if (builder != null) {
            builder.destory(pool);
        }
    }

    /**
     * 方法名：rebuild
     * 功能：重建连接池
     */
    public void rebuild() {
        if (builder != null) {
            // The builder's result replaces the held pool; a null result makes later getConnection
            // and release calls throw NullPointerException.
            pool = builder.rebuild(pool);
        }
    }

    /**
     * 方法名：validConnection
     * 功能：验证对象是否有效
     *
     * @param connection
     * @return boolean
     */
    public abstract boolean validConnection(T connection);

    /**
     * 方法名：closeConnection
     * 功能：关闭对象，用于坏对象不给再使用
     *
     * @param connection
     */
    public abstract void closeConnection(T connection);

    /**
     * 方法名：getConnection
     * 功能：连接池获取连接
     *
     * @param key 服务标识
     * @return T
     * @throws Exception
     */
    public T getConnection(String key) throws Exception {
        // The key only gates the call; the first pool is always used, and an empty list throws
        // IndexOutOfBoundsException.
        if (pool.getPool() != null && key != null && !"".equals(key)) {
            return (T) pool.getPool().get(0).borrowObject();
        }
        return null;
    }

    /**
     * 方法名：getSeed
     * 功能：获取连接地址
     *
     * @param key 服务标识
     * @return String
     */
    public String getSeed(String key) {
        if (pool.getUrls() != null && !pool.getUrls().isEmpty() && key != null && !"".equals(key)) {
            return pool.getUrls().get(0);
        }
        return null;
    }

    /**
     * 方法名：releaseConnection
     * 功能：连接归还连接池，失败时关闭连接
     *
     * @param t   连接
     * @param key 服务标识
     */
    public void releaseConnection(T t, String key) {
        // With a null list or blank key the object is neither returned nor closed.
        if (pool.getPool() != null && key != null && !"".equals(key)) {
            if (t != null) {
                try {
                    pool.getPool().get(0).returnObject(t);
                } catch (Exception e) {
                    if (t != null) {
                        closeConnection(t);
                    }
                }
            }
            return;
        }
    }

    /**
     * 方法名：releaseBrokenConnection
     * 功能：连接池作废坏连接，失败时关闭连接
     *
     * @param t   连接
     * @param key 服务标识
     */
    public void releaseBrokenConnection(T t, String key) {
        if (pool.getPool() != null && key != null && !"".equals(key)) {
            if (t != null) {
                try {
                    // If invalidating throws, the subclass closes the object directly so it is not
                    // handed out again.
                    pool.getPool().get(0).invalidateObject(t);
                } catch (Exception e) {
                    if (t != null) {
                        closeConnection(t);
                    }
                }
            }
            return;
        }
    }
}
