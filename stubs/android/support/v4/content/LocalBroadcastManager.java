// Stand-in for the support library's LocalBroadcastManager (not served under this name): delivers broadcasts
// in-process, on the main thread, to the receivers whose IntentFilter matches; one instance per application.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager
{
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context context)
	{
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context)
	{
		// Unlike the support library, which keeps its first instance for the whole process, this
		// stub makes a new, empty instance whenever the application context differs, dropping
		// earlier registrations.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new LocalBroadcastManager(context.getApplicationContext());
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver)
	{
		for (int i = receivers.size() - 1; i >= 0; i--)
		{
			if (receivers.get(i) == receiver)
			{
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	public synchronized boolean sendBroadcast(final Intent intent)
	{
		final List<BroadcastReceiver> matched = new ArrayList<>();
		for (int i = 0; i < receivers.size(); i++)
		{
			if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
					intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
				matched.add(receivers.get(i));
		}
		if (matched.isEmpty())
			return false;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (BroadcastReceiver receiver : matched)
				{
					synchronized (LocalBroadcastManager.this)
					{
						if (!receivers.contains(receiver))
							continue;
					}
					receiver.onReceive(context, intent);
				}
			}
		});
		return true;
	}
}
