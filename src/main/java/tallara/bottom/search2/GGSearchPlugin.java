/*
 * Ties the search client to Play's lifecycle: it is built at start and closed at stop.
 */
package tallara.bottom.search2;

import play.PlayPlugin;

public class GGSearchPlugin extends PlayPlugin {

	@Override
	public void onApplicationStart() {
		GGSearchBuilder.build();
	}

	@Override
	public void onApplicationStop() {
		GGSearchBuilder.destory();
	}
}
