/*
 * Robolectric tests that drive the row context menu of the Audio606438 and Audio606376 screens and
 * check where setting a track as a ringtone, notification sound or alarm sound ends up. A success
 * is checked through RingtoneManager: the default URI for the type must lead to a media store row
 * with the right folder, title, MIME type and flags, whose file holds the track's bytes. Failures
 * are checked by the toast text, by an error broadcast, or by the absence of any default.
 * Permissions are driven from outside: the WRITE_SETTINGS app op through setCanWriteSettings, and
 * the storage permission on the shadow application, with clickOk answering the screen's
 * explanation dialogs. Every action is followed by Host.pump, so each assertion runs after the
 * work that action started.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.stubs.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sets a screen's track as ringtone, notification sound or alarm sound from the row menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The one runtime permission the flow asks for here; each test grants or denies it on the
     * shadow application before the screen starts.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Row indexes into the screen's track list; the remote row's URL is read from
     * R.array.Audio606438_track_files at the same index.
     */
    private static final int BUNDLED_ROW = 0;
    private static final int REMOTE_ROW = 2;
    private static final int STREAM_ROW = 3;
    /**
     * Menu group that downloads the row's track into the audio cache rather than setting a sound.
     */
    private static final int DOWNLOAD = 12;

    private Application app;

    @Before
    public void setUp() {
        // Storage is mounted by default; the refusal test unmounts it and mounts it again itself.
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the statics before Host.start, and not only after each test, means no list or
        // cache index left by an earlier test class is seen when the services start.
        tearDown();
        Host.start();
    }

    /** The managers keep the last list and the cache its index in a static, which outlives the test. */
    @After
    public void tearDown() {
        // Null clears each static, so the next test starts with no list and no cache index.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio606376_PlaylistManager.setLoadedPlaylist(null);
        Audio606438_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Menu group 1, 2, 3 sets type 1, 2, 4, after the settings screen and the storage prompt. */
    @Test
    public void setsBundledTrackAfterAskingForSettingsAndStorage() throws IOException {
        // Parallel arrays indexed by i: for example i = 1 picks group 2, expects
        // TYPE_NOTIFICATION, and expects the copy under the Notifications folder.
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < groups.length; i++) {
            // Reset on every pass so each group goes through both prompts; a rationale of true is
            // what puts the storage explanation dialog up before the request.
            setCanWriteSettings(false);
            shadowOf(app).denyPermissions(STORAGE);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            // A fresh screen each pass, so one pass's dialogs and results cannot leak into the
            // next.
            Audio606438 activity = startScreen(Audio606438.class);
            ShadowActivity screen = shadowOf(activity);

            select(activity, groups[i], BUNDLED_ROW);
            clickOk(R.string.write_settings_permission_request);
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
            // The settings result is matched to this request code, so the screen must start the
            // settings screen with 50.
            assertEquals(50, settings.requestCode);

            // Allowed before the result is delivered, as it would be after the user turns the
            // switch on in settings.
            setCanWriteSettings(true);
            screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
            clickOk(R.string.file_save_permission_request);
            ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

            // Granted on the shadow before the callback, so a permission check made inside the
            // callback also sees it granted.
            shadowOf(app).grantPermissions(STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Host.pump();

            // All three groups set the same bundled asset, so the expected bytes come from that
            // asset and the title is the same each time.
            assertSoundSet(types[i], folders[i], asset("Audio606438/playlist_2/song1.mp3"), "Luna de Miel");
        }
    }

    /** Audio606376's playlist has no folder: its track files carry the folder in their names. */
    @Test
    public void setsBundledTrackOfListWithoutFolder() throws IOException {
        // With both grants already in place no dialog appears and the selection goes straight to
        // setting the sound.
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        Audio606376 activity = startScreen(Audio606376.class);

        // Group 3 is the alarm, on row 1, the second track of a list whose files carry their
        // folder in their names.
        select(activity, 3, 1);
        Host.pump();

        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                asset("Audio606376/playlist_0/song2.mp3"), "Noche en La Habana");
    }

    /** A remote track downloaded from the row menu is set from its copy in the audio cache. */
    @Test
    public void setsDownloadedTrackFromTheCache() throws Exception {
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // The radio server serves the remote track for the download; it is stopped in finally even
        // when an assertion fails.
        RadioServer radio = ScreenTest.startRadio(new RadioServer());
        try {
            Audio606438 activity = startScreen(Audio606438.class);
            select(activity, DOWNLOAD, REMOTE_ROW);
            String url = app.getResources().getStringArray(R.array.Audio606438_track_files)[REMOTE_ROW];
            // The cache maps the row's URL to a local file; a length above zero shows the download
            // finished before the sound is set.
            File download = new File(Host.service(AudioCacheService.class).getItemPath(url));
            assertTrue(download.length() > 0);

            // Group 2 on the same row sets the notification sound, so the expected bytes come from
            // the cached file, not from an asset.
            select(activity, 2, REMOTE_ROW);

            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    Files.readAllBytes(download.toPath()), "Remote Ballad");
        } finally {
            radio.stop();
        }
    }

    /** Each refusal ends in the screen's message, and nothing is set. */
    @Test
    public void refusalsEndInTheScreensMessage() {
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        Audio606438 activity = startScreen(Audio606438.class);

        // The live stream row cannot be copied; the message names the sound kind, here the
        // notification sound.
        select(activity, 2, STREAM_ROW);
        assertToast(app.getString(R.string.unable_to_set_live_stream,
                app.getString(R.string.notification_sound)));

        // Unmounted storage refuses the alarm with the no-storage message; it is mounted again
        // right after so the next check is not refused for the same reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, 3, BUNDLED_ROW);
        assertToast(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A phone type of none makes the ringtone group refuse with the Wi-Fi message, while the
        // screen stays the same.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, BUNDLED_ROW);
        assertToast(app.getString(R.string.unable_to_set_ringtone_on_wifi));

        // None of the three refusals may leave a default behind, whichever type it was for.
        for (int type : new int[]{RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM,
                RingtoneManager.TYPE_RINGTONE}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    /** A denied settings grant or storage permission drops the request: no message, nothing set. */
    @Test
    public void deniedPermissionSetsNothing() {
        setCanWriteSettings(false);
        shadowOf(app).denyPermissions(STORAGE);
        Audio606438 activity = startScreen(Audio606438.class);
        ShadowActivity screen = shadowOf(activity);

        // Group 2 on the bundled row with write settings off: the settings dialog is answered,
        // then the settings screen comes back cancelled.
        select(activity, 2, BUNDLED_ROW);
        clickOk(R.string.write_settings_permission_request);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled settings screen must not lead on to the storage request.
        assertNull(screen.getLastRequestedPermission());

        // Now settings are allowed but storage is still denied, and the rationale is left unset,
        // so selecting goes straight to the permission request without a dialog.
        setCanWriteSettings(true);
        select(activity, 2, BUNDLED_ROW);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.pump();

        // Unlike the refusals, a denial shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION));
    }

    /** A remote track that was never downloaded has no file to copy: the service answers ERROR. */
    @Test
    public void undownloadedTrackIsAnsweredWithError() {
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        Audio606438 activity = startScreen(Audio606438.class);
        // Collects every ACTION_ERROR broadcast sent while the receiver is registered.
        final List<Intent> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter(SetRingtoneService.ACTION_ERROR));

        // Alarm on the remote row, which no test step has downloaded, so the cache has no file for
        // its URL.
        select(activity, 3, REMOTE_ROW);
        // Unregistered at once, so later broadcasts cannot reach the list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        // Exactly one error, carrying the alarm type and a message that contains the row's URL.
        assertEquals(1, errors.size());
        assertEquals(RingtoneManager.TYPE_ALARM,
                errors.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertTrue(errors.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE)
                .contains(app.getResources().getStringArray(R.array.Audio606438_track_files)[REMOTE_ROW]));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private <T extends Activity> T startScreen(Class<T> type) {
        // setup() takes the activity through create, start and resume, so its context menu
        // handlers are ready.
        T activity = Robolectric.buildActivity(type).setup().get();
        Host.pump();
        return activity;
    }

    private void select(Activity activity, int group, int row) {
        // The item id is the row index and the group id picks the action: group 3 on row 0 sets
        // the bundled track as the alarm.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.pump();
    }

    private void clickOk(int messageId) {
        // Fails if the latest dialog shows a message other than the one expected, so a dialog out
        // of order is caught before its OK is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(messageId), message.getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    private void setCanWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS op for this app's uid and package; MODE_ERRORED is what makes a
        // settings-write check report no access.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The default for the type is a media store row of that kind of sound, with the track copied. */
    private void assertSoundSet(int type, String folder, byte[] track, String title)
            throws IOException {
        // Only the flag matching the type is "1": for TYPE_ALARM, IS_ALARM is "1" while
        // IS_RINGTONE and IS_NOTIFICATION are "0". RELATIVE_PATH is the folder with a trailing
        // slash, and the DATA path must hold exactly the track's bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(folder + "/", string(row, MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(title, string(row, MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", string(row, MediaStore.MediaColumns.MIME_TYPE));
            assertEquals(type == RingtoneManager.TYPE_RINGTONE ? "1" : "0",
                    string(row, MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION ? "1" : "0",
                    string(row, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(type == RingtoneManager.TYPE_ALARM ? "1" : "0",
                    string(row, MediaStore.Audio.AudioColumns.IS_ALARM));
            File copy = new File(string(row, MediaStore.MediaColumns.DATA));
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        }
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream track = app.getAssets().open(name)) {
            // Reads the whole asset, the same bytes the screen copies into the media store file.
            return track.readAllBytes();
        }
    }

    private static String string(Cursor row, String column) {
        // The OrThrow lookup makes a missing column fail the test, instead of reading at index -1.
        return row.getString(row.getColumnIndexOrThrow(column));
    }
}
