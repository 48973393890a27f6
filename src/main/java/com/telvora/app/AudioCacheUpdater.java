/*
 * Marks one key of an on-disk audio cache map as downloaded, working on the IntentService worker
 * thread. A SET_DOWNLOADED request names the cache file, the key and the audio path.
 * onHandleIntent loads the map, sets the key's path, availability and DOWNLOADED state, saves the
 * map back, and broadcasts SAVED, CANCELLED or ERROR with the request's extras. The load and the
 * save each run under their own cancel signal, kept in a volatile field so that onStartCommand and
 * onDestroy can cancel them from the main thread.
 */
package com.telvora.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";

	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile ActiveTask activeTask;
	private boolean foregroundActive;


	public AudioCacheUpdater()
    	{
		super("AudioCacheUpdater");
	}


	/* Life cycle */

	@Override
	public void onCreate()
    	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}


	@Override
	public void onDestroy()
	{
		if (activeTask != null)
		{
			activeTask.cancel();
			activeTask = null;
		}

		if (foregroundActive)
		{
			stopForeground(true);
			foregroundActive = false;
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// On API 26 and later, each non-null start puts the service in the foreground under
			// the shared saving notification, and onHandleIntent removes it after the request.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			{
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foregroundActive = true;
				startForeground(notificationId, notification);
			}


			String action = intent.getAction();
	
			// Cancels whichever of the load or the save is running and asks the service to stop.
			// The intent is still handed to the superclass, and onHandleIntent has no work for it.
			if ((action != null) && (action.equals("com.telvora.app.AudioCacheUpdater.action.CANCEL")))
			{
				if (activeTask != null)
				{
					activeTask.cancel();
				}

				stopForeground(true);
				foregroundActive = false;
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
    	{
		// left once a result has been broadcast
		handling:
		{
			if (intent != null)
			{
				final String action = intent.getAction();
				if ("com.telvora.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
				{
					String cacheFilename = intent.getStringExtra("com.telvora.app.extra.AUDIO_CACHE_FILENAME");
					// A missing or empty cache filename, key or path skips all work and ends in
					// the ERROR broadcast below.
					if ((cacheFilename != null) && (cacheFilename.length() > 0))
					{
						String key = intent.getStringExtra("com.telvora.app.extra.KEY");
						if ((key != null) && (key.length() > 0))
						{
							String filename = intent.getStringExtra("com.telvora.app.extra.PATH");
							if ((filename != null) && (filename.length() > 0))
							{
								//pre-load cache
								AudioCacheMap cacheMap = new AudioCacheMap();

								// A cancelled load ends with CANCELLED and no save, so a partly
								// loaded map is never written back.
								// The worker keeps its own reference: onDestroy may clear the
								// field during the load or the save.
								ActiveTask task = new CancelSignal();
								activeTask = task;
								try
								{
									// FileNotFoundException must be caught before IOException
									// because it is a subclass. A missing cache file is not
									// treated as an error, and the update goes on with the fresh,
									// empty map.
									cacheMap.load(this, cacheFilename, task);
									if (task.isCancelled())
									{
										broadcastCancelled(intent);
										activeTask = null;
										break handling;
									}
									else
									{
										activeTask = null;
									}
								}
								catch (FileNotFoundException e)
								{
									// no cache file yet, start with an empty map
								}
								catch (IOException e)
								{
									e.printStackTrace();
									// Any other read failure ends the request with ERROR before
									// the map is changed or saved.
									broadcastError(intent);
									activeTask = null;
									break handling;
								}

								//update path and download state of the key
								cacheMap.setPath(key, filename);
								cacheMap.setAvailable(key, true);
								cacheMap.setDownloadState(key, CacheItem.DownloadState.DOWNLOADED);


								//save cache to disk
								if ((cacheFilename != null) && (cacheFilename.length() > 0))
								{
									// A fresh signal is published so that cancel requests from the
									// main thread reach the save rather than the finished load.
									task = new CancelSignal();
									activeTask = task;
									try
									{	
										cacheMap.save(this, cacheFilename, task);
										if (task.isCancelled())
										{
											broadcastCancelled(intent);
											break handling;
										}
										else
										{
											activeTask = null;
										}

										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.telvora.app.AudioCacheUpdater.broadcast.SAVED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent != null)
										{
											broadcastIntent.putExtras(intent.getExtras());
										}
										broadcaster.sendBroadcast(broadcastIntent);
										break handling;
									}
									catch (IOException e)
									{
										// A failed save leaves the nested checks and lands on the
										// ERROR broadcast after them.
										e.printStackTrace();
									}
								}
							}
						}
					}

					// Reached when an extra is missing or the save threw. A null intent or an
					// unrecognised action sends no broadcast at all.
					broadcastError(intent);
				}
				else if ("com.telvora.app.AudioCacheUpdater.action.CANCEL".equals(action))
				{
					/* nothing to do here - cancelling is handled in onStartCommand */
				}
			}
		}

		// Runs after every request, including error, cancelled and ignored ones, so the
		// notification is removed once each request is handled.
		if (foregroundActive)
		{
			stopForeground(true);
			foregroundActive = false;
		}
	}


	/**
	 * Both helpers echo the request's extras, so a receiver gets back the same cache filename, key
	 * and path it sent.
	 */
	private void broadcastCancelled(Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telvora.app.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}


	private void broadcastError(Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telvora.app.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
