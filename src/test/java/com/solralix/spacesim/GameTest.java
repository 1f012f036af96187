/*
 * Exercises the game's Java side as a whole: each test starts EntryActivity through Robolectric,
 * drives it as the GL thread, the UI or the native game would, and checks both Android state and
 * the ordered list of native calls logged under "libnative". A call the native side would make
 * through JNI goes through callFromNative, and private static state of NativeInterface is read or
 * reset by reflection. Music and voice players start on a media player thread, so tests poll with
 * startedPlayer instead of reading the field at once. Touches and key presses queue up and reach
 * the native log only when renderer().onDrawFrame runs a frame.
 */
package com.solralix.spacesim;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the game's features with EntryActivity started as Android starts it and the libnative
 * stand-in from stubs/ behind NativeInterface. The stand-in logs each native call under the tag
 * "libnative"; where the native game is the caller, the test calls the method as JNI does.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    /**
     * Rebuilt by startGame before each test, so every test begins with a freshly created activity
     * and a splash that is still showing.
     */
    private ActivityController<EntryActivity> controller;
    private EntryActivity activity;
    /**
     * Resource id of the raw clip snd0, which stands in for every music, voice and sound name the
     * tests pass.
     */
    private int snd0;

    /**
     * Also called a second time by the first test to restart the activity after writing an options
     * file.
     */
    @Before
    public void startGame()
    {
        // On a device every start is a new process; a voice left playing by an earlier test would
        // otherwise keep the voice channel taken.
        ReflectionHelpers.setStaticField(NativeInterface.class, "voiceChannelOccupied", false);
        controller = Robolectric.buildActivity(EntryActivity.class).setup();
        activity = controller.get();
        snd0 = activity.getResources().getIdentifier("snd0", "raw", "com.solralix.spacesim");
        // Robolectric's media player only prepares sources it has info for; a duration of 100 ms
        // with no preparation delay lets a voice finish after the main looper idles for 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.solralix.spacesim/" + snd0),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static List<String> nativeCalls()
    {
        // Reads the log in the order the stub wrote it, so assertions check call order as well as
        // the calls.
        return ShadowLog.getLogsForTag("libnative").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Calls one of NativeInterface's methods as the native game does through JNI. */
    private static <T> T callFromNative(String method, ClassParameter<?>... arguments)
    {
        return ReflectionHelpers.callStaticMethod(NativeInterface.class, method, arguments);
    }

    private static <T> T field(String name)
    {
        return ReflectionHelpers.getStaticField(NativeInterface.class, name);
    }

    private GLSurfaceView view()
    {
        return ReflectionHelpers.getField(activity, "mView");
    }

    /** The renderer of the game view, which the GL thread drives on a device. */
    private GLSurfaceView.Renderer renderer()
    {
        return ReflectionHelpers.getField(view(), "mRenderer");
    }

    /** Waits until the media player thread has started a player other than previous. */
    private static MediaPlayer startedPlayer(String name, MediaPlayer previous) throws InterruptedException
    {
        // Polls every 10 ms for at most 500 rounds, about five seconds, before failing.
        for (int i = 0; i < 500; i++)
        {
            MediaPlayer player = field(name);
            // The identity check against previous lets a caller wait for a replacement rather than
            // return the player that was already running.
            if (player != previous && player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
            {
                return player;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " did not start");
    }

    /** Queues a voice as the native side does and waits until the next frame's pumpEvents plays it. */
    private static MediaPlayer startedVoice() throws InterruptedException
    {
        // snd0 is the only clip the player knows, so the voice name must match it.
        callFromNative("playVoice", from(String.class, "snd0"));
        callFromNative("pumpEvents");
        return startedPlayer("voiceMediaPlayer", null);
    }

    @Test
    public void startSendsDefaultOrSavedOptionsAndShowsTheGame() throws Exception
    {
        // 508 is 0x1fc, the options value sent when no saved file exists.
        assertEquals(List.of("setOptions(508)"), nativeCalls());
        assertTrue(activity.mSplashDialog.isShowing());
        assertEquals("Loading, please wait...", shadowOf(activity.mSplashDialog).getMessage());
        assertTrue(view().isAttachedToWindow());
        // The activity keeps the screen on while the game runs.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try (DataOutputStream os = new DataOutputStream(activity.openFileOutput("options", Context.MODE_PRIVATE)))
        {
            // The four bytes are read back as one big-endian int: 0x00001021, which is 4129.
            os.write(new byte[] {0, 0, 0x10, 0x21});
        }
        ShadowLog.clear();
        startGame();
        assertEquals(List.of("setOptions(4129)"), nativeCalls());
    }

    @Test
    public void rendererInitialisesOnceDismissesTheSplashAndStepsEachFrame()
    {
        ShadowLog.clear();
        // Called in the order a GL thread would, with null GL objects because the renderer does
        // not use them.
        renderer().onSurfaceCreated(null, null);
        renderer().onSurfaceChanged(null, 800, 480);
        // The splash dismissal is posted to the UI thread, so the main looper must run before the
        // check.
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.mSplashDialog.isShowing());
        renderer().onDrawFrame(null);
        // A second surface change only resizes: the log below holds a single gameInit.
        renderer().onSurfaceChanged(null, 480, 800);
        renderer().onDrawFrame(null);
        assertEquals(List.of("graphicsInit(800, 480)", "gameInit()", "step()", "graphicsInit(480, 800)", "step()"),
                nativeCalls());
    }

    /** Dispatches a touch to the game view; each pointer is given as id, x, y. */
    private void touch(int action, int... pointers)
    {
        // Each pointer takes three ints, so a call with six values after the action builds a
        // two-pointer event.
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // No source, flags or button state are set; precision is 1 on both axes.
        view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static int pointer(int action, int index)
    {
        // Puts the pointer index into the action's index bits, e.g. POINTER_DOWN (5) for index 2
        // becomes 0x205.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void touchesReachTheNativeSideAsChannelSlotsAtTheNextFrame()
    {
        ShadowLog.clear();
        touch(MotionEvent.ACTION_DOWN, 7, 10, 20);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 7, 10, 20, 8, 30, 40);
        // Nothing reaches the native side between frames; touches wait in a queue.
        assertEquals(List.of(), nativeCalls());
        renderer().onDrawFrame(null);
        // Pointer ids 7 and 8 take slots 0 and 1 in arrival order; the log gives touchDown as x,
        // y, slot.
        assertEquals(List.of("step()", "touchDown(10, 20, 0)", "touchDown(30, 40, 1)"), nativeCalls());

        // Pointer 8's UP was lost and pointer 9's DOWN too; then two more fill the slots and a fifth gets none.
        ShadowLog.clear();
        // Pointer 8 is absent from this MOVE, so the expected log frees its slot with touchUp(0,
        // 0, 1) before moving slot 0.
        touch(MotionEvent.ACTION_MOVE, 7, 11, 21);
        // Pointer 9 appears without a DOWN, so the log expects it to be given the free slot 1 by a
        // touchDown before the moves, which are logged as slot, x, y.
        touch(MotionEvent.ACTION_MOVE, 7, 12, 22, 9, 50, 60);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 7, 12, 22, 9, 50, 60, 10, 1, 1);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 3), 7, 12, 22, 9, 50, 60, 10, 1, 1, 11, 2, 2);
        // Ids 10 and 11 take slots 2 and 3; id 12 is the fifth pointer and the expected log holds
        // no call for it.
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 4), 7, 12, 22, 9, 50, 60, 10, 1, 1, 11, 2, 2, 12, 3, 3);
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), 7, 12, 22, 9, 51, 61);
        touch(MotionEvent.ACTION_UP, 7, 13, 23);
        renderer().onDrawFrame(null);
        assertEquals(List.of("step()", "touchUp(0, 0, 1)", "touchMove(0, 11, 21)",
                "touchDown(50, 60, 1)", "touchMove(0, 12, 22)", "touchMove(1, 50, 60)",
                "touchDown(1, 1, 2)", "touchDown(2, 2, 3)", "touchUp(51, 61, 1)", "touchUp(13, 23, 0)"), nativeCalls());
    }

    @Test
    public void backReachesTheNativeSideAtTheNextFrameAndMenuIsConsumed()
    {
        ShadowLog.clear();
        // onKeyUp returns true for MENU yet the log stays empty, so the key is consumed without a
        // native call.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of(), nativeCalls());
        renderer().onDrawFrame(null);
        assertEquals(List.of("step()", "backPress()"), nativeCalls());
    }

    @Test
    public void optionsDialogChangesTheBitsAndSavesThemOnDismiss() throws Exception
    {
        // Music plays first so the test can see the music box stop and restart it.
        NativeInterface.playMusic("snd0");
        MediaPlayer firstMusic = startedPlayer("musicMediaPlayer", null);
        ShadowLog.clear();
        callFromNative("showOptions");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog content holds one view whose first child is the column of check boxes.
        ViewGroup boxes = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(13, boxes.getChildCount());
        for (int i = 0; i < 13; i++)
        {
            // Shift binds tighter than &, so this tests bit i of 0x1fc: boxes 2 to 8 start
            // checked.
            assertEquals((0x1fc & 1 << i) != 0, ((CheckBox) boxes.getChildAt(i)).isChecked());
        }

        // Box 3 is bit 0x8; unchecking it releases the music player at once, without any native
        // call.
        boxes.getChildAt(3).performClick();
        assertNull(NativeInterface.musicMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstMusic).getState());
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(5).performClick();
        // Checking box 3 again starts music anew, from the same snd0 resource.
        boxes.getChildAt(3).performClick();
        assertEquals(snd0, shadowOf(startedPlayer("musicMediaPlayer", null)).getSourceResId());
        // Box 0 set bit 0x1, box 5 cleared bit 0x20, and box 3 went off and on again, so only
        // those two bits differ from 0x1fc.
        assertEquals((0x1fc | 0x1) & ~0x20, NativeInterface.options);
        assertEquals(List.of(), nativeCalls());

        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        // Only dismissing sends the options: (0x1fc | 0x1) & ~0x20 is 0x1dd, which is 477, and the
        // file holds it as four big-endian bytes.
        assertEquals(List.of("setOptions(477)"), nativeCalls());
        assertArrayEquals(new byte[] {0, 0, 0x01, (byte) 0xdd}, Files.readAllBytes(activity.getFileStreamPath("options").toPath()));
    }

    @Test
    public void soundEffectsLoadPlayWithTheirBitLoopOneAtATimeAndUnload() throws Exception
    {
        // loadSound does not return until the pool reports the load, so it runs on another thread
        // while this one reports it.
        Thread loader = new Thread(() -> callFromNative("loadSound", from(int.class, 0)));
        loader.start();
        ShadowSoundPool pool = shadowOf((SoundPool) field("soundPool"));
        while (loader.isAlive())
        {
            try
            {
                // Throws until the pool has been asked to load snd0, so the loop retries every 10
                // ms until the loader thread ends.
                pool.notifyResourceLoaded(snd0, true);
            }
            catch (IllegalArgumentException notLoadedYet)
            {
            }
            loader.join(10);
        }
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Playbacks are expected at the music stream volume as a fraction of its maximum, on both
        // channels.
        float volume = 5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        callFromNative("playSound", from(int.class, 0));
        callFromNative("playContinousSound", from(int.class, 0));
        // A second continuous start while one is running adds no playback; the expected list holds
        // two looping entries, one before and one after the stop.
        callFromNative("playContinousSound", from(int.class, 0));
        callFromNative("stopContinousSound");
        callFromNative("playContinousSound", from(int.class, 0));
        // With bit 0x20 cleared, this playSound is expected to add no fourth playback.
        NativeInterface.options &= ~0x20;
        callFromNative("playSound", from(int.class, 0));
        int soundId = pool.getResourcePlaybacks(snd0).get(0).soundId;
        // Playback fields here are sound id, left and right volume, priority, loop (0 once, -1
        // endless) and rate.
        assertEquals(List.of(new Playback(soundId, volume, volume, 1, 0, 1), new Playback(soundId, volume, volume, 1, -1, 1),
                new Playback(soundId, volume, volume, 1, -1, 1)), pool.getResourcePlaybacks(snd0));

        callFromNative("unloadSound", from(int.class, 0));
        // Unloading removes the sound's entry from the id map.
        assertFalse(((java.util.Map<?, ?>) field("soundIDMap")).containsKey(0));
    }

    @Test
    public void voicesQueueWithTheirBitAndPlayOneAtATime() throws Exception
    {
        callFromNative("playVoice", from(String.class, "snd0"));
        callFromNative("playVoice", from(String.class, "snd0"));
        // Clearing 0x10 makes the third playVoice add nothing, leaving two queued voices.
        NativeInterface.options &= ~0x10;
        callFromNative("playVoice", from(String.class, "snd0"));
        assertEquals(2, ((Queue<?>) field("voiceQueue")).size());

        // pumpEvents starts the head of the queue only while no voice is playing.
        callFromNative("pumpEvents");
        MediaPlayer first = startedPlayer("voiceMediaPlayer", null);
        callFromNative("pumpEvents");
        // The pause gives the player thread time to start a second voice if it wrongly did so.
        Thread.sleep(50);
        assertSame(first, field("voiceMediaPlayer"));
        // Letting 100 ms pass completes the first 100 ms clip, which frees the voice channel for
        // the next pumpEvents.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        callFromNative("pumpEvents");
        assertNotSame(first, startedPlayer("voiceMediaPlayer", first));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(((Queue<?>) field("voiceQueue")).isEmpty());
    }

    @Test
    public void musicLoopsQuietlyReplacingOtherPlayersOnlyWithItsBit() throws Exception
    {
        // A voice is already playing when music starts, and the music is expected to end it.
        MediaPlayer voice = startedVoice();
        NativeInterface.playMusic("snd0");
        MediaPlayer first = startedPlayer("musicMediaPlayer", null);
        assertTrue(first.isLooping());
        // Music plays at 0.15 on both channels and loops.
        assertEquals(0.15f, shadowOf(first).getLeftVolume(), 0);
        assertEquals(0.15f, shadowOf(first).getRightVolume(), 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
        // A second playMusic releases the first player instead of reusing it.
        NativeInterface.playMusic("snd0");
        startedPlayer("musicMediaPlayer", first);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        NativeInterface.options &= ~0x8;
        // With bit 0x8 cleared the name is still recorded as current music but no player is made.
        NativeInterface.playMusic("other");
        assertEquals("other", NativeInterface.currentMusic);
        assertNull(NativeInterface.musicMediaPlayer);
    }

    @Test
    public void vibrationPulsesOnlyWithItsBit()
    {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Bit 0x4 gates vibration; with it cleared the pulse does nothing.
        NativeInterface.options &= ~0x4;
        callFromNative("vibrationPulse");
        assertFalse(shadowOf(vibrator).isVibrating());
        NativeInterface.options |= 0x4;
        callFromNative("vibrationPulse");
        assertTrue(shadowOf(vibrator).isVibrating());
        // One pulse vibrates for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void loadFileReturnsEveryByteOfTheRawResourceAndShowsItsName() throws Exception
    {
        ByteBuffer data = callFromNative("loadFile", from(String.class, "snd0"));
        byte[] expected = Files.readAllBytes(Paths.get("src/main/res/raw/snd0.wav"));
        // The buffer is direct and comes back with its position after the last byte, so it must be
        // rewound before comparing.
        assertTrue(data.isDirect());
        assertEquals(expected.length, data.position());
        assertEquals(ByteBuffer.wrap(expected), data.rewind());
        // Loading a file appends the resource type and name to the splash message on its own line.
        assertEquals("Loading, please wait...\nraw/snd0", shadowOf(activity.mSplashDialog).getMessage());
        // The buffer is kept in gcBlocker until the native side calls releaseForGC.
        assertSame(data, field("gcBlocker"));
        callFromNative("releaseForGC");
        assertNull(field("gcBlocker"));
    }

    @Test
    public void savesAreReadBackAndAMissingOneIsEmpty()
    {
        // rewind puts the position back to 0 so that all three bytes are written.
        ByteBuffer save = ByteBuffer.allocateDirect(3).put(new byte[] {1, 2, 3}).rewind();
        callFromNative("writeInternalFile", from(String.class, "save"), from(ByteBuffer.class, save));
        ByteBuffer read = callFromNative("readInternalFile", from(String.class, "save"));
        assertTrue(read.isDirect());
        assertEquals(save.rewind(), read.rewind());
        ByteBuffer missing = callFromNative("readInternalFile", from(String.class, "none"));
        assertTrue(missing.isDirect());
        // A missing file yields an empty direct buffer rather than null.
        assertEquals(0, missing.capacity());
    }

    /** Refuses System.exit, so that onPause's exit ends this test instead of the test JVM. */
    private static class ExitRefused extends SecurityManager
    {
        /**
         * Stays null unless System.exit was attempted, then holds the status passed to it.
         */
        Integer status;

        /**
         * Allows every other permission so that installing this manager changes nothing but exit.
         */
        @Override
        public void checkPermission(Permission permission)
        {
        }

        @Override
        public void checkExit(int status)
        {
            this.status = status;
            // Throwing here unwinds out of onPause, so the test sees a SecurityException in place
            // of an ended process.
            throw new SecurityException("exit refused");
        }
    }

    @Test
    public void pauseCleansUpStopsMusicAndEndsTheProcess() throws Exception
    {
        NativeInterface.playMusic("snd0");
        MediaPlayer music = startedPlayer("musicMediaPlayer", null);
        ShadowLog.clear();
        ExitRefused exit = new ExitRefused();
        // Must be removed in finally; left installed, it would block exits for the rest of the
        // run.
        System.setSecurityManager(exit);
        try
        {
            controller.pause();
            // Reaching this line means pause returned without calling exit.
            fail();
        }
        catch (SecurityException expected)
        {
        }
        finally
        {
            System.setSecurityManager(null);
        }
        // Exit status 0 comes after cleanUp, the view's removal and the music's release, all
        // checked below.
        assertEquals(Integer.valueOf(0), exit.status);
        assertEquals(List.of("cleanUp()"), nativeCalls());
        assertNull(view());
        assertEquals(0, ((ViewGroup) ReflectionHelpers.getField(activity, "layout")).getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertNull(NativeInterface.musicMediaPlayer);

        // The native side's pause releases both players, then cleans up.
        NativeInterface.options |= 0x18;
        NativeInterface.playMusic("snd0");
        music = startedPlayer("musicMediaPlayer", null);
        MediaPlayer voice = startedVoice();
        ShadowLog.clear();
        // Called straight, as the native side's pause would, without the activity pausing; it
        // releases both players and then logs cleanUp.
        NativeInterface.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
        assertEquals(List.of("cleanUp()"), nativeCalls());
    }
}
