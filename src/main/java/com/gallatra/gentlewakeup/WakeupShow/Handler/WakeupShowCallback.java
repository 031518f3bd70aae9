/*
 * Declares the calls a wakeup show part makes back to its host: countdown and title changes,
 * sub-show end, taps, init finished, errors, first-run checks and ads.
 */
package com.gallatra.gentlewakeup.WakeupShow.Handler;

import com.gallatra.gentlewakeup.Tools.ListenerEvent;

public interface WakeupShowCallback {
	void addCountdown();
	void changeCountdown(int position);
	void setTitleText(String titleText);
	void onSubShowEnd(int nextSubShow);
	void onTapped();
	void onSubShowPrepareEndMultiCall();
	void onInitFinished();
	void weatherFailed();
	void setErrorText(String error);
	boolean isFirstTime();
	void showAdIfNeeded(ListenerEvent listener);
}
