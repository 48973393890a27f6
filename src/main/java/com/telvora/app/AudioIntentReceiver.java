/*
 * Receives broadcasts and ignores them, since onReceive uses neither the context nor the intent.
 */
package com.telvora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver 
{
	public AudioIntentReceiver()
	{
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
