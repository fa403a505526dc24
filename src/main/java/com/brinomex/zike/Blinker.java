package com.brinomex.zike;

import android.os.Handler;
import android.os.Looper;

// Runs a toggle every half second on the main thread (the paused time display).
public class Blinker
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			toggle.run();
			handler.postDelayed(this, 500);
		}
	};

	public Blinker(Runnable toggle)
	{
		this.toggle = toggle;
	}

	public void start()
	{
		if (running) return;
		running = true;
		handler.postDelayed(tick, 500);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
