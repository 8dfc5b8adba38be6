package com.mivorio.dev27966.app215569;

final class Audio20967$18 implements Runnable {
    final Audio20967 audio;
    final AudioItem val$item;

    Audio20967$18(Audio20967 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // This is the same as the TrackInfoListener path, but with no details: artist, album, year
        // and shoutcast are always blank.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.resetTrackInfoDialog();
        this.audio.trackInfoTitle = this.val$item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$item.description;
        this.audio.updateTrackInfoDisplay();
        // The fields are filled before showingTrackInfo and showDialog(2).
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
