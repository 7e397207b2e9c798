/*
 * Posted with a 300 ms delay by showLoadingThenEnter; it calls enterMainActivity on the animator's
 * attached activity.
 */
package com.lorrazo.common.welcome;

class WelcomeFinishTask implements Runnable
{
	private WelcomeActivity activity;

	WelcomeFinishTask(WelcomeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.animator.activity.enterMainActivity();
	}
}
