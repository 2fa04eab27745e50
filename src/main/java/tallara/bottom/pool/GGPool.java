/*
 * Holds what a pool builder produces: a list of commons-pool GenericObjectPool instances, a list
 * of Integer indexes, a Long time value and a list of URL strings, each behind a plain getter and
 * setter.
 */
package tallara.bottom.pool;

import java.util.List;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * 类名称：GGPool
 * 类描述：连接池对象实体
 */
public class GGPool
{
    /**
     * 连接池数组
     */
    private List<GenericObjectPool> pool = null;

    /**
     * 连接池对应的序号
     */
    private List<Integer> connectionIndex = null;

    /**
     * 连接池拒绝时间
     */
    private Long refuseTime = null;

    /**
     * 连接地址
     */
    private List<String> urls = null;

    public List<GenericObjectPool> getPool()
    {
        return pool;
    }

    /**
     * The list reference is stored as given, not copied; GGPoolFactory borrows, returns and
     * invalidates through its element 0.
     */
    public void setPool(List<GenericObjectPool> pool)
    {
        this.pool = pool;
    }

    public List<Integer> getConnectionIndex()
    {
        return connectionIndex;
    }

    public void setConnectionIndex(List<Integer> connectionIndex)
    {
        this.connectionIndex = connectionIndex;
    }

    public Long getRefuseTime()
    {
        return refuseTime;
    }

    public void setRefuseTime(Long refuseTime)
    {
        this.refuseTime = refuseTime;
    }

    public List<String> getUrls()
    {
        return urls;
    }

    public void setUrls(List<String> urls)
    {
        this.urls = urls;
    }
}
