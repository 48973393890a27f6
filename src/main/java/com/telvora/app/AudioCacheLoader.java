/*
 * Runs each load request on the IntentService worker thread. It builds an AudioCacheMap from the
 * named private file, passes a CancelSignal to the load, and registers the map with
 * AudioCacheService only when the load ends without being cancelled. A CANCEL request reaches the
 * running load through the shared volatile activeTask, which the worker sets and the main thread
 * reads in onStartCommand and onDestroy.
 */
package com.telvora.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache file named by the filename extra into a new AudioCacheMap and
 * registers that map under the filename. It reports the outcome as a local broadcast (LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR), and each broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	private LocalBroadcastManager broadcaster;
	private volatile ActiveTask activeTask;


	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		// Cancelling lets a load still running on the worker thread stop.
		if (activeTask != null)
		{
			activeTask.cancel();
			activeTask = null;
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here, on the main thread, because onHandleIntent runs requests one at a
		// time and would only see it after the current load ends.
		if ((intent != null) && ("com.telvora.app.AudioCacheLoader.action.CANCEL".equals(intent.getAction())))
		{
			if (activeTask != null)
			{
				activeTask.cancel();
			}

			stopSelf();
		}

		// Every intent, CANCEL included, still goes to the IntentService queue, so onHandleIntent
		// returns early for CANCEL if it ever receives it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ((intent == null) || ("com.telvora.app.AudioCacheLoader.action.CANCEL".equals(intent.getAction())))
		{
			return;
		}

		String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
		// Stays ERROR when the filename extra is missing or empty, or when the load fails with an
		// IOException other than FileNotFoundException.
		String result = "ERROR";

		if ((filename != null) && (filename.length() > 0))
		{
			AudioCacheMap cacheMap = new AudioCacheMap();
			// The worker keeps its own reference: onDestroy may clear the field during the load.
			ActiveTask task = new CancelSignal();
			activeTask = task;
			try
			{
				cacheMap.load(this, filename, task);
				// A cancelled load may already hold some entries, but it is neither registered nor
				// reported as loaded.
				if (task.isCancelled())
				{
					result = "CANCELLED";
				}
				else
				{
					AudioCacheService.registerMap(filename, cacheMap);
					result = "LOADED";
				}
			}
			catch (FileNotFoundException e)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			activeTask = null;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telvora.app.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null)
		{
			// Copying the request's extras, the filename included, lets a receiver tell which
			// request this broadcast answers.
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
