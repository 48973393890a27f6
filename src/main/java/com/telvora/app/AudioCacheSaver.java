/*
 * Saves one audio cache map to disk on the IntentService worker thread and reports the outcome
 * through local broadcasts. A request carries a filename extra, and onHandleIntent looks up the
 * map for it, saves it under a cancel signal, and broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras copied in. The signal is kept in a volatile field so that onStartCommand and
 * onDestroy, which run on the main thread, can cancel a save that is under way. On Android O and
 * later each start puts the service in the foreground, and that state is dropped after each
 * handled intent, on cancel and on destroy.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
	/**
	 * AudioCacheUpdater uses the same notification id and channel, so both services post into one
	 * notification slot.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";

	private LocalBroadcastManager broadcaster;
	private volatile ActiveTask activeTask;
	private boolean foregroundActive;


	public AudioCacheSaver()
    	{
		super("AudioCacheSaver");
	}


	/* Life cycle */

	@Override
	public void onCreate()
    	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, and this channel must be registered before
		// startForeground posts a notification on it.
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
		// Signals the running save to stop. The worker holds its own reference to the task, so
		// clearing the field does not hide the cancel from it.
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
	
			// A CANCEL request signals the current save from the main thread without waiting
			// behind the worker queue, then asks the service to stop.
			if ((action != null) && (action.equals("com.telvora.app.AudioCacheSaver.action.CANCEL")))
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
		String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");

		AudioCacheMap cacheMap = AudioCacheService.getMap(filename);

		// left once a saved or cancelled result has been broadcast
		handling:
		{
			// A missing map or an empty filename skips the save and falls through to the ERROR
			// broadcast, as does an IOException thrown by save.
			if ((cacheMap != null) && (filename != null) && (filename.length() > 0)) 
			{
				// The worker keeps its own reference: onDestroy may clear the field during the save.
				ActiveTask task = new CancelSignal();
				activeTask = task;
				try
				{	
					cacheMap.save(this, filename, task);
					// A cancel that lands during save is reported as CANCELLED rather than SAVED.
					// Each broadcast copies the request's extras, so receivers get the same
					// FILENAME extra back.
					if (task.isCancelled())
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.telvora.app.AudioCacheSaver.broadcast.CANCELLED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (intent != null)
						{
							broadcastIntent.putExtras(intent.getExtras());
						}
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.telvora.app.AudioCacheSaver.broadcast.SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (intent != null)
						{
							broadcastIntent.putExtras(intent.getExtras());
						}
						broadcaster.sendBroadcast(broadcastIntent);
					}
					break handling;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.telvora.app.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
			{
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcaster.sendBroadcast(broadcastIntent);
		}


		if (foregroundActive)
		{
			stopForeground(true);
			foregroundActive = false;
		}
	}
}
