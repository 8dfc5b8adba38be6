package com.mivorio.dev27966.app215569;

final class Audio20966$18 implements Runnable {
    final Audio20966 audio;
    final AudioItem val$item;

    Audio20966$18(Audio20966 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // This is the same as the DownloadCallback path, but with no details: artist, album, year
        // and shoutcast are always blank.
        this.audio.removeDialog(3);
        Audio20966.access$5300(this.audio);
        Audio20966.access$5500(this.audio);
        this.audio.trackInfoTitle = this.val$item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$item.description;
        Audio20966.access$5100(this.audio);
        // The fields are filled before trackInfoReady and showDialog(2).
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
