/*
 * Tests the helpers against the station stub and local bitmaps: readJsonFromUrl on a JSON body, a
 * playlist and a 404, the iTunes cover lookup with its cache, MIFastBlur across a black and white
 * edge, and the white-ringed circle crop.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;
import obnobex.mactechinteractiv.obnobex.Utils.JsonParser;
import obnobex.mactechinteractiv.obnobex.Utils.PicassoTransform.CircleTransformWhite;

/** The helpers: JSON fetch, cover lookup and its cache, blur, round picture. */
public class UtilsTest extends AppTest {

    @Test
    public void jsonParserReadsJsonAndRejectsOtherBodies() throws Exception {
        // The stub answers resultCount 0 for a term that matches no song.
        assertEquals(0, JsonParser.readJsonFromUrl(stub.base() + "/search?term=nothing").getInt("resultCount"));
        try {
            // The M3U body is text but not JSON, so parsing throws JSONException.
            JsonParser.readJsonFromUrl(stub.base() + "/live.m3u");
            fail("a playlist is not JSON");
        } catch (JSONException expected) {
        }
        try {
            // The stub answers 404 with an empty body, and the read fails with IOException.
            JsonParser.readJsonFromUrl(stub.base() + "/missing");
            fail("no body");
        } catch (IOException expected) {
        }
    }

    @Test
    public void coverLookupCachesWhatItFindsAndIgnoresNoResult() throws Exception {
        // Each answer keeps the bitmap pair and the inCache flag.
        List<Pair<Pair<Bitmap, Bitmap>, Boolean>> answers = new ArrayList<>();
        MIItunesScraper.ItuneCover callback = (image, inCache) -> answers.add(new Pair<>(image, inCache));
        // A song with no result gets no callback, so after both lookups exactly one answer
        // arrives, from Paper Moon.
        new MIItunesScraper(app, "No Such Song", "song", callback);
        new MIItunesScraper(app, "Paper Moon", "song", callback);
        waitFor("cover", () -> answers.size() == 1);
        assertFalse(answers.get(0).second);
        // The stub's artwork is 100 x 100, and the pair holds two distinct bitmaps.
        assertEquals(100, answers.get(0).first.first.getWidth());
        assertNotSame(answers.get(0).first.first, answers.get(0).first.second);
        new MIItunesScraper(app, "Paper Moon", "song", callback);
        waitFor("cached cover", () -> answers.size() == 2);
        // A repeat lookup of the same song comes from the cache: flagged true and the very same
        // pair object.
        assertTrue(answers.get(1).second);
        assertSame(answers.get(0).first, answers.get(1).first);
    }

    @Test
    public void blurAveragesAcrossEdges() {
        // A 20 x 3 bitmap, black in columns 0 to 9 and white in 10 to 19, so every row is alike
        // and only the horizontal edge matters.
        Bitmap source = Bitmap.createBitmap(20, 3, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 3; y++) {
                source.setPixel(x, y, x < 10 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap blurred = MIFastBlur.doBlur(source, 2, false);
        // With false the source is left unchanged and the blur goes to a new bitmap.
        assertEquals(Color.BLACK, source.getPixel(9, 1));
        assertEquals(Color.BLACK, blurred.getPixel(0, 1));
        assertEquals(Color.WHITE, blurred.getPixel(19, 1));
        // The expected values match an even average over columns x-2 to x+2: at x=8 one white in
        // five gives 255 / 5 = 51 = 0x33, at x=10 three in five give 153 = 0x99.
        assertEquals(0xFF333333, blurred.getPixel(8, 1));
        assertEquals(0xFF999999, blurred.getPixel(10, 1));
        // With true the blur works on the source itself and returns it, so the source's own pixels
        // change.
        assertSame(source, MIFastBlur.doBlur(source, 2, true));
        assertEquals(0xFF333333, source.getPixel(8, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleTransformCropsRoundWithWhiteRing() {
        // A 40 x 60 source checks the crop to a square of the shorter side.
        Bitmap source = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Bitmap round = new CircleTransformWhite().transform(source);
        assertEquals(40, round.getWidth());
        assertEquals(40, round.getHeight());
        assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
        assertEquals(Color.WHITE, round.getPixel(20, 1));
        assertEquals(Color.RED, round.getPixel(20, 20));
        // The transform recycles its input after drawing it.
        assertTrue(source.isRecycled());
    }
}
