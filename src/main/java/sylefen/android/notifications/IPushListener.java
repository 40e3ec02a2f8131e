/*
 * Listener told of each Recommendations object received through push.
 */
package sylefen.android.notifications;

import sylefen.android.classes.Recommendations;

public interface IPushListener {

	void onRecommendationReceived(Recommendations recommendations);

}
