package com.mivorio.dev27966.app215569;

final class Audio20970$18 implements Runnable {
    final Audio20970 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio20970.access$5300(outer);
        Audio20970.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio20970.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    Audio20970$18(Audio20970 audio20970, AudioItem audioItem) {
        outer = audio20970;
        item = audioItem;
    }
}
