/*
 * Creates one Hibernate SessionFactory for each data source named in the comma-separated
 * ggrdb.dataSource key and registers it in GGSessionFactory; it can also destroy and rebuild all
 * of them or just one. Each factory's properties come from config, which resolves every setting
 * per data source, then globally, then from a built-in default, and routes connections through
 * GGRDBConnectionProvider together with bonecp.* settings. In Play dev mode the entity classes
 * come from Play's classloader; otherwise they are found by scanning class files under the
 * configured package directories, resolved against the working directory.
 */
package tallara.bottom.store.rdb;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import play.Play;

public class GGRDBBuilder {

	public static void build() {
		String dataSource = GGConfigurer.get("ggrdb.dataSource");
		// A blank key builds nothing, so no factory is registered.
		if (StringUtils.isBlank(dataSource)) {
			return;
		} else {
			// For example, "main, report,," builds "main" and then "report", and the empty pieces
			// are skipped.
			for (String ds : dataSource.split(",")) {
				if (StringUtils.isNotBlank(ds)) {
					build(ds.trim());
				}
			}
		}
	}
	
	public static void build(String dataSource) {
		// A data source without a url key is skipped silently; GGSessionFactory.getSessionFactory
		// then returns null for it.
		if (!StringUtils.isBlank(dataSource) && GGConfigurer.containsKey("ggrdb." + dataSource + ".url")) {
			try {
				Configuration configuration = new Configuration().addProperties(config(dataSource));
				
				List<Class> entities = null;
				// In dev mode every @Entity class Play has loaded is added to every data source,
				// whatever the packages key says.
				if (Play.mode.isDev()) {
					entities = Play.classloader.getAnnotatedClasses(Entity.class);
				} else {
					String packages = GGConfigurer.get("ggrdb." + dataSource + ".entity.packages");
					if (StringUtils.isNotBlank(packages)) {
						// The trim and the split pattern remove spaces around commas: " a.b , c.d
						// " gives ["a.b", "c.d"].
						entities = getEntities(packages.trim().split("\\s*,\\s*"));
					}
				}
				// entities is still null when the packages key is blank in non-dev mode, so the
				// factory is built with no mapped classes.
				if (entities != null) {
					for (Class entity : entities) {
						configuration = configuration.addAnnotatedClass(entity);
					}
				}
				SessionFactory sessionFactory = configuration.buildSessionFactory();
				GGLogger.info("Connecting to rdb %s ...", GGConfigurer.get("ggrdb." + dataSource + ".url"));
				// addFactory closes any open factory already registered under the same name before
				// replacing it.
				GGSessionFactory.factory.addFactory(dataSource, sessionFactory);
				
			} catch (Throwable ex) {
				GGLogger.error("Initial SessionFactory creation failed." + ex);
				throw new ExceptionInInitializerError(ex);
			}
		}
	}
	
	public static void destory() {
		GGLogger.info("Destory rdb ...");
		GGSessionFactory.factory.destory();
	}
	
	/**
	 * Closes every factory and then builds from the current configuration, so a data source
	 * removed from ggrdb.dataSource stays gone.
	 */
	public static void rebuild() {
		destory();
		build();
	}
	
	public static void destory(String dataSource) {
		GGLogger.info("Destory rdb %s ...", GGConfigurer.get("ggrdb." + dataSource + ".url"));
		GGSessionFactory.factory.destory(dataSource);
	}
	
	public static void rebuild(String dataSource) {
		destory(dataSource);
		build(dataSource);
	}
	
	
	/**
	 * url, username and password have no default; if neither the per-source key nor the global key
	 * is set, setProperty receives null and Properties throws NullPointerException, which build
	 * wraps.
	 */
	private static Properties config(String dataSource) {
		
		Properties props = new Properties();
		props.setProperty("hibernate.dialect", getProperty(dataSource, "dialect", "org.hibernate.dialect.MySQL5InnoDBDialect"));
		props.setProperty("hibernate.connection.provider_class", "tallara.bottom.store.rdb.GGRDBConnectionProvider");
		props.setProperty("hibernate.connection.driver_class", getProperty(dataSource, "driverClass", "com.mysql.jdbc.Driver"));
		props.setProperty("hibernate.connection.url", getProperty(dataSource, "url", null));
	    props.setProperty("hibernate.connection.username", getProperty(dataSource, "username", null));
	    props.setProperty("hibernate.connection.password", getProperty(dataSource, "password", null));
	    // "thread" binds the result of getCurrentSession to the calling thread.
	    props.setProperty("hibernate.current_session_context_class", "thread");
	    props.setProperty("hibernate.show_sql", getProperty(dataSource, "showSql", "false"));
	    // The default "none" leaves the database schema untouched.
	    props.setProperty("hibernate.hbm2ddl.auto", getProperty(dataSource, "hbm2ddl.auto", "none"));
	    props.setProperty("hibernate.cache.provider_class", getProperty(dataSource, "cacheProviderClass", "org.hibernate.cache.NoCacheProvider"));
	    
		// The pool name is always the data source name and cannot be configured.
		props.setProperty("bonecp.poolName", dataSource);
		props.setProperty("bonecp.partitionCount", getProperty(dataSource, "partitionCount", "1"));
		props.setProperty("bonecp.maxConnectionsPerPartition", getProperty(dataSource, "maxConnectionsPerPartition", "3"));
		props.setProperty("bonecp.minConnectionsPerPartition", getProperty(dataSource, "minConnectionsPerPartition", "1"));
		props.setProperty("bonecp.acquireIncrement", getProperty(dataSource, "acquireIncrement", "2"));
		props.setProperty("bonecp.connectionTimeoutInMs", getProperty(dataSource, "connectionTimeoutInMs", "500"));
		props.setProperty("bonecp.maxConnectionAgeInSeconds", getProperty(dataSource, "maxConnectionAgeInSeconds", "0"));
		props.setProperty("bonecp.idleConnectionTestPeriodInMinutes", getProperty(dataSource, "idleConnectionTestPeriodInMinutes", "30"));
		props.setProperty("bonecp.idleMaxAgeInMinutes", getProperty(dataSource, "idleMaxAgeInMinutes", "60"));
		props.setProperty("bonecp.statementsCacheSize", getProperty(dataSource, "statementsCacheSize", "2"));
		props.setProperty("bonecp.acquireRetryDelayInMs", getProperty(dataSource, "acquireRetryDelayInMs", "500"));
		props.setProperty("bonecp.lazyInit", getProperty(dataSource, "lazyInit", "false"));
		props.setProperty("bonecp.transactionRecoveryEnabled", getProperty(dataSource, "transactionRecoveryEnabled", "false"));
		props.setProperty("bonecp.acquireRetryAttempts", getProperty(dataSource, "acquireRetryAttempts", "1"));
		props.setProperty("bonecp.disableJMX", getProperty(dataSource, "disableJMX", "false"));
		props.setProperty("bonecp.statisticsEnabled", getProperty(dataSource, "statisticsEnabled", "false"));
		props.setProperty("bonecp.queryExecuteTimeLimitInMs", getProperty(dataSource, "queryExecuteTimeLimitInMs", "10000"));
		props.setProperty("bonecp.disableConnectionTracking", getProperty(dataSource, "disableConnectionTracking", "false"));
		props.setProperty("bonecp.serviceOrder", getProperty(dataSource, "serviceOrder", "FIFO"));
		props.setProperty("bonecp.defaultAutoCommit", getProperty(dataSource, "defaultAutoCommit", "true"));
		props.setProperty("bonecp.defaultReadOnly", getProperty(dataSource, "defaultReadOnly", "false"));
		props.setProperty("bonecp.closeConnectionWatch", getProperty(dataSource, "closeConnectionWatch", "false"));
		props.setProperty("bonecp.closeConnectionWatchTimeoutInMs", getProperty(dataSource, "closeConnectionWatchTimeoutInMs", "100"));
		props.setProperty("bonecp.nullOnConnectionTimeout", getProperty(dataSource, "nullOnConnectionTimeout", "false"));
		props.setProperty("bonecp.logStatementsEnabled", getProperty(dataSource, "logStatementsEnabled", "false"));

		return props;
		
	}
	
	// Per-datasource value first, then the global "ggrdb.<key>" value, then the default
	private static String getProperty(String dataSource, String key, String defaultValue) {
		String prefix = "ggrdb." + dataSource + ".";
		String value = GGConfigurer.get(prefix + key);
		// With ggrdb.main.showSql unset and ggrdb.showSql=true, the result is "true"; a blank
		// per-source value counts as unset.
		return StringUtils.isNotBlank(value) ? value : getGlobalProperty(key, defaultValue);
	}

	private static String getGlobalProperty(String key, String defaultValue) {
		// The default is checked again after the lookup, so a global key set to whitespace still
		// yields the default.
		String value = GGConfigurer.get("ggrdb." + key, defaultValue);
		return StringUtils.isNotBlank(value) ? value : defaultValue;
	}
	
	/**
	 * Turns "com.x.model" into a relative path such as "com/x/model" and keeps only the first of
	 * any duplicates.
	 */
	private static List<String> refactorPackages(String[] packages) {
		List<String> paths = new ArrayList<String>();
		for (String pk : packages) {
			String path = pk.replace(".", File.separator);
			if (paths.indexOf(path) == -1) {
				paths.add(path);
			}
		}
		return paths;
	}
	
	/**
	 * Recursively collects the .class files under a directory; a file that is not a .class file
	 * gives an empty set.
	 */
	private static Set<File> getChildren(File parent) {
		Set<File> children = new HashSet<File>();
		if (parent.isFile() && parent.getPath().endsWith(".class")) {
			children.add(parent);
		} else if (parent.isDirectory()) {
			for (File c : parent.listFiles()) {
				children.addAll(getChildren(c));
			}
		}
		return children;
	}
	
	private static List<Class> getEntities(String[] packages) {
		List<String> paths = refactorPackages(packages);
		
		Set<File> entities = new HashSet<File>();
		List<Class> classes = new ArrayList<Class>();
		for (String pk : paths) {
			File file = new File(pk);
			// Only package paths that exist as directories add any classes.
			if (file.exists()) {
				if (file.isDirectory()) {
					entities.addAll(getChildren(file));
				}
			} else {
				if (file.exists()) {
					entities.add(file);
				}
			}
		}
		
		String className = null;
		for (File entity : entities) {
			// "com/x/model/User.class" becomes "com.x.model.User"; this gives a real class name
			// only when the working directory is the root of the class tree.
			className = entity.getPath().replace(File.separator, ".");
			className = className.substring(0, className.lastIndexOf("."));
			try {
				classes.add(Class.forName(className));
			} catch (ClassNotFoundException e) {
				// A class that cannot be loaded is logged and skipped, and the factory is built
				// without it.
				GGLogger.warn(e, "ClassNotFoundException: " + className);
			}
		}
		return classes;
	}
	
}
