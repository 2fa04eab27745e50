package tallara.bottom.store.cache;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import play.PlayPlugin;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * <p>库连接池的初始化和销毁</p>
 */
public class GGCachePlugin extends PlayPlugin {
    public void onApplicationStart() {
        int nb = 1;
        if (GGConfigurer.containsKey("ggcache.1.url")) {
            Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
            while (GGConfigurer.containsKey("ggcache." + nb + ".url")) {
                GGLogger.info("Connecting to ggcache with %s", GGConfigurer.get("ggcache." + nb + ".url"));
                String[] info = GGConfigurer.get("ggcache." + nb + ".url").split(":");
                jedisClusterNodes.add(new HostAndPort(info[0], Integer.parseInt(info[1])));
                nb++;
            }
            try {
                //重定向次数取节点数的一半，至少为1
                int maxRedirections = (nb - 1) / 2;
                if (maxRedirections == 0) {
                    maxRedirections = 1;
                }
                JedisCluster cluster = new JedisCluster(jedisClusterNodes, 200, 2000, maxRedirections, config());
                GGCacheConnectionManager.connectionPool.initCachePool(cluster);
            } catch (Exception e) {
                GGLogger.error(e, "缓存连接异常");
            }
        }
    }

    public void onApplicationStop() {
        GGCacheConnectionManager.connectionPool.destory();
    }

    private GenericObjectPoolConfig config() {
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setMaxTotal(4);
        config.setMaxIdle(4);
        config.setMinIdle(1);
        config.setMaxWaitMillis(500);

        return config;
    }
}
