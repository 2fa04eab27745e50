/*
 * Enum singleton that shares one client. reconnectMinutes is read once; a positive value turns on
 * idle tracking, and 0 turns it off.
 */
package tallara.bottom.search2;

import tallara.bottom.config.GGConfigurer;

import org.elasticsearch.client.Client;

public enum GGSearchClientHolder {
	holder;

	private Client client;
	private int reconnectMinutes = GGConfigurer.getInteger(
			"ggsearch2.reconnectMinutes", 0);
	private long lastUseTime;

	void setClient(Client client) {
		this.client = client;
		if (reconnectMinutes > 0) {
			lastUseTime = System.currentTimeMillis();
		}
	}


	/**
	 * Skips idle tracking, so closing the client never triggers a rebuild.
	 */
	Client justGetClient() {
		return client;
	}

	public Client getClient() {
		if (reconnectMinutes > 0) {
			updateTime();
		}
		return client;
	}

	// Rebuilds the client when it has been idle longer than reconnectMinutes.
	synchronized void updateTime() {
		// With 5 minutes the threshold is 300000 ms.
		if (System.currentTimeMillis() - lastUseTime > reconnectMinutes * 60
				* 1000) {
			GGSearchBuilder.reBuild();
		}
		lastUseTime = System.currentTimeMillis();
	}
}
