package com.cynevo.tilawahmuammarza;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's own file FILENAME back into an AudioCacheMap off the main thread, and reports
 * LOADED with the map, CANCELLED when there is no such file yet, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
        Intent broadcast = new Intent("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try {
            if (!getFileStreamPath(fileName).exists()) {
                broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.CANCELLED");
            } else {
                byte[] data;
                try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                    if (!AudioCacheMap.class.getName().equals(in.readUTF())) {
                        throw new IOException(fileName + " holds no audio cache map");
                    }
                    data = new byte[in.readInt()];
                    in.readFully(data);
                }
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            }
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
