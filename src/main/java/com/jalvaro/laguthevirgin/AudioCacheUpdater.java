package com.jalvaro.laguthevirgin;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (issue 7). */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
