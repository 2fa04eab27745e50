/*
 * Single-instance registry of one SessionFactory per data source name. GGRDBBuilder fills and
 * empties it, and getSessionFactory rebuilds a missing or closed entry on demand.
 */
package tallara.bottom.store.rdb;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;

public enum GGSessionFactory {
	
	factory;

	private Map<String, SessionFactory> factories = new HashMap<String, SessionFactory>();
	
	/**
	 * A missing or closed factory triggers a rebuild for that name; the result is null if the data
	 * source has no configured url.
	 */
	public SessionFactory getSessionFactory(String dataSource) {
		SessionFactory factory = factories.get(dataSource);
		if (factory != null && !factory.isClosed()) {
			return factory;
		} else {
			GGRDBBuilder.rebuild(dataSource);
			return factories.get(dataSource);
		}
	}
	
	/**
	 * A null or closed factory is ignored; an open factory already under the same name is closed
	 * before it is replaced.
	 */
	void addFactory(String dataSource, SessionFactory factory) {
		if (factory == null || factory.isClosed()) {
			return;
		} else {
			if (factories.containsKey(dataSource)) {
				SessionFactory fac = factories.get(dataSource);
				if (fac != null && !fac.isClosed()) {
					fac.close();
				}
				factories.remove(dataSource);
			}
			factories.put(dataSource, factory);
		}
	}
	
	void destory() {
		for (Map.Entry<String, SessionFactory> en : factories.entrySet()) {
			try {
				// Exceptions from close are swallowed so that every factory gets a close attempt
				// before the map is cleared.
				en.getValue().close();
			} catch(RuntimeException e) {}
		}
		factories.clear();
	}
	
	void destory(String dataSource) {
		SessionFactory fac = factories.get(dataSource);
		if (fac != null && !fac.isClosed()) {
			fac.close();
		}
		factories.remove(dataSource);
	}
	
}
