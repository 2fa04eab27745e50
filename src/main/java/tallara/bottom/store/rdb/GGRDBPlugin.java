/*
 * Play plugin that builds every configured Hibernate session factory at application start and
 * closes them all at stop.
 */
package tallara.bottom.store.rdb;

import play.PlayPlugin;

public class GGRDBPlugin extends PlayPlugin {
	
	@Override
	public void onApplicationStart() {
		
		GGRDBBuilder.build();
		
	}

	@Override
	public void onApplicationStop() {
		
		GGRDBBuilder.destory();
		
	}

}
