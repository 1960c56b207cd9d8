/*
 * Drives each parameterized screen through its context menu to set its first track as ringtone,
 * notification sound or alarm sound, under Robolectric with a TestHost that binds the player
 * service and runs the services the app starts. Each test first sets up the permission state: the
 * write-settings app op, the storage grant and the rationale flag. It then opens the screen,
 * long-presses a row, clicks a menu item and answers each dialog or permission request in the
 * order the screen raises them. Success is checked by reading the setting's URI back through the
 * content resolver, comparing its bytes with the bundled asset, and checking the last toast. The
 * static helpers openWith, menu, click and choose are also used by TrackInfoScreenTest.
 */
package com.melvetra.ringtonesmobilelegend;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from each screen's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneScreenTest {

    /**
     * The name pattern puts the screen class into each test's name. Each row pairs a screen with
     * the file name of its first track, which assertDefault compares against.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio300443.class, "hero_one.wav"},
                {Audio300453.class, "battle_one.wav"}, {Audio300461.class, "tone_one.wav"}});
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets its own TestHost and its
     * own bound AudioService.
     */
    private final TestHost host = new TestHost();
    private final Class<? extends Activity> screen;
    private final String asset;

    public RingtoneScreenTest(Class<? extends Activity> screen, String file) {
        this.screen = screen;
        // Assets live in a folder named after the screen class, so Audio300453 with battle_one.wav
        // gives Audio300453/battle_one.wav.
        this.asset = screen.getSimpleName() + "/" + file;
        // Storage is mounted by default; refusalsShowTheirMessages unmounts it for one step and
        // then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen on these tracks, as when the player already holds its playlist. */
    static <A extends Activity> A openWith(TestHost host, Class<A> screen, AudioItem... tracks) {
        String name = screen.getSimpleName();
        // The playlist name is the screen's simple name as folder, then a fixed prefix, then the
        // name from its sixth character on, so Audio300461 gives
        // Audio300461/playlist_783603_245788_300461. The tracks are copied into an ArrayList
        // because Arrays.asList is fixed-size.
        host.audio.setPlaylist(new Playlist(name + "/playlist_783603_245788_" + name.substring(5), "",
                new ArrayList<>(Arrays.asList(tracks))));
        return host.open(screen);
    }

    /** Long-presses a row and returns its context menu. */
    static AlertDialog menu(Activity activity, int row) {
        // TestHost.list lays the RecyclerView out first; otherwise getChildAt would find no row to
        // press.
        TestHost.list(activity).getChildAt(row).performLongClick();
        // Idling lets the work posted by the long-press show the menu before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper();
        // The context menu is a framework AlertDialog, while the confirmation dialogs read in
        // answer are support-library ones.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the first menu item whose text equals the given string resource, matching by text
     * rather than by position. The test fails if no item matches.
     */
    static void click(Activity activity, AlertDialog menu, int title) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(activity.getString(title))) {
                Shadows.shadowOf(menu).clickOnItem(i);
                // Idling runs the screen's reaction to the click before the caller goes on to
                // assert.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no menu item " + activity.getString(title));
    }

    /**
     * Performs the long-press and the click in one step. refusalsShowTheirMessages calls menu and
     * click separately so it can change the phone type between them.
     */
    static void choose(Activity activity, int row, int title) {
        click(activity, menu(activity, row), title);
    }

    /** Answers the screen's confirmation dialog, after checking its message. */
    private static void answer(int message, int button) {
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message must match, which tells the write-settings request apart from the file-save
        // explanation.
        assertEquals(dialog.getContext().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The button is BUTTON_POSITIVE or BUTTON_NEGATIVE. Idling lets the screen's next step,
        // such as the settings screen or a permission request, happen before the test goes on.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package. With MODE_ERRORED, the tests
     * expect the screen to show its write-settings dialog before anything else.
     */
    private void mayWriteSettings(boolean allowed) {
        Shadows.shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user's answer to the storage permission request, with the code it was asked with. */
    private void answerStorage(Activity activity, int code, boolean grant) {
        // The screen must have asked for exactly WRITE_EXTERNAL_STORAGE with the expected code. In
        // these tests the codes are 1 after a ringtone choice, 2 after notification sound and 3
        // after alarm sound.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (grant) {
            // A grant is also recorded on the shadow application, so later permission checks see
            // it, not only the result callback.
            Shadows.shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(code, request.requestedPermissions, new int[] {
                grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // deliver runs any service the screen starts after the answer; with a grant, that is what
        // writes the setting.
        host.deliver();
    }

    /**
     * Sets what shouldShowRequestPermissionRationale returns for storage. When it is true, the
     * screen shows its file-save explanation before asking.
     */
    private void rationale(boolean shown) {
        Shadows.shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, shown);
    }

    /** The default sound of the setting is the copy of the screen's first track. */
    private void assertDefault(String setting, String toast) throws Exception {
        // The setting holds a URI string. Opening it and comparing its bytes with the asset proves
        // that the file was copied, not just that some URI was stored.
        String uri = Settings.System.getString(host.app.getContentResolver(), setting);
        try (InputStream copy = host.app.getContentResolver().openInputStream(Uri.parse(uri));
             InputStream original = host.app.getAssets().open(asset)) {
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAfterTheWriteSettingsScreenAndTheStorageRequest() throws Exception {
        // With no settings access and no storage grant, the order is the write-settings dialog,
        // the system settings screen started for result with code 50, then the storage request
        // with code 1.
        mayWriteSettings(false);
        Activity activity = host.open(screen);

        choose(activity, 0, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // The op is allowed before the result arrives, as if the user had turned it on in the
        // settings screen.
        mayWriteSettings(true);
        Shadows.shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStorage(activity, 1, true);

        assertDefault(Settings.System.RINGTONE, "Set as your ringtone");
    }

    @Test
    public void notificationSoundAfterTheStorageRationale() throws Exception {
        // With the rationale on, the notification choice shows the file-save explanation first.
        // Agreeing leads to the storage request with code 2.
        rationale(true);
        Activity activity = host.open(screen);

        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorage(activity, 2, true);

        assertDefault(Settings.System.NOTIFICATION_SOUND, "Set as your notification sound");
    }

    @Test
    public void alarmSoundWhenAllIsAllowed() throws Exception {
        // With storage granted up front, no dialog or request appears, and deliver alone runs the
        // started service.
        Shadows.shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity activity = host.open(screen);

        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        host.deliver();

        assertDefault(Settings.System.ALARM_ALERT, "Set as your alarm sound");
    }

    @Test
    public void aDeniedPermissionSetsNothing() {
        // Walks each refusal in turn: declining the write-settings dialog, cancelling the settings
        // screen, denying storage and declining the explanation. None of them may write any of the
        // three settings.
        mayWriteSettings(false);
        Activity activity = host.open(screen);

        choose(activity, 0, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED with the op still errored must stop before any storage request is made.
        Shadows.shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());

        mayWriteSettings(true);
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        // This is the test's first permission request, so its code 3 comes from the alarm choice.
        answerStorage(activity, 3, false);
        rationale(true);
        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // deliver runs anything the screen may have started, so any write by a service would show
        // up in the checks below.
        host.deliver();

        for (String setting : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT}) {
            assertNull(Settings.System.getString(host.app.getContentResolver(), setting));
        }
    }

    @Test
    public void refusalsShowTheirMessages() {
        Shadows.shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 0 is a stream and row 1 an asset. Storage is granted, so each refusal comes from the
        // item or the device, not from permissions.
        Activity activity = openWith(host, screen, new AudioItem(AudioItem.TYPE_STREAM, "http://127.0.0.1:9/live", "Live", ""),
                new AudioItem(AudioItem.TYPE_ASSET, "two.wav", "Two", ""));

        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlertDialog menu = menu(activity, 1);
        // The phone type changes after the menu is open and before the click, so the ringtone
        // check must read it when the item is chosen.
        Shadows.shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(activity, menu, R.string.audio_context_menu_ringtone);
        assertEquals("A ringtone cannot be set on a device without a phone", ShadowToast.getTextOfLatestToast());

        // None of the refusals may start a service.
        assertNull(Shadows.shadowOf(host.app).getNextStartedService());
    }
}
