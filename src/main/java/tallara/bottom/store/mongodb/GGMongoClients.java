/*
 * Shared registry of MongoClient instances keyed by seeds string. getClient returns null until
 * initPool supplies a non-empty map, and destory closes every client and clears the registry.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.MongoClient;

import java.util.Map;

public enum GGMongoClients {
	pool;
	private Map<String, MongoClient> clients = null;

	void initPool(Map<String, MongoClient> clients) {
		this.clients = clients;
	}

	void destory() {
		if (clients != null) {
			for (Map.Entry<String, MongoClient> en : clients.entrySet())
				en.getValue().close();
			clients = null;
		}
	}

	public MongoClient getClient(String seeds) {
		if (clients != null && !clients.isEmpty()) {
			return clients.get(seeds);
		}
		return null;
	}
}
