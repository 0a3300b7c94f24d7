/*
 * Drives LauncherActivity end to end under Robolectric against a loopback UpdateServer. Each test
 * zips a small archive into a temporary folder and serves it with a version. The server URL is
 * passed through a system property. The test then builds the activity and waits with
 * LauncherRunner.awaitOutcome for either a started intent (success) or the Retry button (null).
 * Assertions check the intent's target and game-path extra, the files under versions/<version>,
 * the downloads and staging folders, and the status texts. Tests that need a second server stop
 * the first themselves, because the @After hook only stops the last one kept in the server field.
 */
package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by every serve call, so only the latest server is reachable from stopServer.
     */
    private UpdateServer server;

    @After
    public void stopServer()
    {
        if (server != null) server.stop();
    }

    @Test
    public void firstStartInstallsPatchesAndLaunchesTheGame() throws Exception
    {
        // The game sits under Lona/, so the root must be found one level down; the archive also
        // holds a path from ANDROID_PATCH_REMOVALS and a config key of its own.
        serve("1.0", archive("game-1.0.zip",
            "Lona/Game.ini", "[Game]",
            "Lona/mkxp.json", "{\"gameKey\": \"own\"}",
            "Lona/System/VoiceBridge.dll", "dll"));
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent started = LauncherRunner.awaitOutcome(launcher);

        File gameDir = GameInstall.getVersionDir(context, "1.0");
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(gameDir.getAbsolutePath(), started.getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"));
        assertTrue(new File(gameDir, "Game.ini").isFile());
        // Neither script is in the archive, so their presence shows the launcher added files to
        // the game folder.
        assertTrue(new File(gameDir, "ModScripts/multiplayer/93_fix_setting.rb").isFile());
        assertTrue(new File(gameDir, "Data/Scripts/103_FileGetter.rb").isFile());
        assertFalse(new File(gameDir, "System/VoiceBridge.dll").exists());
        // The archive's gameKey survives while fullscreen is added, so the existing config is
        // merged rather than overwritten.
        JSONObject config = new JSONObject(GameInstall.readTextFile(new File(gameDir, "mkxp.json")));
        assertEquals("own", config.getString("gameKey"));
        assertTrue(config.getBoolean("fullscreen"));
        // Downloads must exist but be empty, and staging must be gone entirely.
        assertEquals(0, GameInstall.getDownloadsDir(context).list().length);
        assertFalse(GameInstall.getStagingDir(context).exists());
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void newerVersionReplacesTheInstalledOne() throws Exception
    {
        File oldDir = installVersion("1.0");
        // installVersion leaves its server running; it is stopped before the next one replaces the
        // field.
        server.stop();
        serve("1.1", archive("game-1.1.zip", "Game.ini", "[Game]"));

        Intent started = LauncherRunner.awaitOutcome(Robolectric.buildActivity(LauncherActivity.class).setup().get());

        assertEquals(GameInstall.getVersionDir(context, "1.1").getAbsolutePath(),
            started.getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"));
        assertFalse(oldDir.exists());
    }

    @Test
    public void sameVersionLaunchesTheInstalledGameWithoutDownloadOrPatch() throws Exception
    {
        File gameDir = installVersion("1.0");
        File patched = new File(gameDir, "ModScripts/129_AndroidRuntimeFixes.rb");
        // Appends a marker to a file the launcher wrote; if patches were applied again, the marker
        // would be lost.
        GameInstall.writeTextFile(patched, GameInstall.readTextFile(patched) + "# kept\n");
        server.stop();
        // The archive file does not exist, so UpdateServer would answer 404 to any download
        // attempt.
        serve("1.0", new File(temp.getRoot(), "missing.zip"));

        Intent started = LauncherRunner.awaitOutcome(Robolectric.buildActivity(LauncherActivity.class).setup().get());

        assertEquals(gameDir.getAbsolutePath(), started.getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"));
        assertTrue(GameInstall.readTextFile(patched).endsWith("# kept\n"));
    }

    @Test
    public void offlineLaunchesTheInstalledGame() throws Exception
    {
        File gameDir = installVersion("1.0");
        // No server is started again, so the version request fails and only the saved install can
        // be launched.
        server.stop();

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent started = LauncherRunner.awaitOutcome(launcher);

        assertEquals(context.getString(R.string.launcher_state_offline), text(launcher, R.id.launcher_status_title));
        assertEquals(gameDir.getAbsolutePath(), started.getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"));
    }

    @Test
    public void failureShowsTheErrorAndRetryLaunchesOnceTheServerIsBack() throws Exception
    {
        File archive = archive("game-1.0.zip", "Game.ini", "[Game]");
        serve("1.0", archive);
        // The URL property now points at a closed port, and with nothing installed the launch must
        // fail.
        server.stop();

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(LauncherRunner.awaitOutcome(launcher));
        assertEquals(context.getString(R.string.launcher_state_failed), text(launcher, R.id.launcher_status_title));
        assertTrue(text(launcher, R.id.launcher_status_detail).contains("Connection refused"));

        // The new server binds a fresh free port and serve updates the URL property before Retry
        // is pressed.
        serve("1.0", archive);
        launcher.findViewById(R.id.launcher_retry_button).performClick();
        Intent started = LauncherRunner.awaitOutcome(launcher);

        assertEquals(GameInstall.getVersionDir(context, "1.0").getAbsolutePath(),
            started.getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"));
    }

    @Test
    public void brokenArchivesFailAndBrokenConfigIsReplaced() throws Exception
    {
        // No folder in this archive has Game.ini, so root discovery finds nothing.
        serve("1.0", archive("no-game.zip", "Lona/readme.txt", "no game here"));
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(LauncherRunner.awaitOutcome(launcher));
        assertEquals("Game.ini was not found in the downloaded archive.", text(launcher, R.id.launcher_status_detail));

        server.stop();
        // The entry name climbs out of the extraction folder and must be rejected with this exact
        // message.
        serve("1.0", archive("escape.zip", "Game.ini", "[Game]", "../escape.txt", "outside"));
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(LauncherRunner.awaitOutcome(launcher));
        assertEquals(context.getString(R.string.launcher_state_failed), text(launcher, R.id.launcher_status_title));
        assertEquals("Unsafe archive entry: ../escape.txt", text(launcher, R.id.launcher_status_detail));

        server.stop();
        // Invalid JSON in mkxp.json must be replaced by a config holding only fullscreen true.
        serve("1.0", archive("bad-config.zip", "Game.ini", "[Game]", "mkxp.json", "not json {"));
        Intent started = LauncherRunner.awaitOutcome(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        File config = new File(started.getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"), "mkxp.json");
        // Both sides go through JSONObject so whitespace and formatting do not affect the
        // comparison.
        assertEquals(new JSONObject(GameInstall.readTextFile(config)).toString(),
            new JSONObject("{\"fullscreen\": true}").toString());
    }

    /**
     * Performs a full first install; the server it starts stays in the field and keeps running.
     */
    private File installVersion(String version) throws Exception
    {
        serve(version, archive("game-" + version + ".zip", "Game.ini", "[Game]"));
        Intent started = LauncherRunner.awaitOutcome(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertNotNull(started);
        return new File(started.getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"));
    }

    private void serve(String version, File archive) throws Exception
    {
        server = new UpdateServer(version, archive);
        System.setProperty("com.cynoria.mkxpz.VERSION_URL", server.getVersionUrl());
    }

    /**
     * Arguments alternate entry name and content, so an odd count throws
     * ArrayIndexOutOfBoundsException; names are written as given, including "../" parts.
     */
    private File archive(String name, String... namesAndContents) throws Exception
    {
        File archive = new File(temp.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive)))
        {
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return archive;
    }

    private static String text(Activity launcher, int id)
    {
        // The id must belong to a TextView, otherwise the cast throws ClassCastException.
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }
}
