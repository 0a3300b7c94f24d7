/*
 * Runs one launcher start against an archive and version given as system properties, and echoes
 * the launcher's status texts to standard output. It also supplies awaitOutcome, which
 * LauncherActivityTest uses for every launch. The server's URL reaches the launcher through the
 * same system property the tests set. StepPrinter is registered on the application before the
 * activity is built, so it is hooked in as soon as the launcher is created.
 */
package com.cynoria.mkxpz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the launcher as Android would, with Robolectric standing in for Android and the
 * UpdateServer stand-in serving -Dgame.archive as -Dgame.version, and prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRunner
{
    /**
     * Five minutes, 300,000 ms, to allow for downloading and unpacking a full game archive.
     */
    private static final long TIMEOUT_MS = 5 * 60 * 1000;

    @Test
    public void run() throws Exception
    {
        // Both properties must be set; without game.archive the File constructor throws
        // NullPointerException.
        UpdateServer server = new UpdateServer(System.getProperty("game.version"),
            new File(System.getProperty("game.archive")));
        System.setProperty("com.cynoria.mkxpz.VERSION_URL", server.getVersionUrl());
        // Registered before buildActivity so the launcher's creation reaches
        // onActivityPostCreated.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new StepPrinter());
        try
        {
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            Intent started = awaitOutcome(launcher);
            // Null means the launcher offered Retry; its status and detail have already been
            // printed by StepPrinter.
            if (started != null)
            {
                System.out.println("Started " + started.getComponent().getClassName()
                    + " with game path " + started.getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"));
            }
        }
        finally { server.stop(); }
    }

    /** Idles the main looper until the launcher starts an activity (returned) or shows Retry (null). */
    static Intent awaitOutcome(Activity launcher) throws InterruptedException
    {
        View retry = launcher.findViewById(R.id.launcher_retry_button);
        // Wall-clock deadline, since background work runs in real time outside the paused main
        // looper.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline)
        {
            // Runs every task queued on the main looper, including UI updates posted from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the intent, so a second call for the same launch
            // returns null.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            if (started != null) return started;
            // Checked after the started-activity test, so a launch wins if both happen in the same
            // pass.
            if (retry.getVisibility() == View.VISIBLE) return null;
            // Short pause so background threads can progress before the looper is idled again.
            Thread.sleep(10);
        }
        throw new AssertionError("The launcher neither started the game nor offered Retry in time.");
    }

    /** Prints the launcher's status title, detail and progress lines each time one changes. */
    private static final class StepPrinter implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState)
        {
            watch(activity.findViewById(R.id.launcher_status_title), "Status");
            watch(activity.findViewById(R.id.launcher_status_detail), "Detail");
            watch(activity.findViewById(R.id.launcher_progress_label), "Progress");
        }

        private static void watch(TextView view, String label)
        {
            System.out.println(label + ": " + view.getText());
            view.addTextChangedListener(new TextWatcher()
            {
                // Starts from the text already printed, so an update that sets the same text again
                // is not echoed.
                private String shown = view.getText().toString();

                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable text)
                {
                    // TextView fires these callbacks even when setText repeats the current text,
                    // so unchanged text is skipped.
                    if (text.toString().equals(shown)) return;
                    shown = text.toString();
                    System.out.println(label + ": " + shown);
                }
            });
        }

        /**
         * The remaining lifecycle callbacks are required by the interface and do nothing.
         */
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
