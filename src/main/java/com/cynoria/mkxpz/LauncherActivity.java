/*
 * Runs a startup screen that fetches a remote JSON version file, downloads and extracts the game
 * archive when no complete copy is installed or the saved version differs, overlays bundled patch
 * assets onto the game directory, and then hands that directory to MainActivity. All network and
 * disk work runs on one background executor in the order runLauncherFlow sets. The worker posts
 * each status, progress and error update to the UI thread through small helpers, and these do
 * nothing once onDestroy has set the destroyed flag. GameInstall holds the on-disk layout and the
 * saved game and patch versions, which this class reads to decide whether to download or re-patch.
 * If the flow throws while a complete game is still installed, that game is re-patched and started
 * offline; otherwise the error is shown with a retry button that restarts the whole flow.
 */
package com.cynoria.mkxpz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class LauncherActivity extends Activity
{
    private static final String TAG = "mkxp-z[Launcher]";

    /**
     * openConnection applies these timeouts to both the version request and the archive download.
     * The read timeout bounds each blocking read, not the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * A single worker thread means a flow queued by a retry waits behind any flow still running
     * rather than running beside it. onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressBar progressBar;
    private TextView statusTitle;
    private TextView statusDetail;
    private TextView progressLabel;
    private Button retryButton;
    /**
     * Set in onDestroy and checked inside every UI-thread callback, so updates that the worker
     * posts late never touch the views of a destroyed activity.
     */
    private volatile boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // Immersive mode is applied here and again in onResume and whenever focus returns, because
        // the system can show the bars again after either event.
        applyImmersiveFullscreen();

        progressBar = findViewById(R.id.launcher_progress);
        statusTitle = findViewById(R.id.launcher_status_title);
        statusDetail = findViewById(R.id.launcher_status_detail);
        progressLabel = findViewById(R.id.launcher_progress_label);
        retryButton = findViewById(R.id.launcher_retry_button);

        // A retry reruns everything from the version check, not only the step that failed.
        retryButton.setOnClickListener(v -> beginLauncherFlow());
        beginLauncherFlow();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        applyImmersiveFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            applyImmersiveFullscreen();
    }

    @Override
    protected void onDestroy()
    {
        // The flag is set before the executor is shut down, so callbacks the worker already posted
        // see it and skip their view updates.
        destroyed = true;
        executor.shutdownNow();
        super.onDestroy();
    }

    // ── Flow ─────────────────────────────────────────────────────

    private void beginLauncherFlow()
    {
        // Hiding retry first keeps a second tap from queuing another flow while this one is
        // pending.
        retryButton.setVisibility(View.GONE);
        setProgressState(true, 0);
        setStatus(getString(R.string.launcher_state_preparing),
            getString(R.string.launcher_desc_preparing), "");

        // Any exception from the flow ends up in the catch below. The offline fallback is decided
        // solely by whether GameInstall still reports a complete game root.
        executor.execute(() ->
        {
            try { runLauncherFlow(); }
            catch (Exception error)
            {
                Log.e(TAG, "Launcher flow failed", error);
                File installed = GameInstall.getInstalledGameDir(this);
                if (GameInstall.isGameRoot(installed))
                {
                    // Re-apply the Android patch before an offline launch
                    try
                    {
                        // A patch failure here is only logged, so the offline launch still goes
                        // ahead with whatever files are on disk.
                        installed = ensureAndroidOptimized(installed, GameInstall.getInstalledVersion(this));
                    }
                    catch (Exception patchErr) { Log.w(TAG, "Installed game could not be re-patched before offline launch", patchErr); }
                    setStatus(getString(R.string.launcher_state_offline),
                        getString(R.string.launcher_desc_offline, GameInstall.getInstalledVersion(this)), "");
                    launchGame(installed);
                }
                else showError(getSafeMessage(error));
            }
        });
    }

    /**
     * Hides the status and navigation bars in two ways: through WindowInsetsController on Android
     * 11 (API R) and newer, and through the older system UI visibility flags, which are set on
     * every version. Any Throwable is logged and swallowed, so a failure here never stops onCreate
     * or the flow.
     */
    private void applyImmersiveFullscreen()
    {
        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            View decor = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // Lets the window content extend under the system bar areas instead of being inset
                // by them.
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = decor.getWindowInsetsController();
                if (controller != null)
                {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // Bars hidden by the controller come back briefly on a swipe from the edge and
                    // then hide again.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }

            // These legacy flags cover releases older than API R, where the insets controller
            // branch above is skipped.
            int uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            decor.setSystemUiVisibility(uiVisibility);
        }
        catch (Throwable throwable)
        {
            Log.w(TAG, "Unable to force immersive fullscreen in launcher", throwable);
        }
    }

    /**
     * Runs on the executor thread. A download happens only when GameInstall finds no complete game
     * root or the remote version string is not exactly equal to the saved one. For example, saved
     * "1.2" and remote "1.3" triggers a download, while saved "1.3" with an intact game root
     * reuses the installed directory. ensureAndroidOptimized runs on every pass, even for an
     * unchanged install, and it runs before the caches are cleared and the game is launched.
     */
    private void runLauncherFlow() throws Exception
    {
        setStatus(getString(R.string.launcher_state_checking),
            getString(R.string.launcher_desc_checking), "");
        setProgressState(true, 0);

        VersionInfo versionInfo = fetchVersionInfo();
        File installedDir = GameInstall.getInstalledGameDir(this);
        String installedVersion = GameInstall.getInstalledVersion(this);

        File readyGameDir = installedDir;
        if (!GameInstall.isGameRoot(installedDir) || !versionInfo.version.equals(installedVersion))
        {
            File archive = downloadArchive(versionInfo);
            readyGameDir = installArchive(versionInfo, archive);
        }

        readyGameDir = ensureAndroidOptimized(readyGameDir, versionInfo.version);

        // Cleanup failures are only logged, so they never stop the launch.
        cleanupInstallerArtifacts();

        setStatus(getString(R.string.launcher_state_ready),
            getString(R.string.launcher_desc_ready, versionInfo.version), "");
        setProgressState(false, 100);
        launchGame(readyGameDir);
    }

    /**
     * Reads the whole response body into memory and decodes it as UTF-8. The body must hold
     * "version" and "download_url" fields; JSONObject.getString throws when either is absent,
     * which sends the flow to the offline fallback.
     */
    private VersionInfo fetchVersionInfo() throws Exception
    {
        // The endpoint comes from a JVM system property when one is set; otherwise the built-in
        // default address is used.
        HttpURLConnection connection = openConnection(new URL(System.getProperty("com.cynoria.mkxpz.VERSION_URL", "https://game-updates.example/Android/version.json")));
        try (InputStream stream = new BufferedInputStream(connection.getInputStream()))
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = stream.read(buffer)) != -1)
                output.write(buffer, 0, bytesRead);

            JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            return new VersionInfo(json.getString("version"), json.getString("download_url"));
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Streams the archive into a ".part" file next to the final name and renames it only after the
     * whole body has been read. A file under the final name is therefore only produced by a
     * finished transfer. A partial file left by a failed run is deleted first, so nothing is
     * resumed.
     */
    private File downloadArchive(VersionInfo versionInfo) throws Exception
    {
        GameInstall.ensureDirectory(GameInstall.getDownloadsDir(this));

        // The file name is the last path segment of the download URL. For example, a URL whose
        // path ends in "game.zip" yields "game.zip", and a URL with no path segment falls back to
        // a name built from the version.
        String fileName = Uri.parse(versionInfo.downloadUrl).getLastPathSegment();
        if (fileName == null || fileName.trim().isEmpty())
            fileName = "lonarpg-online-" + versionInfo.version + ".zip";

        File targetFile = new File(GameInstall.getDownloadsDir(this), fileName);
        File partialFile = new File(GameInstall.getDownloadsDir(this), fileName + ".part");
        if (partialFile.exists()) GameInstall.deleteRecursively(partialFile);

        HttpURLConnection connection = openConnection(new URL(versionInfo.downloadUrl));
        // getContentLengthLong returns -1 when the server sends no length. In that case the label
        // shows only the running byte count and the bar stays at 0.
        long totalBytes = connection.getContentLengthLong();
        setStatus(getString(R.string.launcher_state_downloading),
            getString(R.string.launcher_desc_downloading, versionInfo.version),
            totalBytes > 0 ? getString(R.string.launcher_progress_template,
                formatBytes(0), formatBytes(totalBytes))
                : getString(R.string.launcher_progress_unknown));
        setProgressState(false, 0);

        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(partialFile)))
        {
            byte[] buffer = new byte[64 * 1024];
            long downloadedBytes = 0;
            int bytesRead;
            int lastProgress = -1;

            while ((bytesRead = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;

                if (totalBytes > 0)
                {
                    // The percentage is recomputed for each chunk, but the UI is posted only when
                    // the whole number changes. For example, 5 MiB of 200 MiB gives 2, and no
                    // further update is posted until 6 MiB gives 3. Math.min caps the value at 100
                    // if more bytes arrive than the declared length.
                    int progress = (int) Math.min(100, (downloadedBytes * 100) / totalBytes);
                    if (progress != lastProgress)
                    {
                        lastProgress = progress;
                        updateProgress(progress,
                            getString(R.string.launcher_progress_template,
                                formatBytes(downloadedBytes), formatBytes(totalBytes)));
                    }
                }
                else updateProgress(0, formatBytes(downloadedBytes));
            }
        }
        finally { connection.disconnect(); }

        // Any existing file with the final name is removed first so the rename has a free target.
        // A failed rename throws and leaves the ".part" file in place.
        if (targetFile.exists()) GameInstall.deleteRecursively(targetFile);
        if (!partialFile.renameTo(targetFile))
            throw new IOException("Failed to finalize downloaded archive.");

        return targetFile;
    }

    /**
     * Extracts into a fresh staging directory, locates the game directory there with
     * GameInstall.findGameRoot, moves it to the per-version directory, prunes other versions, and
     * only then saves it as installed. The saved version therefore changes only after extraction
     * and the move have succeeded.
     */
    private File installArchive(VersionInfo versionInfo, File archive) throws Exception
    {
        File stagingDir = GameInstall.getStagingDir(this);
        if (stagingDir.exists()) GameInstall.deleteRecursively(stagingDir);
        GameInstall.ensureDirectory(stagingDir);

        setStatus(getString(R.string.launcher_state_extracting),
            getString(R.string.launcher_desc_extracting),
            getString(R.string.launcher_progress_starting));
        setProgressState(false, 0);

        try (ZipFile zipFile = new ZipFile(archive))
        {
            // A first pass over the entries only adds up totals, so progress has a denominator.
            // Entries whose size is unknown (-1) or zero add nothing to the byte total.
            long totalBytes = 0, extractedBytes = 0;
            int totalFiles = 0, extractedFiles = 0;
            Enumeration<? extends ZipEntry> countEntries = zipFile.entries();
            while (countEntries.hasMoreElements())
            {
                ZipEntry entry = countEntries.nextElement();
                if (!entry.isDirectory())
                {
                    totalFiles++;
                    if (entry.getSize() > 0) totalBytes += entry.getSize();
                }
            }

            // Each entry's canonical path must equal the staging root or start with the root
            // followed by a separator. A name such as "../x" that resolves outside staging aborts
            // the whole install with an IOException. Adding the separator to the prefix keeps a
            // sibling directory such as "staging2" from passing the test.
            String rootCanonical = stagingDir.getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                File destinationFile = new File(stagingDir, entry.getName());
                String destCanonical = destinationFile.getCanonicalPath();
                if (!destCanonical.equals(rootCanonical)
                    && !destCanonical.startsWith(rootCanonical + File.separator))
                    throw new IOException("Unsafe archive entry: " + entry.getName());

                if (entry.isDirectory())
                {
                    GameInstall.ensureDirectory(destinationFile);
                    continue;
                }

                File parent = destinationFile.getParentFile();
                if (parent != null) GameInstall.ensureDirectory(parent);

                try (InputStream input = new BufferedInputStream(zipFile.getInputStream(entry));
                     BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destinationFile)))
                {
                    byte[] buffer = new byte[64 * 1024];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1)
                    {
                        output.write(buffer, 0, bytesRead);
                        extractedBytes += bytesRead;
                        if (totalBytes > 0)
                        {
                            // Byte progress is posted for every 64 KiB chunk, without the change
                            // check that the download loop uses.
                            int progress = (int) Math.min(100, (extractedBytes * 100) / totalBytes);
                            updateProgress(progress,
                                getString(R.string.launcher_progress_template,
                                    formatBytes(extractedBytes), formatBytes(totalBytes)));
                        }
                    }
                }

                extractedFiles++;
                // File-count progress is used only when no entry reported a size. For example, 3
                // of 8 files gives 300 / 8 = 37.
                if (totalBytes <= 0 && totalFiles > 0)
                {
                    updateProgress(
                        (int) Math.min(100, (extractedFiles * 100L) / totalFiles),
                        getString(R.string.launcher_extract_count_template,
                            extractedFiles, totalFiles));
                }
            }
        }

        // A null result aborts the install before anything outside staging has been changed.
        File extractedGameDir = GameInstall.findGameRoot(stagingDir);
        if (extractedGameDir == null)
            throw new IOException("Game.ini was not found in the downloaded archive.");

        File finalDir = GameInstall.getVersionDir(this, versionInfo.version);
        GameInstall.moveReplacing(extractedGameDir, finalDir);
        if (stagingDir.exists()) GameInstall.deleteRecursively(stagingDir);
        GameInstall.pruneOldVersions(this, finalDir);
        // Saving the version comes last, so a failure in any earlier step leaves the previous
        // saved record in place.
        GameInstall.saveInstalledGame(this, versionInfo.version, finalDir);
        return finalDir;
    }

    /**
     * The bundled patch is skipped only when three checks all agree: the marker file in the game
     * directory holds the current patch string, GameInstall's saved patch version matches that
     * string, and androidPatchLooksCurrent finds the expected content. An unreadable marker counts
     * as unpatched. Whether or not patching ran, the versions are saved and the marker is
     * rewritten afterwards, so the next launch can skip patching.
     */
    private File ensureAndroidOptimized(File gameDir, String version) throws Exception
    {
        if (!GameInstall.isGameRoot(gameDir))
        {
            throw new IOException("The installed game directory is incomplete.");
        }

        File patchMarker = GameInstall.getPatchMarkerFile(gameDir);
        String appliedPatch = "";
        if (patchMarker.isFile())
        {
            try
            {
                appliedPatch = GameInstall.readTextFile(patchMarker).trim();
            }
            catch (IOException error)
            {
                Log.w(TAG, "Unable to read Android patch marker", error);
            }
        }

        boolean alreadyPatched = "2026.03.28.40".equals(appliedPatch)
            && "2026.03.28.40".equals(GameInstall.getInstalledAndroidPatchVersion(this))
            && androidPatchLooksCurrent(gameDir);

        if (!alreadyPatched)
        {
            applyAndroidPatch(gameDir);
        }

        // A null or blank version records only the patch version and leaves the saved game version
        // and path unchanged.
        if (version == null || version.trim().isEmpty())
        {
            GameInstall.saveInstalledPatchVersion(this, "2026.03.28.40");
        }
        else
        {
            GameInstall.saveInstalledGame(this, version, gameDir, "2026.03.28.40");
        }
        GameInstall.writeTextFile(patchMarker, "2026.03.28.40\n");
        return gameDir;
    }

    /**
     * Spot-checks the patched state: given strings must appear in several script files, and two
     * named files must be absent. Any missing file or failed read makes the result false, which
     * forces a full re-patch.
     */
    private boolean androidPatchLooksCurrent(File gameDir)
    {
        return fileContains(new File(gameDir, "ModScripts/multiplayer/93_fix_setting.rb"), "def fullscreen?")
            && fileContains(new File(gameDir, "ModScripts/129_AndroidRuntimeFixes.rb"), "AndroidRuntimeFixesLoaded")
            && fileContains(new File(gameDir, "ModScripts/124_MPSafeFontFallback.rb"), "mp_android_menu_font_fallback__orig_text_size")
            && fileContains(new File(gameDir, "ModScripts/131_AndroidMainStatsTextFix.rb"), "mp_android_draw_stat_line")
            && fileContains(new File(gameDir, "Data/Scripts/000_Ruby310_Compat.rb"), "ensure_android_graphics_compat!")
            && fileContains(new File(gameDir, "Data/Scripts/000_Ruby310_Compat.rb"), "android_library_aliases")
            && fileContains(new File(gameDir, "Data/Scripts/000_Ruby310_Compat.rb"), "getScaleTextHalf")
            && fileContains(new File(gameDir, "Data/Scripts/000_Ruby310_Compat.rb"), "android_target_screen_size")
            && fileContains(new File(gameDir, "Data/Scripts/103_FileGetter.rb"), "android_loader_profile.log")
            && !new File(gameDir, "System/VoiceBridge.dll").exists()
            && !new File(gameDir, "System/KGL2.klib").exists();
    }

    /**
     * Reads the whole file as text through GameInstall. A missing path, a directory or a read
     * error all count as not containing the text.
     */
    private boolean fileContains(File file, String substring)
    {
        if (file == null || !file.isFile()) return false;
        try
        {
            return GameInstall.readTextFile(file).contains(substring);
        }
        catch (IOException error)
        {
            Log.w(TAG, "Unable to validate patched file: " + file.getAbsolutePath(), error);
            return false;
        }
    }

    /**
     * Copies the overlay files first, then deletes each path in ANDROID_PATCH_REMOVALS, then
     * merges mkxp.json. Because of this order, a path that is both copied and listed for removal
     * ends up deleted.
     */
    private void applyAndroidPatch(File gameDir) throws Exception
    {
        AssetManager assets = getAssets();
        int assetFiles = countAssetFiles(assets, "android-patch/overlay");
        // One step per overlay asset file, one per removal path, and one for the config merge. For
        // example, 40 assets and 2 removals give 43 steps, and the last step is counted after
        // mergeMkxpConfig.
        int totalSteps = assetFiles + GameInstall.ANDROID_PATCH_REMOVALS.length + 1;
        int completedSteps = 0;

        setStatus(getString(R.string.launcher_state_optimizing),
            getString(R.string.launcher_desc_optimizing),
            totalSteps > 0
                ? getString(R.string.launcher_extract_count_template, 0, totalSteps)
                : getString(R.string.launcher_progress_starting));
        setProgressState(false, 0);

        if (assetFiles > 0)
        {
            completedSteps = copyAssetTree(assets, "android-patch/overlay",
                "android-patch/overlay", gameDir, completedSteps, totalSteps);
        }

        completedSteps = removeLegacyPatchFiles(gameDir, completedSteps, totalSteps);
        mergeMkxpConfig(gameDir);

        completedSteps++;
        // Math.max keeps the divisor at least 1. For example, 43 of 43 steps gives 100.
        updateProgress(Math.min(100, (completedSteps * 100) / Math.max(totalSteps, 1)),
            getString(R.string.launcher_extract_count_template, completedSteps, totalSteps));
    }

    /**
     * Walks the asset tree depth first. AssetManager.list returns an empty array for a file, so a
     * path with no children is copied to the same relative path under the game directory. The step
     * counter is passed through the recursion and returned, so progress keeps counting across
     * sibling folders.
     */
    private int copyAssetTree(AssetManager assets, String assetRoot, String assetPath,
                              File targetRoot, int completedSteps, int totalSteps) throws IOException
    {
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0)
        {
            // Strips the root and its slash. For example, "android-patch/overlay/Data/x.rb"
            // becomes "Data/x.rb".
            String relativePath = assetPath.substring(assetRoot.length() + 1);
            File destination = new File(targetRoot, relativePath);
            copyAssetFile(assets, assetPath, destination);
            completedSteps++;
            updateProgress(Math.min(100, (completedSteps * 100) / Math.max(totalSteps, 1)),
                getString(R.string.launcher_extract_count_template, completedSteps, totalSteps));
            return completedSteps;
        }

        for (String child : children)
        {
            completedSteps = copyAssetTree(assets, assetRoot, assetPath + "/" + child,
                targetRoot, completedSteps, totalSteps);
        }
        return completedSteps;
    }

    /**
     * Every listed path counts as a step, whether or not it existed.
     */
    private int removeLegacyPatchFiles(File gameDir, int completedSteps, int totalSteps) throws IOException
    {
        for (String relativePath : GameInstall.ANDROID_PATCH_REMOVALS)
        {
            File target = new File(gameDir, relativePath);
            if (target.exists()) GameInstall.deleteRecursively(target);
            completedSteps++;
            updateProgress(Math.min(100, (completedSteps * 100) / Math.max(totalSteps, 1)),
                getString(R.string.launcher_extract_count_template, completedSteps, totalSteps));
        }
        return completedSteps;
    }

    /**
     * Creates any missing parent directories. FileOutputStream truncates an existing destination,
     * so the asset fully replaces the file.
     */
    private void copyAssetFile(AssetManager assets, String assetPath, File destinationFile) throws IOException
    {
        File parent = destinationFile.getParentFile();
        if (parent != null) GameInstall.ensureDirectory(parent);

        try (InputStream input = assets.open(assetPath);
             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destinationFile)))
        {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Top-level keys from the bundled mobile config overwrite keys in the game's mkxp.json, and
     * keys found only in the game's file are kept. Nested objects are replaced whole, not merged:
     * game {"a":1,"b":{"x":1}} with patch {"b":{"y":2}} gives {"a":1,"b":{"y":2}}. A missing or
     * unparsable file starts from an empty object.
     */
    private void mergeMkxpConfig(File gameDir) throws Exception
    {
        JSONObject merged = new JSONObject();
        File configFile = new File(gameDir, "mkxp.json");
        if (configFile.isFile())
        {
            try
            {
                merged = new JSONObject(GameInstall.readTextFile(configFile));
            }
            catch (Exception error)
            {
                Log.w(TAG, "Existing mkxp.json could not be parsed, replacing with Android defaults", error);
                merged = new JSONObject();
            }
        }

        // Unlike the game's own file, a bundled config that fails to parse throws and aborts the
        // patch step.
        JSONObject patch = new JSONObject(readAssetText("android-patch/mkxp.mobile.json"));
        Iterator<String> keys = patch.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            merged.put(key, patch.get(key));
        }

        // Written with two-space indentation and a trailing newline, replacing the previous file.
        GameInstall.writeTextFile(configFile, merged.toString(2) + "\n");
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    private String readAssetText(String assetPath) throws IOException
    {
        try (InputStream input = getAssets().open(assetPath);
             ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Uses the same file test as copyAssetTree, where a path that lists no children counts as one
     * file, so the step total matches the copy steps taken.
     */
    private int countAssetFiles(AssetManager assets, String assetPath) throws IOException
    {
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0) return 1;

        int files = 0;
        for (String child : children)
        {
            files += countAssetFiles(assets, assetPath + "/" + child);
        }
        return files;
    }

    /**
     * Empties the download and staging directories once a game directory is ready. Errors are
     * logged separately for each, so one failure does not skip the other.
     */
    private void cleanupInstallerArtifacts()
    {
        try { GameInstall.clearDirectory(GameInstall.getDownloadsDir(this)); }
        catch (IOException error) { Log.w(TAG, "Unable to clean download cache", error); }

        try { GameInstall.clearDirectory(GameInstall.getStagingDir(this)); }
        catch (IOException error) { Log.w(TAG, "Unable to clean staging cache", error); }
    }

    /**
     * getResponseCode sends the request and waits for the status line, so the connection has
     * already been made when this returns. Any status outside 200–299 disconnects and throws; for
     * example, 404 gives "HTTP 404 for " followed by the URL.
     */
    private HttpURLConnection openConnection(URL url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "LonaRPGOnlineLauncher/1.0");
        connection.setInstanceFollowRedirects(true);

        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300)
        {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + url);
        }

        return connection;
    }

    /**
     * Switches the bar back to determinate at 0 and shows the retry button along with the failure
     * text.
     */
    private void showError(String detail)
    {
        runOnUiThread(() ->
        {
            if (destroyed) return;
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
            setStatus(getString(R.string.launcher_state_failed), detail, "");
            retryButton.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Passes the absolute game path in an extra and finishes the launcher so that Back does not
     * return to it. The launch is skipped if the activity is already destroyed or finishing.
     */
    private void launchGame(File gameDir)
    {
        runOnUiThread(() ->
        {
            if (destroyed || isFinishing()) return;
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH", gameDir.getAbsolutePath());
            startActivity(intent);
            finish();
        });
    }

    /**
     * Each UI helper posts its work to the main thread. A null progress detail clears the label.
     */
    private void setStatus(String title, String detail, String progressDetail)
    {
        runOnUiThread(() ->
        {
            if (destroyed) return;
            statusTitle.setText(title);
            statusDetail.setText(detail);
            progressLabel.setText(progressDetail == null ? "" : progressDetail);
        });
    }

    /**
     * The progress value applies only in determinate mode and is ignored otherwise.
     */
    private void setProgressState(boolean indeterminate, int progress)
    {
        runOnUiThread(() ->
        {
            if (destroyed) return;
            progressBar.setIndeterminate(indeterminate);
            if (!indeterminate) progressBar.setProgress(progress);
        });
    }

    private void updateProgress(int progress, String progressDetail)
    {
        runOnUiThread(() ->
        {
            if (destroyed) return;
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
            progressLabel.setText(progressDetail);
        });
    }

    /**
     * Falls back to the generic string resource when the exception has no message or only
     * whitespace.
     */
    private String getSafeMessage(Exception error)
    {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
            ? getString(R.string.launcher_error_generic) : message;
    }

    /**
     * Values below 1024 are shown in plain bytes. Larger values are divided by 1024 until they
     * fall below 1024 or reach GB, so 1536 gives "1.5 KB" and 5,368,709,120 gives "5.0 GB", and
     * anything larger stays in GB. Locale.US forces a dot as the decimal separator.
     */
    private String formatBytes(long bytes)
    {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB"};
        int unitIndex = -1;
        while (value >= 1024 && unitIndex < units.length - 1)
        {
            value /= 1024;
            unitIndex++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unitIndex]);
    }

    /**
     * Holds the two fields parsed from the version file. version is compared with the saved
     * version by exact string equality.
     */
    private static final class VersionInfo
    {
        final String version;
        final String downloadUrl;

        VersionInfo(String version, String downloadUrl)
        {
            this.version = version;
            this.downloadUrl = downloadUrl;
        }
    }
}
