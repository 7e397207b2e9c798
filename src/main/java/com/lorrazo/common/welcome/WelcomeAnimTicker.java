/*
 * Advances the loading animation every 200 ms on the animator's handler, lighting two adjacent
 * frames at a time, and decides when to leave the splash screen.
 */
package com.lorrazo.common.welcome;

import com.lorrazo.ba.login.DataLoaderHolder;

class WelcomeAnimTicker implements Runnable
{
	private WelcomeAnimator animator;

	WelcomeAnimTicker(WelcomeAnimator animator)
	{
		this.animator = animator;
	}

	@Override
	public void run()
	{
		if (!animator.running)
			return;
		animator.currentFrame++;
		animator.tick++;
		// After maxTicks ticks (23 by default, about 4.6 s), it enters the main screen whatever
		// the loading state.
		if (animator.tick >= WelcomeAnimator.maxTicks)
		{
			animator.activity.enterMainActivity();
			return;
		}
		// with auto login, keep animating while it is still loading
		if (WelcomeAnimator.autoLoginEnabled && animator.tick >= WelcomeAnimator.frameCount)
		{
			// From tick frameCount (8) on, it leaves as soon as the loader is no longer active.
			if (!DataLoaderHolder.isActive())
			{
				animator.activity.enterMainActivity();
				return;
			}
		}
		// currentFrame cycles from 0 to 6; at 6, frames 6 and 7 are both lit, so 7 wraps back to
		// 0.
		if (animator.currentFrame == 7)
			animator.currentFrame = 0;
		for (int i = 0; i < 8; ++i)
		{
			if (animator.frames[i] == null)
				continue;
			if (i == animator.currentFrame || i == animator.currentFrame + 1)
				animator.frames[i].setSelected(true);
			else
				animator.frames[i].setSelected(false);
		}
		if (animator.running)
			animator.handler.postDelayed(this, 200);
	}
}
