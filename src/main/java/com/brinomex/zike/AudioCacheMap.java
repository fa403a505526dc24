package com.brinomex.zike;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The cache state of each track (key = url) of one cache file, with the name of its downloaded file.
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// application context, set by AudioCacheService.onCreate; the downloads lie in its cache directory
	static Context context;

	StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	private final Map<String, Integer> progress = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	// takes the other map's entries (an uncached one doesn't replace a cached one); a file left behind is deleted
	void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			final String key = entry.getKey();
			CacheItem item = entry.getValue();
			CacheItem old = items.get(key);
			if (old != null && old.pinned && !item.pinned)
				continue;
			items.put(key, item);
			if (old != null && !TextUtils.isEmpty(old.filename) && !TextUtils.isEmpty(item.filename)
					&& !old.filename.equals(item.filename) && new File(getDirectory(), old.filename).exists())
			{
				final String path = getDirectory() + "/" + old.filename;
				new FileDeleteTask(success -> {
					if (deleteListener != null)
						deleteListener.onDeleted(key, path, success);
				}).execute(path);
			}
		}
		progress.putAll(other.progress);
	}

	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	void setStatus(String key, CacheItem.CacheState state)
	{
		entry(key).state = state;
		if (statusListener != null)
			statusListener.onStatusChanged(key, state);
	}

	CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	void setProgress(String key, int position)
	{
		progress.put(key, position);
	}

	void setCached(String key, boolean cached)
	{
		entry(key).pinned = cached;
	}

	boolean isCached(String key)
	{
		return getItem(key).pinned;
	}

	boolean contains(String key)
	{
		return items.containsKey(key);
	}

	CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	String getDirectory()
	{
		return new File(context.getCacheDir(), "audio").getPath();
	}

	// the same url always gets the same file: hash of the url + its last path segment
	String getDestinationFilename(String url)
	{
		String name = Uri.parse(url).getLastPathSegment();
		return Integer.toHexString(url.hashCode()) + (name != null ? "_" + name : "");
	}

	void setFilename(String key, String filename)
	{
		entry(key).filename = filename;
	}

	// path of a tracked key's file ("" when it has none), else of the file name given
	String getFilePath(String keyOrFileName)
	{
		CacheItem item = items.get(keyOrFileName);
		String name = item != null ? item.filename : keyOrFileName;
		return name != null && name.length() > 0 ? getDirectory() + "/" + name : "";
	}

	// file format: entry count, then per entry key, state name, cached flag, file name ("" none);
	// then progress count, then per key key and position
	static AudioCacheMap load(Context context, String name) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(name)))))
		{
			AudioCacheMap map = new AudioCacheMap(null);
			for (int n = in.readInt(); n > 0; n--)
			{
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.filename = in.readUTF();
				map.items.put(key, item);
			}
			for (int n = in.readInt(); n > 0; n--)
				map.progress.put(in.readUTF(), in.readInt());
			return map;
		}
	}

	void save(Context context, String name) throws IOException
	{
		ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		ArrayList<Map.Entry<String, Integer>> positions = new ArrayList<>(progress.entrySet());
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))))
		{
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeUTF(item.filename != null ? item.filename : "");
			}
			out.writeInt(positions.size());
			for (Map.Entry<String, Integer> entry : positions)
			{
				out.writeUTF(entry.getKey());
				out.writeInt(entry.getValue());
			}
		}
	}
}
