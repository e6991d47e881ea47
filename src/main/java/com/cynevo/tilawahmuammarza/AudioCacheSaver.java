package com.cynevo.tilawahmuammarza;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes AUDIO_CACHE, its class name and then its Parcel bytes, into the app's own file FILENAME
 * off the main thread, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.cynevo.tilawahmuammarza.extra.AUDIO_CACHE");
        Intent broadcast = new Intent("com.cynevo.tilawahmuammarza.AudioCacheSaver.broadcast.SAVED");
        Parcel parcel = Parcel.obtain();
        try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            cache.writeToParcel(parcel, 0);
            byte[] data = parcel.marshall();
            // The class name first, so that the loader can tell a file that holds no map.
            out.writeUTF(AudioCacheMap.class.getName());
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
