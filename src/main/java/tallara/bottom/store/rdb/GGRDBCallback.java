/*
 * Contract for work done with a Hibernate Session that returns a T and may throw
 * HibernateException or SQLException.
 */
package tallara.bottom.store.rdb;

import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public interface GGRDBCallback<T> {
	
	T doInTransaction(Session session) throws HibernateException, SQLException;
	
}
