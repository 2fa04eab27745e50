/*
 * Creates the Elasticsearch transport client from ggsearch2 settings, stores it in
 * GGSearchClientHolder, and can close or replace it. The plugin calls build and destory, and the
 * holder calls reBuild.
 */
package tallara.bottom.search2;

import tallara.bottom.config.GGConfigurer;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class GGSearchBuilder {

	static void build() {
		// Without a first host nothing is built, and the holder keeps its current client.
		if (!GGConfigurer.containsKey("ggsearch2.1.host"))
			return;

		ImmutableSettings.Builder builder = ImmutableSettings.settingsBuilder();
		if (GGConfigurer.containsKey("ggsearch2.cluster.name"))
			builder.put("cluster.name",
					GGConfigurer.get("ggsearch2.cluster.name"));
		Settings settings = builder.put("client.transport.sniff",
				GGConfigurer.getBoolean("ggsearch2.client.transport.sniff",
						true)).build();

		
		TransportClient client = new TransportClient(settings);
		// Hosts are read as ggsearch2.1, then .2, and so on until a number is missing, so a gap
		// hides every later host. Each port defaults to 9300.
		int i = 1;
		while (GGConfigurer.containsKey("ggsearch2." + i + ".host")) {
			client.addTransportAddress(new InetSocketTransportAddress(
					GGConfigurer.get("ggsearch2." + i + ".host"),
					GGConfigurer.getInteger("ggsearch2." + i + ".port", 9300)));
			i++;
		}

		GGSearchClientHolder.holder.setClient(client);
	}

	static void destory() {
		Client client = GGSearchClientHolder.holder.justGetClient();
		if (client != null)
			client.close();
	}

	static void reBuild() {
		destory();
		build();
	}
}
