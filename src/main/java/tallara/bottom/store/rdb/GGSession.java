/*
 * Wraps the Hibernate session of one named data source and runs most persistence calls through
 * doExecute. doExecute joins a transaction that is already active, or else opens one, commits it
 * and rolls it back on failure. Each session access looks the SessionFactory up again in
 * GGSessionFactory.factory by the dataSource key and works on that factory's current session, so
 * an instance holds no session state. Query helpers bind named or positional parameters and apply
 * page/rows paging. They turn Object[] projection rows into maps or copies of a prototype bean,
 * naming columns from a supplied list or from the text between SELECT and FROM, and return null
 * instead of an empty list. The raw transaction methods at the end let a caller open a transaction
 * that later doExecute calls join.
 */
package tallara.bottom.store.rdb;

import tallara.bottom.log.GGLogger;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.jdbc.Work;

/**
 * org.hibernate.Session封装类
 * 
 */
public class GGSession {

	/**
	 * Key under which GGSessionFactory.factory holds this session's SessionFactory; it is read on
	 * every call, never cached as a factory reference.
	 */
	private String dataSource;

	/**
	 * Package-private, so instances come from code in this package; the key is not checked here,
	 * only at first use in getSessionFactory.
	 */
	GGSession(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 获取dataSource
	 * 
	 * @return
	 */
	public String getDataSource() {
		return dataSource;
	}

	/**
	 * Looks the factory up on each call and throws a RuntimeException naming the key when none is
	 * registered, so a wrong key surfaces at the first operation rather than at construction.
	 */
	public SessionFactory getSessionFactory() {
		SessionFactory sessionFactory = GGSessionFactory.factory
				.getSessionFactory(getDataSource());
		if (sessionFactory == null) {
			throw new RuntimeException("Not found the dataSource "
					+ getDataSource() + " !");
		}
		return sessionFactory;
	}

	/**
	 * Every wrapper method below acts on this current session; which physical session that is
	 * depends on how the factory's current-session context is configured.
	 */
	public Session getSession() {
		SessionFactory sessionFactory = getSessionFactory();
		return sessionFactory.getCurrentSession();
	}

	/**
	 * The connection is handed to the caller outside doExecute, so no transaction is begun or
	 * committed for work done on it here.
	 */
	public Connection getConnection() {
		SessionFactory sessionFactory = getSessionFactory();
		return sessionFactory.getCurrentSession().connection();
	}

	/**
	 * 执行工作
	 * 
	 * @param work
	 */
	public void doWork(Work work) {
		// Runs the Work straight on the current session without doExecute, so it begins no
		// transaction of its own and its exceptions are not wrapped or logged here.
		getSession().doWork(work);
	}

	/**
	 * 事务处理：已有活动事务时直接执行，否则开启新事务并提交或回滚
	 * 
	 * @param callback
	 * @return
	 */
	private <T> T doExecute(GGRDBCallback<T> callback) {
		Session session = getSession();
		Transaction tx = session.getTransaction();
		T result = null;
		// Ownership is decided from the transaction state: an active transaction belongs to an
		// outer caller, so the callback runs inside it and neither commit nor rollback happens in
		// this branch.
		if (tx.isActive()) {
			try {
				return callback.doInTransaction(session);
			} catch (Exception e) {
				GGLogger.error(e, "hibernate exception ...");
				throw new RuntimeException(e);
			}
		} else {
			// This branch owns the transaction: begin, run, commit. Calls nested inside an execute
			// callback therefore see an active transaction and share this single commit.
			tx.begin();
			try {
				result = callback.doInTransaction(session);
				tx.commit();
				return result;
			} catch (Exception e) {
				tx.rollback();
				GGLogger.error(e, "hibernate exception ...");
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 事务操作
	 * 
	 * @param callback
	 * @return
	 */
	public <T> T execute(GGRDBCallback<T> callback) {
		// Public entry to doExecute for multi-step work: every statement in the callback shares
		// one transaction, either joined or newly opened.
		return doExecute(callback);
	}

	/**
	 * 获取一个实体对象
	 * 
	 * @param entityClass
	 * @param id
	 * @return
	 */
	public <T> T get(final Class<T> entityClass, final Serializable id) {
		return doExecute(new GGRDBCallback<T>() {

			@SuppressWarnings("unchecked")
			@Override
			public T doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Reads through getSession() rather than the session argument; both resolve the
				// factory's current session. A missing row yields null.
				return (T) getSession().get(entityClass, id);
			}
		});
	}

	public <T> T get(final Class<T> entityClass, final Serializable id,
			final LockOptions lockOptions) {
		return doExecute(new GGRDBCallback<T>() {

			@SuppressWarnings("unchecked")
			@Override
			public T doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Same lookup with a lock; the database lock lasts only as long as the surrounding
				// transaction, which ends at doExecute's commit when no outer transaction was
				// active.
				return (T) getSession().get(entityClass, id, lockOptions);
			}
		});
	}

	public <T> T load(final Class<T> entityClass, final Serializable id) {
		return doExecute(new GGRDBCallback<T>() {

			@SuppressWarnings("unchecked")
			@Override
			public T doInTransaction(Session session)
					throws HibernateException, SQLException {
				// load may return an uninitialised proxy and, unlike get, does not return null for
				// a missing row; the failure appears when the proxy is first accessed.
				return (T) getSession().load(entityClass, id);
			}
		});
	}

	public <T> T load(final Class<T> entityClass, final Serializable id,
			final LockOptions lockOptions) {
		return doExecute(new GGRDBCallback<T>() {

			@SuppressWarnings("unchecked")
			@Override
			public T doInTransaction(Session session)
					throws HibernateException, SQLException {
				return (T) getSession().load(entityClass, id, lockOptions);
			}
		});
	}

	public Boolean contains(final Object entity) {
		return doExecute(new GGRDBCallback<Boolean>() {

			@Override
			public Boolean doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Checks only the current session's persistence context; no query is issued.
				return session.contains(entity);
			}
		});
	}

	public Serializable getIdentifier(final Object entity) {
		return doExecute(new GGRDBCallback<Serializable>() {

			@Override
			public Serializable doInTransaction(Session session)
					throws HibernateException, SQLException {
				// The entity must be associated with the current session for an identifier to be
				// found.
				return session.getIdentifier(entity);
			}
		});
	}

	/**
	 * 保存对象
	 * 
	 * @param entity
	 * @return
	 */
	public Serializable save(final Object entity) {
		return doExecute(new GGRDBCallback<Serializable>() {

			@Override
			public Serializable doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Returns the identifier that save assigned or generated; the insert may be
				// deferred until the flush at commit.
				return session.save(entity);
			}
		});
	}

	public void update(final Object entity) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Reattaches a detached entity to the current session; its changes are written
				// when the session flushes, by default no later than doExecute's commit.
				session.update(entity);
				return null;
			}
		});
	}

	public void saveOrUpdate(final Object entity) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				session.saveOrUpdate(entity);
				return null;
			}
		});
	}

	/**
	 * @param entity
	 * @return 合并后的持久化对象
	 */
	public <T> T merge(final T entity) {
		return doExecute(new GGRDBCallback<T>() {

			@SuppressWarnings("unchecked")
			@Override
			public T doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Returns the managed copy; the argument itself stays detached, so callers must
				// continue with the returned object.
				return (T) session.merge(entity);
			}
		});
	}

	/**
	 * 持久化对象
	 * 
	 * @param entity
	 */
	public void persist(final Object entity) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Unlike save, persist returns nothing, so a generated id is read from the entity
				// afterwards.
				session.persist(entity);
				return null;
			}
		});
	}

	public void evict(final Object entity) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Detaches the entity so later changes to it are not flushed; it affects only the
				// current session's cache.
				session.evict(entity);
				return null;
			}
		});
	}

	public void flush() {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Forces pending SQL out inside the transaction, so constraint errors show up here
				// rather than at commit.
				session.flush();
				return null;
			}
		});
	}

	public void refresh(final Object entity) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				session.refresh(entity);
				return null;
			}
		});
	}

	public void refresh(final Object entity, final LockOptions lockOptions) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				session.refresh(entity, lockOptions);
				return null;
			}
		});
	}

	public void replicate(final Object entity,
			final ReplicationMode replicationMode) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				session.replicate(entity, replicationMode);
				return null;
			}
		});
	}

	public void setFlushMode(final FlushMode flushMode) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Changes the mode on the current session itself, so it affects every later call
				// that lands on that session, including the flush behaviour at doExecute's commit.
				session.setFlushMode(flushMode);
				return null;
			}
		});
	}

	public void setReadOnly(final Object entityOrProxy, final boolean readOnly) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Read-only entities are not dirty-checked, so changes made to them are not
				// flushed.
				session.setReadOnly(entityOrProxy, readOnly);
				return null;
			}
		});
	}

	public boolean isReadOnly(final Object entityOrProxy) {
		return doExecute(new GGRDBCallback<Boolean>() {

			@Override
			public Boolean doInTransaction(Session session)
					throws HibernateException, SQLException {
				// The Boolean from the callback is unboxed on return.
				return session.isReadOnly(entityOrProxy);
			}
		});
	}

	/**
	 * 物理删除对象，请慎用这个方法
	 * 
	 * @param entity
	 */
	public void delete(final Object entity) {
		doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				session.delete(entity);
				return null;
			}
		});
	}

	/**
	 * 批量更新
	 * 
	 * @param updateHql
	 * @return
	 */
	public int bulkUpdate(String updateHql) {
		// Delegates with an empty array, which the overload's length check skips, so nothing is
		// bound.
		return bulkUpdate(updateHql, new Object[] {});
	}

	/**
	 * 批量更新
	 * 
	 * @param updateHql
	 * @param parameterValues
	 * @return
	 */
	public int bulkUpdate(final String updateHql,
			final Object[] parameterValues) {
		return doExecute(new GGRDBCallback<Integer>() {

			@Override
			public Integer doInTransaction(Session session)
					throws HibernateException, SQLException {
				Query query = session.createQuery(updateHql);
				// Binds positionally from index 0: with {5, "x"}, 5 fills the first ? in the HQL
				// and "x" the second.
				if (parameterValues != null && parameterValues.length > 0) {
					for (int i = 0; i < parameterValues.length; i++) {
						query.setParameter(i, parameterValues[i]);
					}
				}
				// Returns the affected row count; bulk statements bypass the session cache, so
				// entities already loaded keep their old state.
				return query.executeUpdate();
			}
		});
	}

	/**
	 * 批量更新
	 * 
	 * @param updateHql
	 * @param parameters
	 * @return
	 */
	public int bulkUpdate(final String updateHql,
			final Map<String, Object> parameters) {
		return doExecute(new GGRDBCallback<Integer>() {

			@Override
			public Integer doInTransaction(Session session)
					throws HibernateException, SQLException {
				Query query = session.createQuery(updateHql);
				if (parameters != null && !parameters.isEmpty()) {
					for (Entry<String, Object> en : parameters.entrySet()) {
						query.setParameter(en.getKey(), en.getValue());
					}
				}
				return query.executeUpdate();
			}
		});
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @return
	 */
	public List<?> find(String queryHql) {
		// rows 0 turns paging off and page is then ignored, so the whole result set is read.
		return find(queryHql, new HashMap<String, Object>(), null, 1, 0);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @return
	 */
	public List<?> find(String queryHql, int page, int rows) {
		return find(queryHql, new HashMap<String, Object>(), null, page, rows);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param parameters
	 * @return
	 */
	public List<?> find(String queryHql, Map<String, Object> parameters) {
		return find(queryHql, parameters, null, 1, 0);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param parameters
	 * @return
	 */
	public List<?> find(String queryHql, Map<String, Object> parameters,
			int page, int rows) {
		return find(queryHql, parameters, null, page, rows);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param entity
	 * @return
	 */
	public List<?> find(String queryHql, Object entity) {
		// An empty parameter map plus an entity: projection rows are reshaped as described in
		// refactList.
		return find(queryHql, new HashMap<String, Object>(), entity, 1, 0);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param entity
	 * @return
	 */
	public List<?> find(String queryHql, Object entity, int page, int rows) {
		return find(queryHql, new HashMap<String, Object>(), entity, page, rows);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param parameters
	 * @param entity
	 * @return
	 */
	public List<?> find(String queryHql, Map<String, Object> parameters,
			Object entity) {
		return find(queryHql, parameters, entity, 1, 0);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param parameters
	 * @param entity
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<?> find(final String queryHql,
			final Map<String, Object> parameters, final Object entity,
			final int page, final int rows) {
		// The query runs inside doExecute, and reshaping happens after it returns. Only projection
		// rows (Object[]) with a non-null entity are converted; entity and scalar rows pass
		// through unchanged.
		List<?> result = doExecute(new GGRDBCallback<List<?>>() {

			@SuppressWarnings("unchecked")
			@Override
			public List<?> doInTransaction(Session session)
					throws HibernateException, SQLException {
				Query query = session.createQuery(queryHql);
				if (parameters != null && !parameters.isEmpty()) {
					for (Entry<String, Object> en : parameters.entrySet()) {
						query.setParameter(en.getKey(), en.getValue());
					}
				}
				// Paging example: page 3, rows 10 gives first result 20 and at most 10 rows; page
				// 0 or below counts as page 1.
				if (rows > 0) {
					int realPage = page;
					if (realPage < 1) {
						realPage = 1;
					}
					query.setFirstResult((realPage - 1) * rows).setMaxResults(rows);
				}
				return query.list();
			}
		});
		// An empty result becomes null, so callers must check for null rather than iterate.
		if (result == null || result.isEmpty()) {
			return null;
		}
		// The first row decides the path for the whole list.
		if (result.get(0) instanceof Object[] && entity != null) {
			return refactList(queryHql, result, entity);
		} else {
			return result;
		}
	}

	/**
	 * 实体化List
	 * 
	 * @param queryHql
	 * @param result
	 * @param entity
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Object> refactList(String queryHql, List<?> result,
			Object entity) {
		// Column names come from getFields(queryHql), position i naming o[i]. A Map entity renames
		// columns (parsed name to key), columns absent from it keep their parsed name, and each
		// row stays a HashMap. Any other entity is a prototype bean. Example: select u.name, u.age
		// from User u with {name=userName} turns row [Ann, 30] into {userName=Ann, age=30}.
		List<Object> list = new ArrayList<Object>();
		List<String> fields = getFields(queryHql);
		Map<String, String> customizeFields = null;
		if (entity instanceof Map) {
			customizeFields = (Map<String, String>) entity;
		}
		for (Object r : result) {
			Object[] o = (Object[]) r;
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < o.length; i++) {
				if (customizeFields != null
						&& customizeFields.get(fields.get(i)) != null) {
					map.put(customizeFields.get(fields.get(i)), o[i]);
				} else {
					map.put(fields.get(i), o[i]);
				}
			}
			if (customizeFields != null) {
				list.add(map);
			} else {
				try {
					// Cloning gives each row its own bean, starting from the prototype's property
					// values; populate then overwrites the properties named in the map, converting
					// types where BeanUtils can.
					Object re = BeanUtils.cloneBean(entity);
					BeanUtils.populate(re, map);
					list.add(re);
				} catch (Exception e) {
					GGLogger.error(e, "Map to entity exception ...");
					throw new RuntimeException(e);
				}
			}

		}
		return list;
	}

	/**
	 * 查询
	 * 
	 * @param query
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<?> find(Query query, Object entity) {
		// Runs the caller's query directly, outside doExecute, so the caller needs an open session
		// and manages any transaction; column names are parsed from getQueryString().
		List<?> result = query.list();
		if (result == null || result.isEmpty()) {
			return null;
		}
		if (result.get(0) instanceof Object[] && entity != null) {
			return refactList(query.getQueryString(), result, entity);
		} else {
			return result;
		}
	}

	/**
	 * 查询单个对象
	 * 
	 * @param queryHql
	 * @return
	 */
	public Object findOne(String queryHql) {
		return findOne(queryHql, new HashMap<String, Object>(), null);
	}

	/**
	 * 查询单个对象
	 * 
	 * @param queryHql
	 * @param parameters
	 * @return
	 */
	public Object findOne(String queryHql, Map<String, Object> parameters) {
		return findOne(queryHql, parameters, null);
	}

	/**
	 * 查询单个对象
	 * 
	 * @param queryHql
	 * @param entity
	 * @return
	 */
	public Object findOne(String queryHql, Object entity) {
		return findOne(queryHql, new HashMap<String, Object>(), entity);
	}

	/**
	 * 查询单个对象
	 * 
	 * @param queryHql
	 * @param parameters
	 * @param entity
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object findOne(String queryHql, Map<String, Object> parameters,
			Object entity) {
		// Asks for page 1 with one row, so at most one row is fetched and reshaped; null when
		// nothing matched.
		List<?> result = find(queryHql, parameters, entity, 1, 1);
		if (result == null || result.isEmpty()) {
			return null;
		} else {
			return result.get(0);
		}
	}

	/**
	 * 获取指定HQL查询的结果集个数。
	 * 
	 * @param queryHql
	 * @return
	 */
	public long count(String queryHql) {
		// A null parameter map means nothing is bound.
		return count(queryHql, null);
	}

	/**
	 * 获取指定HQL查询的结果集个数。
	 * 
	 * @param queryHql
	 * @param parameters
	 * @return
	 */
	public long count(final String queryHql, final Map<String, Object> parameters) {
		// The single value is cast to Long, so the HQL must yield a count such as count(*) gives.
		return (Long) doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Text already starting with SELECT, checked case-insensitively after trim, runs
				// unchanged. Otherwise from User where age > :a becomes SELECT COUNT(*) from User
				// where age > :a.
				String hql = queryHql.trim();
				if (!hql.toUpperCase().startsWith("SELECT")) {
					hql = "SELECT COUNT(*) " + hql;
				}
				Query query = session.createQuery(hql);
				if (parameters != null && !parameters.isEmpty()) {
					for (Entry<String, Object> en : parameters.entrySet()) {
						query.setParameter(en.getKey(), en.getValue());
					}
				}
				return query.uniqueResult();
			}
		});
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @return
	 */
	public List<?> iterate(String queryHql) {
		// No parameters and no entity; rows 0 means no paging.
		return iterate(queryHql, null, null, 1, 0);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @return
	 */
	public List<?> iterate(String queryHql, int page, int rows) {
		return iterate(queryHql, null, null, page, rows);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param parameters
	 * @return
	 */
	public List<?> iterate(String queryHql, Map<String, Object> parameters) {
		return iterate(queryHql, parameters, null, 1, 0);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param parameters
	 * @return
	 */
	public List<?> iterate(String queryHql, Map<String, Object> parameters,
			int page, int rows) {
		return iterate(queryHql, parameters, null, page, rows);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param entity
	 * @return
	 */
	public List<?> iterate(String queryHql, Object entity) {
		return iterate(queryHql, new HashMap<String, Object>(), entity, 1, 0);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param entity
	 * @return
	 */
	public List<?> iterate(String queryHql, Object entity, int page, int rows) {
		return iterate(queryHql, new HashMap<String, Object>(), entity, page,
				rows);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param parameters
	 * @param entity
	 * @return
	 */
	public List<?> iterate(String queryHql, Map<String, Object> parameters,
			Object entity) {
		return iterate(queryHql, parameters, entity, 1, 0);
	}

	/**
	 * 查询
	 * 
	 * @param queryHql
	 * @param parameters
	 * @param entity
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<?> iterate(final String queryHql,
			final Map<String, Object> parameters, final Object entity,
			final int page, final int rows) {
		// Unlike find, this uses Query.iterate, and every row is forced loaded with
		// Hibernate.initialize inside the callback; the iterator returned walks that in-memory
		// list.
		Iterator result = doExecute(new GGRDBCallback<Iterator>() {

			@Override
			public Iterator doInTransaction(Session session)
					throws HibernateException, SQLException {
				Query query = session.createQuery(queryHql);
				if (parameters != null && !parameters.isEmpty()) {
					for (Entry<String, Object> en : parameters.entrySet()) {
						query.setParameter(en.getKey(), en.getValue());
					}
				}
				if (rows > 0) {
					int firstResult = 0;
					// page 1 or below starts at row 0; page 4, rows 25 starts at row 75.
					if (page > 1) {
						firstResult = (page - 1) * rows;
					}
					query.setFirstResult(firstResult).setMaxResults(rows);
				}
				// The rows are read here, before the commit closes the session.
				List<Object> rows = new ArrayList<Object>();
				for (Iterator it = query.iterate(); it.hasNext();) {
					Object row = it.next();
					Hibernate.initialize(row);
					rows.add(row);
				}
				return rows.iterator();
			}
		});
		// No rows gives null. Otherwise every row goes through refactIterator even without an
		// entity, where non-projection rows are copied across unchanged.
		if (result == null || !result.hasNext()) {
			return null;
		}
		return refactIterator(queryHql, result, entity);
	}

	/**
	 * 实体化Iterator
	 * 
	 * @param queryHql
	 * @param it
	 * @param entity
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Object> refactIterator(String queryHql, Iterator it,
			Object entity) {
		// Decides per row instead of from the first row: only Object[] rows with a non-null entity
		// are reshaped, with the same renaming and bean-copy rules as refactList, and getFields
		// reparses the query for each such row.
		List<Object> list = new ArrayList<Object>();
		Map<String, String> customizeFields = null;
		if (entity instanceof Map) {
			customizeFields = (Map<String, String>) entity;
		}
		while (it.hasNext()) {
			Object r = it.next();
			if (r instanceof Object[] && entity != null) {
				List<String> fields = getFields(queryHql);
				Object[] o = (Object[]) r;
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < o.length; i++) {
					if (customizeFields != null
							&& customizeFields.get(fields.get(i)) != null) {
						map.put(customizeFields.get(fields.get(i)), o[i]);
					} else {
						map.put(fields.get(i), o[i]);
					}
				}
				if (customizeFields != null) {
					list.add(map);
				} else {
					try {
						Object re = BeanUtils.cloneBean(entity);
						BeanUtils.populate(re, map);
						list.add(re);
					} catch (Exception e) {
						GGLogger.error(e, "Map to entity exception ...");
						throw new RuntimeException(e);
					}
				}
			} else {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * 查询
	 * 
	 * @param query
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<?> iterate(Query query, Object entity) {
		// The caller's query is iterated directly, without doExecute and without initialising
		// rows, so its session must stay open while refactIterator walks it.
		Iterator result = query.iterate();
		if (result == null || !result.hasNext()) {
			return null;
		}
		return refactIterator(query.getQueryString(), result, entity);
	}

	/**
	 * 从SELECT与FROM之间解析字段名（取别名或最后一段属性名）
	 */
	private static List<String> getFields(String queryString) {
		// Takes the text between the first SELECT and the first FROM, both found
		// case-insensitively, skipping the keyword by SELECT_LENGTH, and splits it on commas.
		// Names line up with Object[] positions when each comma separates one selected column.
		String[] fields = queryString.substring(
				queryString.toUpperCase().indexOf("SELECT") + SELECT_LENGTH,
				queryString.toUpperCase().indexOf("FROM")).trim().split(",");
		List<String> rf = new ArrayList<String>();
		for (String field : fields) {
			String tf = field.trim();
			// Keeps the last space-separated word, then the last tab-separated one, then what
			// follows the last dot: u.age as years gives years, and u.name gives name.
			if (tf.indexOf(" ") != -1) {
				tf = tf.substring(tf.lastIndexOf(" ")).trim();
			}
			if (tf.indexOf("\t") != -1) {
				tf = tf.substring(tf.lastIndexOf("\t")).trim();
			}
			if (tf.indexOf(".") != -1) {
				tf = tf.substring(tf.lastIndexOf(".") + 1).trim();
			}
			rf.add(tf);
		}

		return rf;
	}

	/**
	 * Like the other factory methods up to createCriteria, this returns an object bound to the
	 * current session with no transaction handling; running it is up to the caller.
	 */
	public Query getNamedQuery(String queryName) {
		return getSession().getNamedQuery(queryName);
	}

	/**
	 * @param hql
	 * @return 根据hql语句创建的查询
	 */
	public Query createQuery(String hql) {
		return getSession().createQuery(hql);
	}

	/**
	 * 取消当前查询的执行
	 * 
	 */
	public void cancelQuery() {
		getSession().cancelQuery();
	}

	public Criteria createCriteria(Class<?> persistentClass) {
		return getSession().createCriteria(persistentClass);
	}

	public Criteria createCriteria(Class<?> persistentClass, String alias) {
		return getSession().createCriteria(persistentClass, alias);
	}

	public List<?> find(DetachedCriteria detachedCriteria) {
		return find(detachedCriteria, null, null, 1, 0);
	}

	public List<?> find(DetachedCriteria detachedCriteria, Object entity) {
		return find(detachedCriteria, null, entity, 1, 0);
	}

	public List<?> find(DetachedCriteria detachedCriteria, int page, int rows) {
		return find(detachedCriteria, null, null, page, rows);
	}

	public List<?> find(DetachedCriteria detachedCriteria, Object entity,
			int page, int rows) {
		return find(detachedCriteria, null, entity, page, rows);
	}

	/**
	 * fields names the projection columns in order, position i naming o[i] of each row.
	 */
	public List<?> find(DetachedCriteria detachedCriteria, List<String> fields) {
		return find(detachedCriteria, fields, null, 1, 0);
	}

	public List<?> find(DetachedCriteria detachedCriteria, List<String> fields,
			Object entity) {
		return find(detachedCriteria, fields, entity, 1, 0);
	}

	public List<?> find(DetachedCriteria detachedCriteria, List<String> fields,
			int page, int rows) {
		return find(detachedCriteria, fields, null, page, rows);
	}

	public List<?> find(final DetachedCriteria detachedCriteria,
			final List<String> fields, final Object entity, final int page,
			final int rows) {
		return doExecute(new GGRDBCallback<List<?>>() {

			@Override
			public List<?> doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Binds the detached criteria to the current session; page below 1 starts at row
				// 0, otherwise first result is (page - 1) * rows.
				Criteria criteria = detachedCriteria
						.getExecutableCriteria(getSession());
				if (rows > 0) {
					if (page < 1) {
						criteria = criteria.setFirstResult(0);
					} else {
						criteria = criteria.setFirstResult((page - 1) * rows);
					}
					criteria = criteria.setMaxResults(rows);
				}
				// Empty gives null and entity rows return as read. Projections are turned into
				// maps or beans inside the callback, before the commit.
				List<?> result = criteria.list();
				if (result == null || result.isEmpty()) {
					return null;
				}
				if (!(result.get(0) instanceof Object[])) {
					return result;
				}
				return refactList(fields, result, entity);
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Object> refactList(List<String> fields, List<?> result,
			Object entity) {
		// Unlike the HQL variant, names come only from fields, and a Map entity does no renaming:
		// a null entity or any Map yields plain HashMaps, and any other entity is cloned and
		// populated per row.
		List<Object> list = new ArrayList<Object>();
		for (Object r : result) {
			Object[] o = (Object[]) r;
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < o.length; i++) {
				map.put(fields.get(i), o[i]);
			}
			if (entity == null || entity instanceof Map) {
				list.add(map);
			} else {
				try {
					Object re = BeanUtils.cloneBean(entity);
					BeanUtils.populate(re, map);
					list.add(re);
				} catch (Exception e) {
					GGLogger.error(e, "Map to entity exception ...");
					throw new RuntimeException(e);
				}
			}

		}
		return list;
	}

	public List<?> find(CriteriaPreparer preparer) {
		return find(preparer, null, null, 1, 0);
	}

	public List<?> find(CriteriaPreparer preparer, Object entity) {
		return find(preparer, null, entity, 1, 0);
	}

	public List<?> find(CriteriaPreparer preparer, int page, int rows) {
		return find(preparer, null, null, page, rows);
	}

	public List<?> find(CriteriaPreparer preparer, Object entity, int page,
			int rows) {
		return find(preparer, null, entity, page, rows);
	}

	public List<?> find(CriteriaPreparer preparer, List<String> fields) {
		return find(preparer, fields, null, 1, 0);
	}

	public List<?> find(CriteriaPreparer preparer, List<String> fields,
			Object entity) {
		return find(preparer, fields, entity, 1, 0);
	}

	public List<?> find(CriteriaPreparer preparer, List<String> fields,
			int page, int rows) {
		return find(preparer, fields, null, page, rows);
	}

	public List<?> find(final CriteriaPreparer preparer,
			final List<String> fields, final Object entity, final int page,
			final int rows) {
		return doExecute(new GGRDBCallback<List<?>>() {

			@Override
			public List<?> doInTransaction(Session session)
					throws HibernateException, SQLException {
				// The preparer builds the Criteria on the session doExecute chose, so it runs in
				// the same transaction; paging and reshaping mirror the DetachedCriteria variant.
				Criteria criteria = preparer.prepareCriteria(session);
				if (rows > 0) {
					if (page < 1) {
						criteria = criteria.setFirstResult(0);
					} else {
						criteria = criteria.setFirstResult((page - 1) * rows);
					}
					criteria = criteria.setMaxResults(rows);
				}
				List<?> result = criteria.list();
				if (result == null || result.isEmpty()) {
					return null;
				}
				if (!(result.get(0) instanceof Object[])) {
					return result;
				}
				return refactList(fields, result, entity);
			}
		});
	}

	/**
	 * The lock request applies to the current session; locks it takes end with that session's
	 * transaction.
	 */
	public Session.LockRequest buildLockRequest(LockOptions lockOptions) {
		return getSession().buildLockRequest(lockOptions);
	}

	/**
	 * 创建原生SQL查询
	 */
	public SQLQuery createSQLQuery(String sql) {
		return getSession().createSQLQuery(sql);
	}

	public List<?> findBySql(String sql) {
		// All findBySql overloads end in the seven-argument version; here nothing is bound, names
		// are parsed from the SQL, nothing is trimmed and there is no paging.
		return findBySql(sql, null, null, false, false, 1, 0);
	}

	public List<?> findBySql(String sql, List<String> fields) {
		return findBySql(sql, null, fields, false, false, 1, 0);
	}

	public List<?> findBySql(String sql, int page, int rows) {
		return findBySql(sql, null, null, false, false, page, rows);
	}

	public List<?> findBySql(String sql, Map<String, Object> parameters) {
		return findBySql(sql, parameters, null, false, false, 1, 0);
	}

	public List<?> findBySql(String sql, Map<String, Object> parameters,
			boolean trimNull, boolean trimBlank) {
		return findBySql(sql, parameters, null, trimNull, trimBlank, 1, 0);
	}

	public List<?> findBySql(String sql, Map<String, Object> parameters,
			List<String> fields) {
		return findBySql(sql, parameters, fields, false, false, 1, 0);
	}

	public List<?> findBySql(String sql, Map<String, Object> parameters,
			int page, int rows) {
		return findBySql(sql, parameters, null, false, false, page, rows);
	}

	public List<?> findBySql(String sql, Map<String, Object> parameters,
			List<String> fields, int page, int rows) {
		return findBySql(sql, parameters, fields, false, false, page, rows);
	}

	public List<?> findBySql(String sql, Map<String, Object> parameters,
			boolean trimNull, boolean trimBlank, int page, int rows) {
		return findBySql(sql, parameters, null, trimNull, trimBlank, page, rows);
	}

	public List<?> findBySql(final String sql,
			final Map<String, Object> parameters, final List<String> fields,
			final boolean trimNull, final boolean trimBlank, final int page,
			final int rows) {
		return doExecute(new GGRDBCallback<List<Object>>() {

			@Override
			public List<Object> doInTransaction(Session session)
					throws HibernateException, SQLException {

				SQLQuery query = session.createSQLQuery(sql);

				// A null map skips binding; unlike the HQL finders there is no emptiness check,
				// since an empty map simply loops zero times.
				if (parameters != null) {
					for (Entry<String, Object> en : parameters.entrySet()) {
						query.setParameter(en.getKey(), en.getValue());
					}
				}

				List<Object> list = null;
				// rows 0 reads everything. A negative rows value pages 20 at a time, and page
				// below 1 counts as 1: page 2 with rows -5 gives first result 20, max 20.
				if (rows == 0) {
					list = query.list();
				} else {
					int actualPage = page;
					int actualRows = rows;
					if (actualPage < 1) {
						actualPage = 1;
					}
					if (actualRows < 0) {
						actualRows = 20;
					}
					list = query.setFirstResult((actualPage - 1) * actualRows)
							.setMaxResults(actualRows).list();
				}
				if (list == null || list.isEmpty()) {
					return null;
				}
				// Scalar rows with no fields are returned as read; when fields are given, even
				// single-column rows are wrapped into maps.
				if (!(list.get(0) instanceof Object[]) && fields == null) {
					return list;
				}
				// A null or empty fields list falls back to names parsed from the SQL between
				// SELECT and FROM.
				List<String> rawFields = fields;
				if (rawFields == null || rawFields.isEmpty()) {
					rawFields = getFields(sql);
				}
				List<Object> result = new ArrayList<Object>();
				for (Object obj : list) {
					// LinkedHashMap keeps the columns in select order within each row map.
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					if (obj instanceof Object[]) {
						Object[] o = (Object[]) obj;
						for (int i = 0; i < o.length; i++) {
							// trimNull drops null columns and trimBlank drops exact empty strings,
							// so rows can differ in key set; a string of spaces is kept.
							if ((trimNull && o[i] == null)
									|| (trimBlank && "".equals(o[i]))) {
								continue;
							}
							map.put(rawFields.get(i), o[i]);
						}
					} else {
						// A non-array row is one column and takes the first field name: fields
						// [total] and row 42 give {total=42}.
						map.put(rawFields.get(0), obj);
					}

					result.add(map);
				}
				return result;
			}
		});
	}

	public Object findOneBySql(String sql) {
		return findOneBySql(sql, null, null, false, false);
	}

	public Object findOneBySql(String sql, List<String> fields) {
		return findOneBySql(sql, null, fields, false, false);
	}

	public Object findOneBySql(String sql, Map<String, Object> parameters,
			List<String> fields) {
		return findOneBySql(sql, parameters, fields, false, false);
	}

	public Object findOneBySql(String sql, Map<String, Object> parameters) {
		return findOneBySql(sql, parameters, null, false, false);
	}

	public Object findOneBySql(String sql, Map<String, Object> parameters,
			boolean trimNull, boolean trimBlank) {
		return findOneBySql(sql, parameters, null, trimNull, trimBlank);
	}

	public Object findOneBySql(final String sql,
			final Map<String, Object> parameters, final List<String> fields,
			final boolean trimNull, final boolean trimBlank) {
		// Blank SQL is refused before any session or transaction is touched.
		if (StringUtils.isBlank(sql)) {
			throw new RuntimeException("sql不能为空");
		}
		return doExecute(new GGRDBCallback<Object>() {

			@Override
			public Object doInTransaction(Session session)
					throws HibernateException, SQLException {
				SQLQuery query = session.createSQLQuery(sql);
				if (parameters != null) {
					for (Entry<String, Object> en : parameters.entrySet()) {
						query.setParameter(en.getKey(), en.getValue());
					}
				}
				@SuppressWarnings("unchecked")
				List<Object> list = query.setFirstResult(0).setMaxResults(1)
						.list();
				if (list == null || list.isEmpty()) {
					return null;
				}
				Object obj = list.get(0);
				if (!(obj instanceof Object[]) && fields == null) {
					return obj;
				}
				List<String> rawFields = fields;
				if (rawFields == null || rawFields.isEmpty()) {
					rawFields = getFields(sql);
				}

				Map<String, Object> map = new LinkedHashMap<String, Object>();
				if (obj instanceof Object[]) {
					Object[] o = (Object[]) obj;
					for (int i = 0; i < o.length; i++) {
						if ((trimNull && o[i] == null)
								|| (trimBlank && "".equals(o[i]))) {
							continue;
						}
						map.put(rawFields.get(i), o[i]);
					}
				} else {
					map.put(rawFields.get(0), obj);
				}

				return map;
			}
		});
	}

	public long countBySql(final String sql,
			final Map<String, Object> parameters) {
		if (StringUtils.isBlank(sql)) {
			throw new RuntimeException("sql不能为空");
		}
		return doExecute(new GGRDBCallback<Long>() {

			@Override
			public Long doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Same SELECT prefixing as count, on native SQL: from orders where status = :s
				// becomes SELECT COUNT(*) from orders where status = :s.
				String actualSql = sql.trim();
				if (!actualSql.toUpperCase().startsWith("SELECT")) {
					actualSql = "SELECT COUNT(*) " + actualSql;
				}

				SQLQuery query = session.createSQLQuery(actualSql);
				if (parameters != null) {
					for (Entry<String, Object> en : parameters.entrySet()) {
						query.setParameter(en.getKey(), en.getValue());
					}
				}
				// The native count value's Java type depends on the driver; going through toString
				// and parseLong turns, for example, a BigInteger 7 into 7L.
				return Long.parseLong(query.uniqueResult().toString());
			}
		});
	}

	public long countBySql(String sql) {
		return countBySql(sql, null);
	}

	public int updateBySql(final String sql,
			final Map<String, Object> parameters) {
		if (StringUtils.isBlank(sql)) {
			throw new RuntimeException("sql不能为空");
		}
		return doExecute(new GGRDBCallback<Integer>() {

			@Override
			public Integer doInTransaction(Session session)
					throws HibernateException, SQLException {
				// Native statement run through doExecute; returns the affected row count, and the
				// session cache is not updated by it.
				SQLQuery query = session.createSQLQuery(sql);
				if (parameters != null) {
					for (Entry<String, Object> en : parameters.entrySet()) {
						query.setParameter(en.getKey(), en.getValue());
					}
				}
				return query.executeUpdate();
			}
		});
	}

	public int updateBySql(String sql) {
		return updateBySql(sql, null);
	}

	/**
	 * Filter calls act on the current session only; an enabled filter applies to later queries on
	 * that same session.
	 */
	public Query createFilter(Object collection, String hql) {
		return getSession().createFilter(collection, hql);
	}

	public Filter enableFilter(String filterName) {
		return getSession().enableFilter(filterName);
	}

	public void disableFilter(String filterName) {
		getSession().disableFilter(filterName);
	}

	public Filter getEnabledFilter(String filterName) {
		return getSession().getEnabledFilter(filterName);
	}

	public Transaction getTransaction() {
		return getSession().getTransaction();
	}

	/**
	 * Opens a transaction that later doExecute calls find active and join without committing; the
	 * caller ends it with commitTransaction or rollbackTransaction.
	 */
	public void beginTransaction() {
		getSession().beginTransaction();
	}

	public void commitTransaction() {
		getSession().getTransaction().commit();
	}

	public void rollbackTransaction() {
		getSession().getTransaction().rollback();
	}

	/**
	 * Timeout in seconds on the current session's Transaction object; it applies to a transaction
	 * begun afterwards on it.
	 */
	public void setTimeoutTransaction(int timeout) {
		getSession().getTransaction().setTimeout(timeout);
	}

	/**
	 * 6, the length of the keyword that getFields skips past.
	 */
	private static final int SELECT_LENGTH = "SELECT".length();

}
