/*
 * Holds an ordered list of AudioItems with a current index and a separate shuffle order, and steps
 * through it with previous and advance according to the shuffle and repeat modes. PlaylistExpander
 * builds one from parallel arrays of files, titles, descriptions and types. On a worker thread it
 * fetches playlist and podcast entries over HTTP and parses them as PLS, M3U or XML, then build
 * copies the items out. PlaylistLoader writes a playlist to app storage as JSON and reads it back
 * with the same keys. Both helpers use the LoaderState enum in a volatile field that another
 * thread can set to CANCELLED, which they check between steps.
 */
package com.brinomex.zike;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// The tracks of a screen, their play order and the player's modes.
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC, MANUAL }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	public String id;
	public String name;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;

	/**
	 * Nothing in this class adds or removes items after construction, so the list keeps the length
	 * of order.
	 */
	private final List<AudioItem> items;
	// Play order: order[k] is the index of the k-th item to play when shuffling.
	private final int[] order;
	private int currentIndex;
	// Time of expansion (0 = never expanded).
	private long timestamp;

	private Playlist(String id, String name, String folder, List<AudioItem> items)
	{
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.items = items;
		order = new int[items.size()];
		for (int k = 0; k < order.length; k++) order[k] = k;
		// -1 for an empty list, otherwise item 0, whatever the play order.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int i)
	{
		return isValidIndex(i) ? items.get(i) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(int i)
	{
		// No range check; an out-of-range value makes getCurrentIndex return -1 and getCurrentItem
		// null.
		currentIndex = i;
	}

	public boolean isValidIndex(int i)
	{
		return (i >= 0) && (i < items.size());
	}

	public boolean isCurrentIndex(int i)
	{
		return i == getCurrentIndex();
	}

	public String urlAt(int i)
	{
		return isValidIndex(i) ? items.get(i).url : null;
	}

	public int indexOf(AudioItem a)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// First item that AudioItem.matches accepts, -1 when none does.
			if (items.get(i).matches(a)) return i;
		}
		return -1;
	}

	public int indexOf(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Exact URL equality, first hit wins; a null argument matches nothing and gives -1.
			if (items.get(i).url.equals(url)) return i;
		}
		return -1;
	}

	// Item index at position k of the play order.
	private int indexAt(int k)
	{
		// In SEQUENTIAL mode position k is item k.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[k] : k;
	}

	// Position of the current item in the play order (-1 none).
	private int position()
	{
		// Linear search, so previous and advance cost O(n); with no valid current index the result
		// is -1.
		for (int k = 0; k < order.length; k++)
		{
			if (indexAt(k) == currentIndex) return k;
		}
		return -1;
	}

	public void previous()
	{
		if (items.isEmpty()) return;
		// Wraps from the first position to the last, whatever the repeat mode. With no current
		// item, position() is -1, k is -2, and the last position is chosen.
		int k = position() - 1;
		currentIndex = indexAt((k < 0) ? items.size() - 1 : k);
	}

	// Moves to the next track; false when playing should stop.
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty()) return false;
		boolean automatic = (reason == AdvanceReason.AUTOMATIC);
		// An automatic advance in ONE_TRACK mode keeps currentIndex so the same track plays again;
		// a manual skip still moves on.
		if (automatic && (repeatMode == RepeatMode.ONE_TRACK)) return true;
		// Example: order [2,0,1] in SHUFFLE with currentIndex 0 gives position 1, so k is 2 and
		// the next item is 1. With no current item k is 0.
		int k = position() + 1;
		if (k >= items.size())
		{
			// Only an automatic end of the last track with repeat OFF stops, leaving currentIndex
			// on that track; a manual skip or ALL_TRACKS wraps to position 0.
			if (automatic && (repeatMode == RepeatMode.OFF)) return false;
			k = 0;
		}
		currentIndex = indexAt(k);
		return true;
	}

	public void shuffle()
	{
		// Fisher–Yates: every permutation is equally likely. currentIndex is untouched, so the
		// playing item stays current but its position in the order changes.
		for (int k = order.length - 1; k > 0; k--)
		{
			int j = random.nextInt(k + 1);
			int t = order[k];
			order[k] = order[j];
			order[j] = t;
		}
	}

	public boolean isIdentical(Object p)
	{
		return this == p;
	}

	public boolean matches(Playlist p)
	{
		// Compares ids only; this playlist's id must not be null.
		return (p != null) && id.equals(p.id);
	}

	public boolean hasSameOrder(Playlist p)
	{
		if (isIdentical(p)) return true;
		if (!matches(p) || (p.size() != size())) return false;
		for (int k = 0; k < order.length; k++)
		{
			// Compares the stored order arrays by URL, even in SEQUENTIAL mode; equal sizes keep
			// p.order[k] a valid index of p.
			if (!urlAt(order[k]).equals(p.urlAt(p.order[k]))) return false;
		}
		return true;
	}

	private static boolean isExpandableType(String token)
	{
		// Case-insensitive; these are the two types that expand fetches and parses.
		return "playlist".equalsIgnoreCase(token) || "podcast".equalsIgnoreCase(token);
	}

	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		// True as soon as any entry of the types array is playlist or podcast.
		for (String token : context.getResources().getStringArray(typesResId))
		{
			if (isExpandableType(token)) return true;
		}
		return false;
	}

	// Hook before a merge with the service's playlist.
	public static void prepare()
	{
	}

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		// Reads to the end and decodes as UTF-8 without closing the stream; load closes it and
		// fetch disconnects.
		return out.toString("UTF-8");
	}

	// Builds a Playlist from a screen's track arrays, expanding playlist/podcast entries over HTTP.
	public static class PlaylistExpander
	{
		public String key;
		public String playlistId;
		public String folder;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that a cancel from another thread is seen by the loop in expand.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private long timestamp;

		/**
		 * Leaves key, playlistId and folder null, so build gives null id, name and folder unless
		 * the fields are set.
		 */
		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			// build uses key as the Playlist's id and playlistId as its name.
			key = id;
			playlistId = name;
			folder = id;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		private static AudioItem.Type typeOf(String token, String url)
		{
			// Tokens match in any case. Example: an empty token with a file containing :// gives
			// REMOTE, and a bare file name gives ASSET.
			if ("file".equalsIgnoreCase(token)) return AudioItem.Type.ASSET;
			if ("stream".equalsIgnoreCase(token)) return AudioItem.Type.LIVE;
			if ("url".equalsIgnoreCase(token) || isExpandableType(token)) return AudioItem.Type.REMOTE;
			return url.contains("://") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			// The arrays are read in parallel by index, so each must be at least as long as files.
			// Nothing is fetched: playlist and podcast entries become single REMOTE items, and
			// state stays PENDING.
			String[] files = context.getResources().getStringArray(filesRes);
			String[] titles = context.getResources().getStringArray(titlesRes);
			String[] descriptions = context.getResources().getStringArray(descriptionsRes);
			String[] types = context.getResources().getStringArray(typesRes);
			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(titles[i], files[i], descriptions[i], "", "", "", typeOf(types[i], files[i])));
			}
			return this;
		}

		// Worker thread.
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancel before the start keeps CANCELLED and adds nothing.
			if (isCancelled()) return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			// build copies this start time into the playlist's timestamp.
			timestamp = System.currentTimeMillis();
			try
			{
				// Cancellation is checked only before each entry; a fetch already under way runs
				// until it ends or times out.
				for (int i = 0; (i < files.length) && !isCancelled(); i++)
				{
					if ("playlist".equalsIgnoreCase(types[i]))
					{
						addPlaylist(files[i], fetch(files[i]), titles[i], descriptions[i]);
					}
					else if ("podcast".equalsIgnoreCase(types[i]))
					{
						addXml(files[i], fetch(files[i]), titles[i], descriptions[i], AudioItem.Type.REMOTE);
					}
					else
					{
						items.add(new AudioItem(titles[i], files[i], descriptions[i], "", "", "", typeOf(types[i], files[i])));
					}
				}
				// A cancelled run keeps CANCELLED, and build still returns the items added before
				// the cancel.
				if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
			}
			catch (IOException e)
			{
				// One failed fetch, bad URL or bad XML ends the whole expansion in ERROR, and
				// build then returns null.
				e.printStackTrace();
				state = PlaylistLoader.LoaderState.ERROR;
			}
			return this;
		}

		private static String fetch(String url) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			// 10 s to connect, 20 s per read; an HTTP error status makes getInputStream throw an
			// IOException, which reaches expand's catch.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			try
			{
				return readAll(connection.getInputStream());
			}
			finally
			{
				connection.disconnect();
			}
		}

		private void add(String base, String url, String title, String description, AudioItem.Type type) throws IOException
		{
			// Resolves the trimmed entry against the list's own URL: b.mp3 in .../lists/a.m3u
			// becomes .../lists/b.mp3, while an absolute entry stays as it is.
			items.add(new AudioItem(title, new URL(new URL(base), url.trim()).toString(), description, "", "", "", type));
		}

		// .xspf, .pls or .m3u/.m3u8: every entry becomes a live stream.
		private void addPlaylist(String base, String text, String title, String description) throws IOException
		{
			String body = text.trim();
			// Text opening with < is read as XSPF, with LIVE items.
			if (body.startsWith("<"))
			{
				addXml(base, body, title, description, AudioItem.Type.LIVE);
				return;
			}
			String[] lines = body.split("\r?\n");
			if (body.toLowerCase().startsWith("[playlist]"))
			{
				Map<String, String> urls = new LinkedHashMap<String, String>();
				Map<String, String> titles = new LinkedHashMap<String, String>();
				for (String line : lines)
				{
					int eq = line.indexOf('=');
					if (eq < 0) continue;
					// Keys are lowercased and the rest after file or title pairs a URL with its
					// title: File2=a.mp3 and Title2=News give one item a.mp3 titled News. A
					// repeated key replaces the value but keeps its first place.
					String k = line.substring(0, eq).trim().toLowerCase();
					if (k.startsWith("file")) urls.put(k.substring(4), line.substring(eq + 1));
					else if (k.startsWith("title")) titles.put(k.substring(5), line.substring(eq + 1).trim());
				}
				for (Map.Entry<String, String> e : urls.entrySet())
				{
					String t = titles.get(e.getKey());
					// A missing or empty PLS title falls back to the entry's own title.
					add(base, e.getValue(), (t == null || t.isEmpty()) ? title : t, description, AudioItem.Type.LIVE);
				}
				return;
			}
			// M3U: an #EXTINF line sets the title of the next URL line from after its first comma;
			// other # lines and blank lines are skipped.
			String t = title;
			for (String line : lines)
			{
				line = line.trim();
				if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
				{
					t = line.substring(line.indexOf(',') + 1).trim();
				}
				else if (!line.isEmpty() && !line.startsWith("#"))
				{
					add(base, line, t.isEmpty() ? title : t, description, AudioItem.Type.LIVE);
					// Resets so that an #EXTINF title applies to one URL only.
					t = title;
				}
			}
		}

		// XSPF tracks (location) and RSS items / Atom entries (enclosures).
		private void addXml(String base, String text, String title, String description, AudioItem.Type type) throws IOException
		{
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(text));
				String t = null, d = null;
				// Null outside a track, item or entry, so tags outside entries, such as a channel
				// title, are ignored.
				List<String> urls = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					String tag = parser.getName();
					boolean entry = "track".equals(tag) || "item".equals(tag) || "entry".equals(tag);
					// Each entry starts from the outer title and description and an empty URL
					// list.
					if ((event == XmlPullParser.START_TAG) && entry)
					{
						t = title;
						d = description;
						urls = new ArrayList<String>();
					}
					else if ((event == XmlPullParser.START_TAG) && (urls != null))
					{
						// Inside an entry: title, description/summary/annotation, location, an
						// enclosure's url, or a link with rel enclosure. nextText leaves the
						// parser on the element's end tag, which the next step passes.
						if ("title".equals(tag)) t = parser.nextText().trim();
						else if ("description".equals(tag) || "summary".equals(tag) || "annotation".equals(tag)) d = parser.nextText().trim();
						else if ("location".equals(tag)) urls.add(parser.nextText());
						else if ("enclosure".equals(tag)) urls.add(parser.getAttributeValue(null, "url"));
						else if ("link".equals(tag) && "enclosure".equals(parser.getAttributeValue(null, "rel"))) urls.add(parser.getAttributeValue(null, "href"));
					}
					else if ((event == XmlPullParser.END_TAG) && entry && (urls != null))
					{
						// One item per URL in the entry, all with its title and description; an
						// entry without a URL adds nothing.
						for (String url : urls) add(base, url, t, d, type);
						urls = null;
					}
				}
			}
			catch (XmlPullParserException e)
			{
				// Wrapped so that malformed XML ends expand in ERROR like a failed fetch.
				throw new IOException(e);
			}
		}

		// Null when the expansion failed.
		public Playlist build()
		{
			if (state == PlaylistLoader.LoaderState.ERROR) return null;
			// Copies the items, so the playlist does not share the expander's list; folder falls
			// back to key.
			Playlist playlist = new Playlist(key, playlistId, (folder != null) ? folder : key, new ArrayList<AudioItem>(items));
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.timestamp = timestamp;
			// currentIndex stays 0, on item 0, wherever that item lands in the new order.
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}

	// Reads and writes a playlist file in app storage.
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		/**
		 * Copies the playlist's timestamp, which save writes; save needs a playlist from here or
		 * from a load.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
			timestamp = playlist.timestamp;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.ERROR;
		}

		public Playlist getPlaylist(Context context)
		{
			// Null until a load succeeds, unless a playlist was passed to the constructor.
			return playlist;
		}

		public void load(Context context, String fileName) throws IOException
		{
			if (isCancelled()) return;
			state = LoaderState.RUNNING;
			try
			{
				String text;
				InputStream in = context.openFileInput(fileName);
				try
				{
					text = readAll(in);
				}
				finally
				{
					in.close();
				}
				// A cancel during the read returns with state CANCELLED and the playlist
				// unchanged.
				if (isCancelled()) return;
				JSONObject json = new JSONObject(text);
				JSONArray jsonItems = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < jsonItems.length(); i++)
				{
					JSONObject o = jsonItems.getJSONObject(i);
					// Missing item fields become empty strings, but type is required and must name
					// an AudioItem.Type.
					items.add(new AudioItem(o.optString("title"), o.optString("url"), o.optString("description"),
							o.optString("artist"), o.optString("album"), o.optString("year"), AudioItem.Type.valueOf(o.getString("type"))));
				}
				Playlist p = new Playlist(json.optString("id"), json.optString("name"), json.optString("folder"), items);
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// Kept without a range check; getCurrentIndex turns an out-of-range value into -1.
				p.currentIndex = json.getInt("currentIndex");
				p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
				JSONArray order = json.getJSONArray("order");
				// Reads one entry per item; a shorter array throws JSONException and ends in
				// ERROR.
				for (int k = 0; k < p.order.length; k++) p.order[k] = order.getInt(k);
				p.timestamp = timestamp = json.getLong("timestamp");
				playlist = p;
				state = LoaderState.DONE;
			}
			catch (IOException e)
			{
				state = LoaderState.ERROR;
				throw e;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.ERROR;
				throw new IOException(e);
			}
		}

		public void save(Context context, String fileName) throws IOException
		{
			if (isCancelled()) return;
			state = LoaderState.RUNNING;
			try
			{
				JSONArray jsonItems = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					jsonItems.put(new JSONObject().put("title", item.title).put("url", item.url).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				JSONArray order = new JSONArray();
				// Written as stored, in any shuffle mode, so load restores the same permutation.
				for (int k : playlist.order) order.put(k);
				// The keys match those load reads; currentIndex is written as -1 when no valid
				// item is current.
				JSONObject json = new JSONObject().put("version", 1).put("timestamp", timestamp)
						.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
						.put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.getCurrentIndex())
						.put("playbackState", playlist.playbackState.name()).put("order", order).put("items", jsonItems);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
				state = LoaderState.DONE;
			}
			catch (IOException e)
			{
				state = LoaderState.ERROR;
				throw e;
			}
			catch (JSONException e)
			{
				state = LoaderState.ERROR;
				throw new IOException(e);
			}
		}
	}
}
