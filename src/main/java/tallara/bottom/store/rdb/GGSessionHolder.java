/*
 * Caches one GGSession per data source name, created the first time that name is requested, and
 * returns that object's Hibernate Session.
 */
package tallara.bottom.store.rdb;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

public class GGSessionHolder {
	
	private static final Map<String, GGSession> SESSIONS = new HashMap<String, GGSession>();
	
	/**
	 * Synchronized so that concurrent first calls for the same name share one instance.
	 */
	public static synchronized GGSession getGGSession(String dataSource) {
		GGSession ggsession = SESSIONS.get(dataSource);
		if (ggsession == null) {
			ggsession = new GGSession(dataSource);
			SESSIONS.put(dataSource, ggsession);
		}
		return ggsession;
	}

	public static Session getSession(String dataSource) {
		return getGGSession(dataSource).getSession();
	}

}
