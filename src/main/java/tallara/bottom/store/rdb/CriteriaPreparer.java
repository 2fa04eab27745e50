/*
 * Contract for building a Hibernate Criteria query from a given Session.
 */
package tallara.bottom.store.rdb;

import org.hibernate.Criteria;
import org.hibernate.Session;

public interface CriteriaPreparer {

	Criteria prepareCriteria(Session session);
	
}
