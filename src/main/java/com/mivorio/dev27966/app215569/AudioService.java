package com.mivorio.dev27966.app215569;

import android.content.Intent;
import android.os.IBinder;

public class AudioService extends android.app.Service {
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
