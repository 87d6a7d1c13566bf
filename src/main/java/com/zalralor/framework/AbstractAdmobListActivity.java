package com.zalralor.framework;

/**
 * Base of the list screens laid out with room for an ad (layout list_admob). No ad library is
 * used, so the ad area stays empty and the ad hooks do nothing.
 */
public abstract class AbstractAdmobListActivity extends AbstractListActivity {

	/** Posted by subclasses to request or refresh an ad; there is none to request. */
	protected Runnable requestAd = new Runnable() {
		// Empty, so subclasses can post it without a null check.
		public void run() {
		}
	};

	/**
	 * Called by subclasses after setContentView to set up the ad area, which stays empty.
	 */
	protected void initAdmob() {
	}

}
