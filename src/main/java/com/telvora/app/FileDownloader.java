/*
 * IntentService runs requests one at a time on its single worker thread. onStartCommand, on the
 * main thread, reaches the running request through the volatile activeTask field, which
 * onHandleIntent sets for the length of fetch and clears afterwards. onHandleIntent checks the
 * extras, stops early when the target already exists, and lets fetch stream the body while
 * reporting progress. The outcome then decides whether the temporary file is renamed or deleted
 * before one final broadcast. Every broadcast copies the request's extras, so a receiver can match
 * it by the FROM_URI it sent.
 */
package com.telvora.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * IntentService that downloads the FROM_URI extra into the TO_PATH file. It reports DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR as local broadcasts, and each broadcast carries
 * the request's extras. The data goes to a temporary file beside TO_PATH that is renamed only when
 * complete, so a failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService
{
	private LocalBroadcastManager broadcaster;
	/**
	 * Non-null only while a fetch runs. It is volatile because the main thread reads it in
	 * onStartCommand and onDestroy while the worker thread writes it.
	 */
	private volatile ActiveTask activeTask;


	public FileDownloader()
	{
		// The name given to IntentService's worker thread.
		super("FileDownloader");
	}


	/* Life cycle */

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Cancelling lets a download still running on the worker thread stop.
		ActiveTask task = activeTask;
		// The field was read once into a local variable, so a worker thread clearing it between
		// the null check and the call cannot cause a NullPointerException.
		if (task != null)
		{
			task.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here, on the main thread, because onHandleIntent runs requests one at a
		// time and would only see it after the current download ends. Only the running download
		// stops; queued ones still run and report their results.
		if ((intent != null) && ("com.telvora.app.FileDownloader.action.CANCEL".equals(intent.getAction())))
		{
			// Read once into a local variable for the same reason as in onDestroy: the worker
			// thread may clear the field at any moment.
			ActiveTask task = activeTask;
			if (task != null)
			{
				task.cancel();
			}
		}

		// Cancel intents still join the queue as well; onHandleIntent drops them when they come
		// up.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ((intent == null) || ("com.telvora.app.FileDownloader.action.CANCEL".equals(intent.getAction())))
		{
			return;
		}

		String fromUri = intent.getStringExtra("com.telvora.app.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.telvora.app.extra.TO_PATH");
		// Missing extras lead straight to an ERROR broadcast; DOWNLOADING is never sent for such a
		// request.
		if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0))
		{
			broadcast(intent, "ERROR", "Download failed: no address or target file");
			return;
		}

		// Without OVERWRITE, a file already there is kept and counts as downloaded.
		File file = new File(toPath);
		if ((!intent.getBooleanExtra("com.telvora.app.extra.OVERWRITE", false)) && (file.exists()))
		{
			broadcast(intent, "DOWNLOADED", null);
			return;
		}

		broadcast(intent, "DOWNLOADING", null);

		// The temporary name is the target plus .tmp, e.g. music/a.mp3 becomes music/a.mp3.tmp, so
		// it lies in the same folder as the target it is renamed to.
		File temporary = new File(toPath + ".tmp");
		// Each request gets a new signal, so a cancel aimed at an earlier download cannot stop
		// this one.
		ActiveTask task = new CancelSignal();
		activeTask = task;
		String errorMessage;
		try
		{
			// fetch returns a message when the reply is refused; I/O failures arrive as exceptions
			// and are turned into a message below.
			errorMessage = fetch(intent, fromUri, temporary, task);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			errorMessage = "Download failed: " + e.getMessage();
		}
		// Cleared before the outcome is decided, so a cancel that arrives from now on finds no
		// task and cannot change the result.
		activeTask = null;

		String result;
		// The order gives an error precedence over a cancel, and a cancel precedence over the
		// rename, so a download cancelled after its last byte is still discarded.
		if (errorMessage != null)
		{
			result = "ERROR";
		}
		else if (task.isCancelled())
		{
			result = "CANCELLED";
		}
		else if (temporary.renameTo(file))
		{
			result = "DOWNLOADED";
		}
		else
		{
			// A failed rename is reported as an error that names the target path.
			result = "ERROR";
			errorMessage = "Download failed: unable to write " + toPath;
		}

		// Every outcome except DOWNLOADED removes the temporary file. If the failure came before
		// the file was created, delete just returns false.
		if (!"DOWNLOADED".equals(result))
		{
			temporary.delete();
		}
		// Each handled request ends with exactly one of DOWNLOADED, CANCELLED or ERROR, and only
		// ERROR carries ERROR_MESSAGE.
		broadcast(intent, result, errorMessage);
	}


	/**
	 * Copies the URI's content into the temporary file until the end or until the task is
	 * cancelled, broadcasting PROGRESS about once per percent (per 64 KB when the length is
	 * unknown).
	 *
	 * @return A message when the reply is refused (HTTP error status or unacceptable content
	 * type), else null.
	 */
	private String fetch(Intent intent, String fromUri, File temporary, ActiveTask task) throws IOException
	{
		// openConnection does not connect yet. The connection opens at getResponseCode or
		// getContentType below, which is why the Accept header is set before them.
		URLConnection connection = new URL(fromUri).openConnection();
		try
		{
			String accept = intent.getStringExtra("com.telvora.app.extra.ACCEPT_HEADER");
			if ((accept != null) && (accept.length() > 0))
			{
				connection.setRequestProperty("Accept", accept);
			}

			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection)connection;
				// Any status outside 200 to 299 is refused; e.g. 404 with reason Not Found gives
				// "Download failed: the server answered 404 Not Found".
				int code = http.getResponseCode();
				if ((code < 200) || (code > 299))
				{
					String reason = http.getResponseMessage();
					return "Download failed: the server answered " + code + ((reason != null) ? " " + reason : "");
				}
			}

			// Parameters such as ";charset=" are not part of the type.
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.telvora.app.extra.UNACCEPTABLE_MIME_TYPES");
			if ((contentType != null) && (unacceptable != null))
			{
				// For example, "Audio/MPEG; charset=x" becomes "Audio/MPEG", which then matches
				// "audio/mpeg" because case is ignored.
				String type = contentType.split(";", 2)[0].trim();
				for (String mimeType : unacceptable)
				{
					if (type.equalsIgnoreCase(mimeType))
					{
						return "Download failed: unexpected content type " + type;
					}
				}
			}

			// An unknown length, reported as -1, becomes 0, which selects the fixed step of 64 KB
			// below.
			long total = Math.max(connection.getContentLengthLong(), 0);
			// For example, a body of 5,000,000 bytes gives a step of 50,000 bytes, while a body
			// under 100 bytes gives a step of 1, so every read reports progress.
			long step = (total > 0) ? Math.max(total / 100, 1) : 65536;
			File parent = temporary.getParentFile();
			if (parent != null)
			{
				// The result of mkdirs is not checked; if the folder is still missing, the
				// FileOutputStream below throws instead.
				parent.mkdirs();
			}

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temporary))
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				long reported = 0;
				int count;
				// Cancellation is checked before each read, so at most one more buffer of 8 KB is
				// written after cancel. The loop then ends normally and returns null, and the
				// caller sees that the task is cancelled.
				while ((!task.isCancelled()) && ((count = in.read(buffer)) >= 0))
				{
					out.write(buffer, 0, count);
					done += count;
					// reported holds the byte count at the last PROGRESS broadcast, so a broadcast
					// goes out each time at least step new bytes have arrived, however small the
					// individual reads are.
					if (done - reported >= step)
					{
						reported = done;
						Intent broadcastIntent = newBroadcast(intent, "PROGRESS");
						broadcastIntent.putExtra("com.telvora.app.extra.PROGRESS_BYTES", done);
						// TOTAL_BYTES is 0 when the length is unknown, so receivers cannot work
						// out a percentage in that case.
						broadcastIntent.putExtra("com.telvora.app.extra.TOTAL_BYTES", total);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			return null;
		}
		finally
		{
			// Runs on every path, including the early returns for refused replies and any
			// exception thrown while reading.
			if (connection instanceof HttpURLConnection)
			{
				((HttpURLConnection)connection).disconnect();
			}
		}
	}


	private Intent newBroadcast(Intent intent, String result)
	{
		Intent broadcastIntent = new Intent();
		// The action is the prefix followed by the result name, e.g. the prefix plus DOWNLOADED or
		// PROGRESS.
		broadcastIntent.setAction("com.telvora.app.FileDownloader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null)
		{
			// All request extras are copied, so FROM_URI, TO_PATH and any other extras go back to
			// receivers unchanged.
			broadcastIntent.putExtras(intent.getExtras());
		}
		return broadcastIntent;
	}


	private void broadcast(Intent intent, String result, String errorMessage)
	{
		Intent broadcastIntent = newBroadcast(intent, result);
		if (errorMessage != null)
		{
			broadcastIntent.putExtra("com.telvora.app.extra.ERROR_MESSAGE", errorMessage);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
