/*
 * Keeps the installed game's on-disk layout and its record in SharedPreferences. Every folder sits
 * under the app's files dir: downloads, staging, and one versions/<version> folder per install.
 * The saved record holds the version, the game folder's absolute path and an Android patch
 * version, and saveInstalledGame writes all three in one commit. The game root is found by looking
 * for Game.ini depth-first. The file helpers delete, move and prune other version folders, and
 * read and write whole UTF-8 text files.
 */
package com.cynoria.mkxpz;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class GameInstall
{
    /**
     * Paths relative to a game root, with forward slashes; the launcher test expects
     * System/VoiceBridge.dll to be gone after a first install.
     */
    public static final String[] ANDROID_PATCH_REMOVALS = {
        "System/VoiceBridge.dll",
        "System/KGL2.klib"
    };

    private static final String PREFS = "game_install";
    private static final String KEY_GAME_DIR = "game_dir";
    private static final String KEY_VERSION = "version";
    private static final String KEY_PATCH_VERSION = "android_patch_version";

    private GameInstall() { }

    // ── Locations ────────────────────────────────────────────────

    public static File getDownloadsDir(Context context)
    {
        return new File(context.getFilesDir(), "downloads");
    }

    public static File getStagingDir(Context context)
    {
        return new File(context.getFilesDir(), "staging");
    }

    private static File getVersionsDir(Context context)
    {
        return new File(context.getFilesDir(), "versions");
    }

    public static File getVersionDir(Context context, String version)
    {
        // The version string is used unchanged as a folder name, so "1.0" maps to
        // files/versions/1.0; none of these location methods create anything on disk.
        return new File(getVersionsDir(context), version);
    }

    public static File getPatchMarkerFile(File gameDir)
    {
        return new File(gameDir, ".android_patch");
    }

    // ── Installed game ───────────────────────────────────────────

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static File getInstalledGameDir(Context context)
    {
        // Null means nothing was saved yet; the stored path is not checked for existence here.
        String path = prefs(context).getString(KEY_GAME_DIR, null);
        return path == null ? null : new File(path);
    }

    public static String getInstalledVersion(Context context)
    {
        return prefs(context).getString(KEY_VERSION, null);
    }

    public static String getInstalledAndroidPatchVersion(Context context)
    {
        return prefs(context).getString(KEY_PATCH_VERSION, null);
    }

    public static void saveInstalledGame(Context context, String version, File gameDir)
    {
        // Passing null to putString removes the patch-version key, so a later
        // getInstalledAndroidPatchVersion returns null.
        saveInstalledGame(context, version, gameDir, null);
    }

    public static void saveInstalledGame(Context context, String version, File gameDir, String patchVersion)
    {
        // commit() writes synchronously, and one editor keeps the three keys consistent with each
        // other; its boolean result is ignored.
        prefs(context).edit()
            .putString(KEY_VERSION, version)
            .putString(KEY_GAME_DIR, gameDir.getAbsolutePath())
            .putString(KEY_PATCH_VERSION, patchVersion)
            .commit();
    }

    public static void saveInstalledPatchVersion(Context context, String patchVersion)
    {
        prefs(context).edit().putString(KEY_PATCH_VERSION, patchVersion).commit();
    }

    // ── Game folders ─────────────────────────────────────────────

    public static boolean isGameRoot(File dir)
    {
        // Game.ini must be a regular file; a directory with that name does not make a root.
        return dir != null && new File(dir, "Game.ini").isFile();
    }

    /**
     * Depth-first search that checks dir itself before its subfolders; for an archive unpacked as
     * Lona/Game.ini it returns the Lona folder, and null when no folder below has Game.ini.
     */
    public static File findGameRoot(File dir)
    {
        if (isGameRoot(dir)) return dir;

        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) return null;
        // listFiles gives no defined order, so sorting by path makes the first match, and thus the
        // chosen root, deterministic when several folders hold Game.ini.
        Arrays.sort(children);
        for (File child : children)
        {
            File root = findGameRoot(child);
            if (root != null) return root;
        }
        return null;
    }

    // ── Files ────────────────────────────────────────────────────

    public static void ensureDirectory(File dir) throws IOException
    {
        // isDirectory is checked again after a failed mkdirs so a folder created concurrently by
        // someone else still counts as success.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("Unable to create directory: " + dir.getAbsolutePath());
    }

    public static void deleteRecursively(File file) throws IOException
    {
        // Children go first because File.delete only removes empty directories.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null)
        {
            for (File child : children)
                deleteRecursively(child);
        }
        // A failed delete is an error only while the path still exists, so deleting a missing path
        // succeeds silently.
        if (!file.delete() && file.exists())
            throw new IOException("Unable to delete: " + file.getAbsolutePath());
    }

    public static void clearDirectory(File dir) throws IOException
    {
        // Keeps dir itself and does nothing when dir is missing or not a directory.
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children)
            deleteRecursively(child);
    }

    public static void moveReplacing(File from, File to) throws IOException
    {
        // The target is removed before renaming, so if renameTo then fails the old target is
        // already gone.
        if (to.exists()) deleteRecursively(to);
        File parent = to.getParentFile();
        if (parent != null) ensureDirectory(parent);
        // renameTo is a plain rename, so from and to must be on the same filesystem.
        if (!from.renameTo(to))
            throw new IOException("Unable to move " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
    }

    public static void pruneOldVersions(Context context, File keep) throws IOException
    {
        File[] versions = getVersionsDir(context).listFiles();
        if (versions == null) return;
        for (File version : versions)
        {
            // Canonical forms are compared so different spellings of the same folder match; every
            // other entry in versions, including plain files, is deleted.
            if (!version.getCanonicalFile().equals(keep.getCanonicalFile()))
                deleteRecursively(version);
        }
    }

    public static String readTextFile(File file) throws IOException
    {
        // Reads the whole file into memory before decoding it as UTF-8.
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static void writeTextFile(File file, String text) throws IOException
    {
        // FileOutputStream truncates an existing file and needs the parent folder to exist
        // already.
        try (OutputStream output = new FileOutputStream(file))
        {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
