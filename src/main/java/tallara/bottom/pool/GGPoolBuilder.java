/*
 * Contract for building, tearing down and replacing the GGPool a GGPoolFactory holds.
 */
package tallara.bottom.pool;

/**
 * 类名称：GGPoolBuilder
 * 类描述：连接池构造者
 */
public interface GGPoolBuilder {

    public GGPool build();

    public void destory(GGPool pool);

    public GGPool rebuild(GGPool pool);
}
