/*
 * Robolectric tests that launch MainActivity and drive its player screen: the idle state after
 * launch, the keep-alive alarm, the volume bar, the drawer rows and the fragment each one shows,
 * the back and exit dialogs, the profile header filled from the station stub's Graph answers, the
 * share menu item and the stored theme. The helpers above the tests read the "VALUES" preferences,
 * find drawer rows and their title colour, and tap or go back while advancing the main looper so
 * posted work runs before the asserts. Each test but storedThemeIsApplied calls launch() before it
 * reads activity.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.inmystream.radiox.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import obnobex.mactechinteractiv.obnobex.Fragments.FragmentInfo;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentRadio;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.radio.RadioService;
import station.StationStub;

/** The player screen, its drawer, menu and dialogs. */
public class ScreenTest extends AppTest {

    /**
     * Preferences file the activity keeps its state in; the tests read FRAGMENT, NAME, USERNAME
     * and DOWNLOAD from it and seed FACEBOOKID, DOWNLOAD and THEME before a launch.
     */
    SharedPreferences values() {
        return app.getSharedPreferences("VALUES", Context.MODE_PRIVATE);
    }

    /**
     * getChildAt counts only attached row views, so a position matches the adapter position only
     * while every drawer row is on screen, as the five rows after launch are.
     */
    View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerViewDrawer)).getChildAt(position);
    }

    /**
     * The title colour marks the selected row: colorPrimary for the selected one and md_text for
     * the others, as the drawer test checks.
     */
    int titleColour(int position) {
        return ((TextView) row(position).findViewById(R.id.textViewDrawerItemTitle)).getCurrentTextColor();
    }

    /**
     * Resolves colorPrimary through the given context's theme, so for a themed activity it yields
     * that theme's colour; value.data holds the colour itself because references are resolved (the
     * last argument is true).
     */
    static int colorPrimary(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * The fragment now in the R.id.fragment container: FragmentRadio for the player, FragmentInfo
     * after the info row.
     */
    Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    void tapRow(int position) {
        row(position).performClick();
        // The click's handling is posted to the main looper; advancing the clock 300 ms lets the
        // posted work, delayed work included, run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    void back() {
        // Only ACTION_DOWN is sent, and the tests expect it alone to trigger back handling, the
        // exit dialog on the player or the return from info.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void launchShowsTheIdlePlayer() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        launch();
        assertEquals(Info.StationName, activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.ivPlay.getVisibility());
        assertEquals(View.INVISIBLE, activity.ivStop.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressLoading).getVisibility());
        assertTrue(shownFragment() instanceof FragmentRadio);
        // Five rows: row 0, three link rows at positions 1 to 3 and the info row at 4.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recyclerViewDrawer)).getChildCount());
        assertNotNull(((ImageView) activity.findViewById(R.id.background)).getDrawable());
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.seekBar1)).getProgress());
        assertEquals(new ComponentName(app, RadioService.class), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(activity.radioManager.serviceBound);
        assertTrue(EventBus.getDefault().isRegistered(activity));
        // The keep-alive alarm repeats every 10 minutes: 10 * 60 * 1000 = 600000 ms.
        assertEquals(10 * 60 * 1000, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void keepAliveAlarmStartsTheService() throws Exception {
        launch();
        // Clears the service start made by launch, so the next started service can only come from
        // the alarm.
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, RadioService.class), started.getComponent());
        // The intent the alarm sends carries no action, only the RadioService component.
        assertNull(started.getAction());
    }

    @Test
    public void volumeBarFollowsAndSetsTheMusicVolume() {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.seekBar1);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // The bar follows volume through this settings URI, so after setting the volume the test
        // sends the change notification itself.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle();
        assertEquals(2, bar.getProgress());
        // Moving the bar writes through to STREAM_MUSIC, so the volume equals the new progress.
        bar.setProgress(6);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void drawerRowsOpenTheirLinksAndHighlight() {
        launch();
        // Row 0 starts highlighted.
        assertEquals(colorPrimary(activity), titleColour(0));
        // Indexed by row position; index 0 is unused because row 0 opens no link here.
        String[] links = {null, "http://www.examplestation.example", "https://www.facebook.com/examplestation", "https://twitter.com/examplestation"};
        for (int position = 1; position <= 3; position++) {
            tapRow(position);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[position], intent.getDataString());
            // A link row still stores its position under FRAGMENT and takes the highlight from row
            // 0, which turns back to md_text.
            assertEquals(position, values().getInt("FRAGMENT", -1));
            assertEquals(colorPrimary(activity), titleColour(position));
            assertEquals(activity.getResources().getColor(R.color.md_text), titleColour(0));
        }
        assertEquals("Facebook", ((TextView) row(2).findViewById(R.id.textViewDrawerItemTitle)).getText().toString());
    }

    @Test
    public void infoRowShowsInfoAndBackReturnsToThePlayer() {
        launch();
        tapRow(4);
        assertTrue(shownFragment() instanceof FragmentInfo);
        assertEquals("Info", activity.getSupportActionBar().getTitle());
        // The player panel radio1 is gone while FragmentInfo is shown and visible again once back
        // returns to the player.
        assertEquals(View.GONE, activity.findViewById(R.id.radio1).getVisibility());
        assertEquals(4, values().getInt("FRAGMENT", -1));
        assertEquals(Info.StationName, ((TextView) activity.findViewById(R.id.textViewStation)).getText().toString());
        back();
        assertTrue(shownFragment() instanceof FragmentRadio);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radio1).getVisibility());
        // Back from info only returns to the player; the exit dialog appears only for back on the
        // player.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAndExitAskBeforeLeaving() {
        launch();
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button dismisses the dialog and leaves the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_exit).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Confirming exit finishes the activity, clears radioManager and unbinds the one service
        // connection bound at launch.
        assertNull(activity.radioManager);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerShowsTheStoredProfileAndStaysEmptyForAnUnknownOne() throws Exception {
        // DOWNLOAD true makes the activity fetch the profile for FACEBOOKID and set DOWNLOAD back
        // to false when done, which the second half waits on.
        values().edit().putString("FACEBOOKID", "examplestation").putBoolean("DOWNLOAD", true).commit();
        launch();
        // The header images arrive asynchronously, so the test polls until both views hold a
        // bitmap.
        waitFor("header filled", () -> shown(activity, R.id.imageViewPicture) != null && shown(activity, R.id.imageViewCover) != null);
        assertEquals("Radio X", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Facebook ID: examplestation", ((TextView) activity.findViewById(R.id.textViewUsername)).getText().toString());
        assertEquals("Radio X", values().getString("NAME", null));
        assertEquals("Facebook ID: examplestation", values().getString("USERNAME", null));
        assertFalse(values().getBoolean("DOWNLOAD", true));
        Bitmap picture = shown(activity, R.id.imageViewPicture);
        // Circle crop of the 100 x 100 picture: transparent corner, white ring at the top centre,
        // picture colour in the middle; the stub's PNG is opaque RGB, so the pixel is PICTURE with
        // alpha 0xFF.
        assertEquals(Color.TRANSPARENT, picture.getPixel(0, 0));
        assertEquals(Color.WHITE, picture.getPixel(50, 1));
        assertEquals(0xFF000000 | StationStub.PICTURE, picture.getPixel(50, 50));
        assertEquals(0xFF000000 | StationStub.COVER, shown(activity, R.id.imageViewCover).getPixel(50, 50));
        waitFor("ready toast", () -> "App Pronta".equals(ShadowToast.getTextOfLatestToast()));

        // An unknown ID gets the stub's 404 error answer: the name stays empty, NAME stays unset
        // and no picture is shown, yet DOWNLOAD is still cleared, so it marks the end of the
        // attempt.
        values().edit().clear().putString("FACEBOOKID", "nobody").putBoolean("DOWNLOAD", true).commit();
        ActivityController<MainActivity> unknown = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("header done", () -> !values().getBoolean("DOWNLOAD", true));
        assertEquals("", ((TextView) unknown.get().findViewById(R.id.textViewName)).getText().toString());
        assertNull(values().getString("NAME", null));
        assertNull(shown(unknown.get(), R.id.imageViewPicture));
        // This second activity is built apart from launch(), so it is torn down here.
        unknown.pause().stop().destroy();
    }

    @Test
    public void shareItemOffersTextShare() throws Exception {
        launch();
        MenuItem share = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        assertTrue(MenuItemCompat.getActionProvider(share) instanceof ShareActionProvider);
        // The share intent is held by ActivityChooserModel under the default history file name;
        // the test reaches its get and getIntent methods by reflection.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("androidx.appcompat.widget.ActivityChooserModel"), "get",
                ReflectionHelpers.ClassParameter.from(Context.class, activity),
                ReflectionHelpers.ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent intent = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("http://www.examplestation.example", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storedThemeIsApplied() {
        // Indexed by the stored THEME value; both 0 and 1 map to AppTheme.
        int[] styles = {R.style.AppTheme, R.style.AppTheme, R.style.AppTheme2, R.style.AppTheme3, R.style.AppTheme4, R.style.AppTheme5,
                R.style.AppTheme6, R.style.AppTheme7, R.style.AppTheme8, R.style.AppTheme9, R.style.AppTheme10};
        for (int theme = 0; theme <= 10; theme++) {
            values().edit().putInt("THEME", theme).commit();
            ActivityController<MainActivity> themed = Robolectric.buildActivity(MainActivity.class).setup();
            TypedArray expected = app.obtainStyledAttributes(styles[theme], new int[]{R.attr.colorPrimary});
            // The message names the THEME value whose colorPrimary differs from that of its
            // expected style.
            assertEquals("THEME " + theme, expected.getColor(0, 0), colorPrimary(themed.get()));
            expected.recycle();
            // Each themed activity is destroyed before the next value is stored and a new one
            // built.
            themed.pause().stop().destroy();
        }
    }
}
