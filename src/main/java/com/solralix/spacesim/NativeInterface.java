/*
 * Bridges the Java side of the app to a native library: the library is loaded once, native entry
 * points receive lifecycle, frame and input calls, and the private static methods here provide
 * sound, music, voice, vibration, settings and file services. Touch events from any thread are
 * queued under nativeMutex and drained by pumpEvents, which maps Android pointer ids onto four
 * fixed channel slots before calling touchDown, touchMove and touchUp. Sound effects go through a
 * SoundPool keyed by game sound number, while music and voice each use a MediaPlayer created on a
 * low-priority worker thread. Voice clips play one at a time through voiceQueue and the
 * voiceChannelOccupied flag. Raw resources and internal files are copied into direct ByteBuffers,
 * and the newest one stays referenced in gcBlocker until releaseForGC. Each audio and vibration
 * feature is gated by a bit of options.
 */
package com.solralix.spacesim;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class NativeInterface
{
    static {
        // Runs when the class is first initialized, so the library (libnative.so on Android) is
        // bound before any native method below can be invoked.
        System.loadLibrary("native");
    }

    // implemented in the native library
    public static native void cleanUp();
    public static native void graphicsInit(int w, int h);
    public static native void gameInit();
    public static native void step();
    public static native void setOptions(int options);

    /**
     * The third argument receives a channel index from 0 to MAX_CHANNELS-1 chosen in pumpEvents,
     * not the Android pointer id.
     */
    public static native void touchDown(int x, int y, int pointerID);

    /**
     * Unlike touchDown and touchUp, the channel index comes first here and the coordinates follow.
     */
    public static native void touchMove(int pointer, int x, int y);

    public static native void touchUp(int x, int y, int pointerID);

    public static native void backPress();


    /**
     * Holds raw MotionEvents between queueEvent and pumpEvents; every add and poll is done while
     * holding nativeMutex.
     */
    private static Queue<MotionEvent> queue = new LinkedList<MotionEvent>();
    /**
     * Guarded by its own monitor rather than nativeMutex, because playVoice and pumpEvents
     * synchronize on the queue itself.
     */
    private static Queue<String> voiceQueue = new LinkedList<String>();
    /**
     * Maps a game sound number to the sample ID that SoundPool.load returned for it; playSound,
     * playContinousSound and unloadSound look numbers up here.
     */
    private static HashMap<Integer, Integer> soundIDMap = new HashMap<Integer, Integer>();
    /**
     * Up to 10 streams at once on the music stream type; static initializers run in textual order,
     * so this exists before the listener is attached in the block below.
     */
    private static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    /**
     * Volatile because the SoundPool callback thread writes it while loadSound spins reading it on
     * another thread.
     */
    private static volatile boolean finishedLoadingSound = false;
    public static String currentMusic = null;
    /**
     * Bit mask read by the playback and vibration methods; bits 0x4, 0x8, 0x10 and 0x20 are
     * tested.
     */
    public static int options;

    private static final int MAX_CHANNELS = 4;
    /**
     * One slot that ties an Android pointer id to a fixed index passed to native code; id is only
     * meaningful while active is true, since stale ids are left in place after release.
     */
    private static class InputChannel
    {
        boolean active;
        int id;
    }
    private static InputChannel[] channels = new InputChannel[MAX_CHANNELS];

    public static final Object nativeMutex;
    static
    {
        //Initialize sound pool:
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                // Set for any sampleId and any status, so the wait in loadSound ends after every
                // completion callback, including a failed load.
                finishedLoadingSound = true;
            }
        });

        //Initialize mutex:
        nativeMutex = new Object();

        //Initialize input channels:
        for(int i=0; i<MAX_CHANNELS; i++)
        {
            // Each slot starts inactive with id 0.
            channels[i] = new InputChannel();
        }
    }

    /**
     * Strong reference to the most recent direct buffer from loadFile or readInternalFile; each
     * new load replaces it, so at most one such buffer is pinned here at a time.
     */
    private static ByteBuffer gcBlocker = null;

    /**
     * Drops the reference to the last loaded direct buffer so it can be garbage collected.
     */
    private static void releaseForGC()
    {
        gcBlocker = null;
        Log.d("Fortress", "DIRECT BUFFER RELEASED FOR GARBAGE COLLECTION");
    }

    /**
     * Queues an input event that is processed in the native update step.
     */
    public static void queueEvent(MotionEvent event)
    {
        // Same lock that pumpEvents holds while polling, so adds and polls never run on the
        // LinkedList at the same moment.
        synchronized (nativeMutex)
        {
            queue.add(event);
        }
    }

    /**
     * The media player objects.
     */
    public static MediaPlayer musicMediaPlayer;
    /**
     * Assigned from the voice worker thread in pumpEvents and released by playMusic or pause.
     */
    private static MediaPlayer voiceMediaPlayer;
    /**
     * Set true in pumpEvents when a voice thread is started and cleared by the player's completion
     * listener or when playMusic discards the voice player; while true no new voice clip starts.
     */
    private static boolean voiceChannelOccupied = false;

    /**
     * Releases the media player objects and cleans up the native side.
     */
    public static void pause()
    {
        // Both players are released before cleanUp runs on the native side.
        if(voiceMediaPlayer != null)
        {
            voiceMediaPlayer.release();
        }
        if(musicMediaPlayer != null)
        {
            musicMediaPlayer.release();
        }
        cleanUp();
    }

    /**
     * Shows the settings menu on the UI thread.
     */
    private static void showOptions()
    {
        // Posted to the main thread because showOptions on the activity touches UI; the caller
        // returns without waiting for it.
        EntryActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ((EntryActivity)EntryActivity.instance).showOptions();
            }});
    }

    /**
     * This method loads a sound effect into RAM.
     */
    private static void loadSound(int soundNumber)
    {
        Log.d("Fortress", "LOAD SOUND " + soundNumber + " CALLED!");
        // Cleared before load so that an earlier completion cannot end the wait below too early.
        finishedLoadingSound = false;
        // The raw resource is named after the number, e.g. sound 7 resolves to raw/snd7.
        String soundName = "snd" + soundNumber;
        int soundResID = EntryActivity.instance.getResources().getIdentifier(soundName, "raw", "com.solralix.spacesim");
        int platformSoundID = soundPool.load(EntryActivity.instance, soundResID, 1);
        soundIDMap.put(soundNumber, platformSoundID);
        // Blocks the calling thread, yielding, until the completion listener fires for this load.
        while(!finishedLoadingSound)
        {
            Thread.yield();
        }
        Log.d("Fortress", "LOAD SOUND COMPLETE!");
    }

    private static void unloadSound(int soundNumber)
    {
        Log.d("Fortress", "UNLOAD SOUND " + soundNumber + " CALLED!");
        // The map entry is removed after unloading, so the number must be loaded again before
        // playSound can use it.
        int platformSoundID = soundIDMap.get(soundNumber);
        soundPool.unload(platformSoundID);
        soundIDMap.remove(soundNumber);
    }

    /**
     * This method starts the playback of a sound effect.
     */
    private static void playSound(int soundNumber)
    {
        if((options & 0x20) != 0)
        {
            AudioManager mgr = (AudioManager) EntryActivity.instance.getSystemService(Context.AUDIO_SERVICE);
            // Volume is the music stream's current level over its maximum, e.g. 6 of 15 gives 0.4,
            // applied to both left and right.
            float soundVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            soundVolume /= mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int platformSoundID = soundIDMap.get(soundNumber);
            // Priority 1, loop 0 so the sample plays once, and playback rate 1.
            soundPool.play(platformSoundID, soundVolume, soundVolume, 1, 0, 1);
        }
    }

    /**
     * Stream ID of the looping effect, or -1 when none is playing; only one continuous sound can
     * run at a time.
     */
    private static int continousSoundStreamID = -1;
    private static void playContinousSound(int soundNumber)
    {
        if((options & 0x20) != 0)
        {
            // While a stream ID is held, further calls are ignored even for a different sound
            // number.
            if(continousSoundStreamID == -1)
            {
                AudioManager mgr = (AudioManager) EntryActivity.instance.getSystemService(Context.AUDIO_SERVICE);
                float soundVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                soundVolume /= mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int platformSoundID = soundIDMap.get(soundNumber);
                // A loop count of -1 makes SoundPool repeat the sample until stopContinousSound
                // stops it.
                continousSoundStreamID = soundPool.play(platformSoundID, soundVolume, soundVolume, 1, -1, 1);
            }
        }
    }
    private static void stopContinousSound()
    {
        soundPool.stop(continousSoundStreamID);
        // Resetting to -1 lets the next playContinousSound call start a new stream.
        continousSoundStreamID = -1;
    }

    private static void vibrationPulse()
    {
        if((options & 0x4) != 0)
        {
            Vibrator vibrator = (Vibrator) EntryActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
            // A single 100-millisecond pulse.
            vibrator.vibrate(100);
        }
    }

    /**
     * Queues a voice sample for playback. The playback itself is started from pumpEvents().
     */
    private static void playVoice(String resourceName)
    {
        // With bit 0x10 clear the clip is dropped, not queued for later.
        if((options & 0x10) != 0)
        {
            synchronized (voiceQueue)
            {
                voiceQueue.add(resourceName);
            }
        }
    }

    public static void playMusic(final String resourceName)
    {
        // Recorded before the option check, so it names the last requested track even when music
        // is switched off.
        currentMusic = resourceName;
        if ((NativeInterface.options & 0x8) != 0)
        {
            Thread mediaThread = new Thread()
            {
                @Override
                public void run()
                {
                    setPriority(Thread.MIN_PRIORITY);
                    // The resource lookup runs outside the lock; only the player swap below holds
                    // nativeMutex.
                    int resourceIdentifier = EntryActivity.instance.getResources().getIdentifier(resourceName, "raw", "com.solralix.spacesim");
                    synchronized (nativeMutex)
                    {
                        // Both the old music player and any voice player are released first, and
                        // the voice flag is cleared so queued voices can start again later.
                        if(musicMediaPlayer != null)
                        {
                            musicMediaPlayer.release();
                            musicMediaPlayer = null;
                        }
                        if(voiceMediaPlayer != null)
                        {
                            voiceMediaPlayer.release();
                            voiceMediaPlayer = null;
                            voiceChannelOccupied = false;
                        }
                        musicMediaPlayer = MediaPlayer.create(EntryActivity.instance, resourceIdentifier);
                        musicMediaPlayer.setLooping(true);
                        // Music loops at a fixed 0.15 volume on both channels.
                        musicMediaPlayer.setVolume(0.15f, 0.15f);
                        musicMediaPlayer.start();
                    }
                }
            };
            mediaThread.start();
        }
        else
        {
            // With bit 0x8 clear, a request for music instead stops whatever is playing.
            stopMusic();
        }
    }

    public static void stopMusic()
    {
        synchronized (nativeMutex)
        {
            if (musicMediaPlayer != null)
            {
                musicMediaPlayer.release();
                musicMediaPlayer = null;
            }
        }
    }

    /**
     * Loads a raw resource completely into RAM and provides the data to C through a direct buffer.
     * @param resourceName The name of the raw resource
     * @return A direct buffer holding the resource data
     */
    private static ByteBuffer loadFile(final String resourceName)
    {
        // Posted asynchronously, so the file is read on the calling thread without waiting for the
        // dialog text to change.
        EntryActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ProgressDialog mSplashDialog = ((EntryActivity)EntryActivity.instance).mSplashDialog;
                if (mSplashDialog != null && mSplashDialog.isShowing())
                {
                    mSplashDialog.setMessage("Loading, please wait...\nraw/" + resourceName);
                }
            }});

        ByteArrayOutputStream bytesAvailable = null;
        try
        {
            int resourceIdentifier = EntryActivity.instance.getResources().getIdentifier(resourceName, "raw", "com.solralix.spacesim");
            InputStream stream = EntryActivity.instance.getResources().openRawResource(resourceIdentifier);
            // available() only sizes the output stream initially; the loop reads one byte at a
            // time until -1, with BufferedInputStream keeping those single-byte reads cheap.
            bytesAvailable = new ByteArrayOutputStream(stream.available());
            BufferedInputStream in = new BufferedInputStream(stream);
            int nextByte;
            while((nextByte = in.read()) != -1)
            {
                bytesAvailable.write(nextByte);
            }
            in.close();
        }
        catch(IOException e)
        {
            Log.d("Fortress", "Failed to read file." + e);
        }
        byte[] dataArray = bytesAvailable.toByteArray();
        int dataSize = dataArray.length;
        // A direct buffer gives native code a fixed memory address; after put its position equals
        // its capacity, e.g. a 1024-byte resource leaves position 1024.
        ByteBuffer realBuffer = ByteBuffer.allocateDirect(dataSize);
        Log.d("Fortress", "JAVA LOAD FILE, ALLOCATED A " + dataSize + " BYTE DIRECT BUFFER.");
        realBuffer.put(dataArray);
        // Kept referenced here so the buffer is not collected while native code may still hold its
        // address.
        gcBlocker = realBuffer;
        return realBuffer; //Kept alive until releaseForGC() is called.
    }

    /**
     * Writes capacity() bytes using relative get(), so it reads from the buffer's current position
     * onward; the buffer must sit at position 0 with all capacity bytes remaining. MODE_PRIVATE
     * replaces any existing file of that name.
     */
    private static void writeInternalFile(String fileName, ByteBuffer data)
    {
        try
        {
            FileOutputStream fos = EntryActivity.instance.openFileOutput(fileName, Context.MODE_PRIVATE);
            for(int i=0; i<data.capacity(); i++)
            {
                fos.write(data.get());
            }
            fos.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns the whole file in a direct buffer; on any IOException, including a missing file, it
     * returns a zero-capacity direct buffer and leaves gcBlocker unchanged.
     */
    private static ByteBuffer readInternalFile(String fileName)
    {
        ByteArrayOutputStream bytesAvailable = null;
        byte[] dataArray;
        try
        {
            InputStream in = EntryActivity.instance.openFileInput(fileName);
            bytesAvailable = new ByteArrayOutputStream(in.available());
            int nextByte;
            while((nextByte = in.read()) != -1)
            {
                bytesAvailable.write(nextByte);
            }
            in.close();
            dataArray = bytesAvailable.toByteArray();
            bytesAvailable.close();
        }
        catch(IOException e)
        {
            Log.d("Fortress", "Failed to read file." + e);
            return ByteBuffer.allocateDirect(0);
        }

        int dataSize = dataArray.length;
        ByteBuffer realBuffer = ByteBuffer.allocateDirect(dataSize);
        Log.d("Fortress", "JAVA LOAD FILE, ALLOCATED A " + dataSize + " BYTE DIRECT BUFFER.");
        realBuffer.put(dataArray);
        gcBlocker = realBuffer;
        return realBuffer;
    }

    /**
     * Handles queued input events and starts playback of the next voice sample when the voice channel is free.
     */
    private static void pumpEvents()
    {
        ///Thread management of the voice queue:
        synchronized(voiceQueue)
        {
            // Checked and set under the queue lock, so a second pumpEvents call cannot start
            // another voice thread before the first one finishes.
            if(!voiceQueue.isEmpty() && !voiceChannelOccupied)
            {
                voiceChannelOccupied = true;
                Thread mediaThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        setPriority(Thread.MIN_PRIORITY);
                        String resourceName;
                        synchronized (voiceQueue)
                        {
                            // Polled again on the worker thread; the null check below covers an
                            // empty queue by the time this runs.
                            resourceName = voiceQueue.poll();
                        }
                        if(resourceName != null)
                        {
                            int resourceIdentifier = EntryActivity.instance.getResources().getIdentifier(resourceName, "raw", "com.solralix.spacesim");
                            voiceMediaPlayer = MediaPlayer.create(EntryActivity.instance, resourceIdentifier);
                            voiceMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                            {
                                @Override
                                public void onCompletion(MediaPlayer mp)
                                {
                                    // Releases the finished player and frees the channel so the
                                    // next pumpEvents call can start the next voice.
                                    mp.release();
                                    // Clearing the flag lets the next pumpEvents call start the
                                    // next queued clip.
                                    voiceChannelOccupied = false;
                                }
                            });
                            voiceMediaPlayer.start();
                        }
                    }
                };
                mediaThread.start();
            }
        }

        //Touch & motion events:
        MotionEvent event;
        // Events are polled one at a time under the lock and handled outside it, so queueEvent can
        // keep adding during dispatch; the loop stops only once the queue is empty.
        synchronized(nativeMutex)
        {
            event = queue.poll();
        }
        while(event != null)
        {
            // A first finger takes the lowest free channel; if all four are active the pointer is
            // ignored and later moves for it are not forwarded.
            if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                int pointerindex = event.getActionIndex();
                int freechannel = -1;
                for(int i=0; i<MAX_CHANNELS; i++)
                {
                    if(!channels[i].active)
                    {
                        freechannel = i;
                        break;
                    }
                }
                if(freechannel != -1)
                {
                    channels[freechannel].active = true;
                    channels[freechannel].id = event.getPointerId(pointerindex);
                    touchDown((int)event.getX(pointerindex), (int)event.getY(pointerindex), freechannel);
                }
            }
            else if(event.getActionMasked() == MotionEvent.ACTION_UP)
            {
                // Matches both id and active, because released slots keep their old id; e.g. slot
                // 0 released with id 2 is not matched by a later pointer with id 2 unless
                // reactivated.
                int pointerindex = event.getActionIndex();
                int id = event.getPointerId(pointerindex);
                int whichchannel = -1;
                for(int i=0; i<MAX_CHANNELS; i++)
                {
                    if(channels[i].id == id && channels[i].active)
                    {
                        whichchannel = i;
                        break;
                    }
                }
                if(whichchannel != -1)
                {
                    channels[whichchannel].active = false;
                    touchUp((int)event.getX(pointerindex), (int)event.getY(pointerindex), whichchannel);
                }
            }
            else if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
            {
                // Same allocation as ACTION_DOWN, but for an extra finger at the event's action
                // index.
                int pointerindex = event.getActionIndex();
                int freechannel = -1;
                for(int i=0; i<MAX_CHANNELS; i++)
                {
                    if(!channels[i].active)
                    {
                        freechannel = i;
                        break;
                    }
                }
                if(freechannel != -1)
                {
                    channels[freechannel].active = true;
                    channels[freechannel].id = event.getPointerId(pointerindex);
                    touchDown((int)event.getX(pointerindex), (int)event.getY(pointerindex), freechannel);
                }
            }
            else if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
            {
                int pointerindex = event.getActionIndex();
                int id = event.getPointerId(pointerindex);
                int whichchannel = -1;
                for(int i=0; i<MAX_CHANNELS; i++)
                {
                    if(channels[i].id == id && channels[i].active)
                    {
                        whichchannel = i;
                        break;
                    }
                }
                if(whichchannel != -1)
                {
                    channels[whichchannel].active = false;
                    touchUp((int)event.getX(pointerindex), (int)event.getY(pointerindex), whichchannel);
                }
            }
            else if(event.getActionMasked() == MotionEvent.ACTION_MOVE)
            {
                //Verify channels:
                for(int i=0; i<MAX_CHANNELS; i++)
                {
                    // First pass: any active channel whose pointer id no longer appears in the
                    // move event gets a synthetic touchUp at (0, 0), e.g. channel 1 holding id 3
                    // while the event carries ids 0 and 1.
                    if(channels[i].active)
                    {
                        boolean stillDown = false;
                        // Only the first MAX_CHANNELS pointers of the event are examined here and
                        // in the next pass.
                        for(int j=0; j<event.getPointerCount() && j < MAX_CHANNELS; j++)
                        {
                            if(event.getPointerId(j) == channels[i].id)
                            {
                                stillDown = true;
                            }
                        }
                        if(!stillDown)
                        {
                            channels[i].active = false;
                            touchUp(0, 0, i);
                            Log.d("Fortress", "Touch UP apparently lost. Compensating.");
                        }
                    }
                }
                // Second pass: a pointer in the event that no active channel tracks gets a
                // synthetic touchDown on a free channel; the log line is written even when no
                // channel is free.
                for(int j=0; j<event.getPointerCount() && j < MAX_CHANNELS; j++)
                {
                    boolean isTracked = false;
                    for(int i=0; i<MAX_CHANNELS; i++)
                    {
                        if(channels[i].active)
                        {
                            if(event.getPointerId(j) == channels[i].id)
                            {
                                isTracked = true;
                            }
                        }
                    }
                    if(!isTracked)
                    {
                        int freechannel = -1;
                        for(int i=0; i<MAX_CHANNELS; i++)
                        {
                            if(!channels[i].active)
                            {
                                freechannel = i;
                                break;
                            }
                        }
                        if(freechannel != -1)
                        {
                            channels[freechannel].active = true;
                            channels[freechannel].id = event.getPointerId(j);
                            touchDown((int)event.getX(j), (int)event.getY(j), freechannel);
                        }
                        Log.d("Fortress", "Touch DOWN apparently lost. Compensating.");
                    }
                }
                //Forward the movement of every tracked pointer:
                for(int i=0; i<event.getPointerCount(); i++)
                {
                    // Third pass: each pointer with an active channel gets touchMove with its
                    // coordinates.
                    int id = event.getPointerId(i);
                    int whichchannel = -1;
                    for(int j=0; j<MAX_CHANNELS; j++)
                    {
                        if(channels[j].id == id && channels[j].active)
                        {
                            whichchannel = j;
                            break;
                        }
                    }
                    if(whichchannel != -1)
                    {
                        // Casting truncates toward zero, e.g. 123.7 becomes 123.
                        int x = (int)event.getX(i);
                        int y = (int)event.getY(i);
                        touchMove(whichchannel, x, y);
                    }
                }
            }
            else if(event.getAction() == -1) //Back press
            {
                // An action value of -1 is not an Android MotionEvent action; queued events
                // carrying it are treated as a back press.
                backPress();
            }
            else
            {
                // Any other action, such as ACTION_CANCEL, is logged and dropped; channels stay
                // active until a later up or move reconciles them.
                Log.d("Fortress", "UNKNOWN TOUCHEVENT\n" + event.getAction());
            }

            synchronized(nativeMutex)
            {
                event = queue.poll();
            }
        }
    }
}
