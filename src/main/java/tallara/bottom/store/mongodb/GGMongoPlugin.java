/*
 * On start, builds one MongoClient per distinct ggmongodb.<db>.seeds value in the configuration
 * and hands the map, keyed by seeds string, to GGMongoClients.pool. On stop, it tells that pool to
 * destory its clients.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import play.PlayPlugin;

/**
 * <p>MongoDB 客户端的初始化和销毁：每个不同的 ggmongodb.&lt;db&gt;.seeds 一个客户端</p>
 */
public class GGMongoPlugin extends PlayPlugin {
	@Override
	public void onApplicationStart() {
		Map<String, MongoClient> clients = new HashMap<String, MongoClient>();
		for (Object key : GGConfigurer.keySet()) {
			String name = key.toString();
			if (name.startsWith("ggmongodb.") && name.endsWith(".seeds")) {
				String seeds = GGConfigurer.get(name);
				// Databases with byte-identical seeds share one client, but "a,b" and "b,a" still
				// count as two.
				if (!clients.containsKey(seeds)) {
					GGLogger.info("Connecting to ggmongodb with %s", seeds);
					List<ServerAddress> addresses = new ArrayList<ServerAddress>();
					for (String seed : seeds.split(",")) {
						String[] info = seed.trim().split(":");
						// A seed "db1:27018" gives port 27018 and a bare "db2" gets 27017; a
						// non-numeric port throws and aborts the start.
						addresses.add(new ServerAddress(info[0], info.length > 1 ? Integer.parseInt(info[1]) : 27017));
					}
					clients.put(seeds, addresses.size() == 1 ? new MongoClient(addresses.get(0)) : new MongoClient(addresses));
				}
			}
		}
		if (!clients.isEmpty()) {
			GGMongoClients.pool.initPool(clients);
		}
	}

	@Override
	public void onApplicationStop() {
		GGMongoClients.pool.destory();
	}
}
