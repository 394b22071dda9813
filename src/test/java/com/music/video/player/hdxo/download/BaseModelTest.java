/*
 * Robolectric tests check how the download model builds a file name and an extension from its
 * platform type, its MIME type and its playable URL. They also check that a filled model keeps
 * every field after a round trip through an Intent parcel. Each case builds a fresh model, so no
 * state is shared between cases.
 */
package com.music.video.player.hdxo.download;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import com.soltara.sdownloader.DownloadManagerService;
import com.soltara.sdownloader.fb.FbModel;
import com.soltara.sdownloader.fb.SModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {
    /**
     * Short alias for the SModelConstants accessors that supply the platform names and MIME
     * strings used below.
     */
    private static final SModel.SModelConstants C = SModel.SModelConstants;

    /**
     * Sets the type and MIME type before the URL, the same order the parcel test uses, then
     * returns the title the model reports as the derived file name.
     */
    private static String name(String type, String mime, String url) {
        FbModel model = new FbModel();
        model.setType(type);
        model.setMimeType(mime);
        model.setPlayableUrl(url, true);
        return model.getTitle();
    }

    @Test
    public void playableUrlNamesTheFile() {
        String fb = C.getFacebookName(), tt = C.getTiktokName();
        // The stem of the last path segment is kept and its extension is replaced by one from the
        // MIME type, so clip.mp4 under audio/mp4 becomes clip.m4a for Facebook, while the TikTok
        // case on the next line but one yields clip.mp3.
        assertEquals("clip.m4a", name(fb, C.getAudioMp4Mime(), "http://h.example/a/clip.mp4"));
        // A URL segment with no extension gets one appended from the MIME type: track becomes
        // track.m4a.
        assertEquals("track.m4a", name(fb, C.getAudioMpegMime(), "http://h.example/a/track"));
        assertEquals("clip.mp3", name(tt, C.getAudioMp4Mime(), "http://h.example/a/clip.mp4"));
        assertEquals("anim.gif", name(fb, C.getGifMime(), "http://h.example/a/anim.mp4"));
        assertEquals("anim.gif", name(fb, C.getGifMime(), "http://h.example/a/anim.gif"));
        assertEquals("movie.mp4", name(fb, C.getVideoMp4Mime(), "http://h.example/a/movie"));
        assertEquals("song.mp3", name(fb, C.getAudioMpegMime(), "http://h.example/a/song.mp3"));
        // With a trailing slash, TikTok takes the segment before it (abc123), while Facebook falls
        // back to downloadfile on the next line.
        assertEquals("abc123.mp4", name(tt, C.getVideoMp4Mime(), "http://h.example/video/abc123/"));
        assertEquals("downloadfile.mp4", name(fb, C.getVideoMp4Mime(), "http://h.example/video/abc123/"));
    }

    @Test
    public void extensionFollowsMimeType() {
        String[][] cases = {{"image/*", "jpg"}, {"image/gif", "gif"}, {"video/webm", "webm"}, {"audio/mp4", "m4a"},
                {"audio/mpeg", "mp3"}, {"video/mp4", "mp4"}, {"audio/ogg", "mp4"}, {null, "mp4"}};
        for (String[] c : cases) {
            FbModel model = new FbModel();
            // The null row leaves the MIME type unset instead of setting null, so it checks the
            // model's default.
            if (c[0] != null) model.setMimeType(c[0]);
            // The MIME string serves as the assertion message, so a failure names the row that
            // broke.
            assertEquals(c[0], c[1], model.getExtension());
        }
    }

    @Test
    public void modelSurvivesTheServiceIntentParcel() {
        FbModel model = new FbModel();
        model.setType(C.getFacebookName());
        model.setMimeType(C.getAudioMpegMime());
        model.setPlayableUrl("http://h.example/a/song.mp3", true);
        model.setDstPath("/sdcard/song.mp3");
        model.setCookie("c=1");
        // Every field is filled, including the done flag, so the comparison covers each one after
        // the round trip.
        model.markDone();
        // The model travels under the service's item-model extra key, the same key the download
        // service reads.
        Intent intent = new Intent().putExtra(DownloadManagerService.Companion.getEXTRA_ITEM_MODEL(), model);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing; reading without this would start at the end of the
        // written data.
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // The extras bundle needs a class loader that can see FbModel before getParcelableExtra
        // can rebuild it.
        back.setExtrasClassLoader(FbModel.class.getClassLoader());
        FbModel read = back.getParcelableExtra(DownloadManagerService.Companion.getEXTRA_ITEM_MODEL());
        parcel.recycle();
        // All fields are joined into one string so a single assertion compares them. Position is
        // expected as null because it was never set, mp3 follows from audio/mpeg, and the
        // timestamp must equal the original model's.
        assertEquals("http://h.example/a/song.mp3 Facebook audio/mpeg song.mp3 /sdcard/song.mp3 c=1 null true mp3 " + model.getTimestamp(),
                read.getUrl() + " " + read.getType() + " " + read.getMimeType() + " " + read.getTitle() + " " + read.getDstPath()
                        + " " + read.getCookie() + " " + read.getPosition() + " " + read.isDone() + " " + read.getExtension() + " " + read.getTimestamp());
    }
}
