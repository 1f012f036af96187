/*
 * Hosts the game. On create it shows a loading dialog, reads a saved int bit mask of options from
 * the private file "options" (or uses a default if that fails), and passes it to NativeInterface.
 * Each resume adds a new OpenGLES20View to a FrameLayout, and each pause shuts the native side
 * down and ends the process. showOptions builds a scrolling dialog of checkboxes, one per bit of
 * NativeInterface.options, and each click changes that bit under NativeInterface.nativeMutex.
 * Dismissing the dialog writes the mask back to the file and pushes it to the native side.
 */
package com.solralix.spacesim;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EntryActivity extends Activity {    	    
    /**
     * Shown in onCreate and again on every onResume; nothing in this class dismisses it.
     */
    public ProgressDialog mSplashDialog;
    /**
     * Null before the first onResume and after each onPause, because a fresh view is built on
     * resume and dropped on pause.
     */
    private OpenGLES20View mView;
    private FrameLayout layout;
    /**
     * Set in onCreate and read by the options dialog's dismiss listener to open the options file;
     * it holds the most recently created activity.
     */
    public static Activity instance;

    @Override protected void onCreate(Bundle icicle) {
        instance = this;
        super.onCreate(icicle);        
        mSplashDialog = new ProgressDialog(this);
        mSplashDialog.setMessage("Loading, please wait...");
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
        layout = new FrameLayout(this);
        setContentView(layout);
        // Declared outside the try so the catch can close a stream that opened but failed while
        // reading.
        DataInputStream is = null;
        try {
        	is = new DataInputStream(openFileInput("options"));
        	// The file holds one big-endian int, the format written by the dismiss listener in
        	// showOptions; any bytes after the first four are ignored.
        	NativeInterface.options = is.readInt();
        	Log.d("Fortress", "Read options: " + NativeInterface.options);
        	is.close();
        } catch (IOException e) {
        	// Default when the file is missing or shorter than four bytes: 0x1fc =
        	// 0x4|0x8|0x10|0x20|0x40|0x80|0x100. So vibrator, music, voice over, sound effects,
        	// cockpit, backdrop and engine flares start on, and the other option bits start off.
        	NativeInterface.options = 0x1fc;
        	Log.d("Fortress", "Failed to read file." + e + "using default options: " + NativeInterface.options);
        	// An empty or cut short file throws after it is opened, so it is closed here.
        	if (is != null) {
        		try {
        			is.close();
        		} catch (IOException closeFailed) {
        		}
        	}
        }
        // Runs on both the read and the default path, so the native side gets a mask before
        // onResume makes the first view.
        NativeInterface.setOptions(NativeInterface.options);
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean ret;
    	// Returning true for back and menu consumes both keys, so Activity's default back handling
    	// does not run; menu is swallowed with no action.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// The back key is passed to the native side as an event with action -1
    		NativeInterface.queueEvent(MotionEvent.obtain(0, 0, -1, 0, 0, 0));
    		ret = true;
    	} else if (keyCode == KeyEvent.KEYCODE_MENU) {
    		ret = true;
    	} else {
    		ret = super.onKeyUp(keyCode, event);
    	}
    	return ret;
	}

    
	/**
	 * Builds a vertical LinearLayout inside a ScrollView so all thirteen checkboxes can be reached
	 * on short screens.
	 */
	public void showOptions() {
		ScrollView sv = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setGravity(Gravity.FILL);
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);
		// Each block reads the shared mask under nativeMutex to set its box's initial state. Every
		// block that follows repeats this pattern with the next bit.
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Invert side/side steering");
	        if ((NativeInterface.options & 0x1) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	// Checking sets the bit with OR; for example, 0x1fc | 0x1 = 0x1fd.
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x1;
		            	} else {
		            		// XOR flips the bit. With the box and bit in step, the bit is set when
		            		// a click leaves the box unchecked, so it is cleared; for example,
		            		// 0x1fd ^ 0x1 = 0x1fc.
		            		NativeInterface.options ^= 0x1;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Invert up/down steering");
	        if ((NativeInterface.options & 0x2) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x2;
		            	} else {
		            		NativeInterface.options ^= 0x2;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Use vibrator");
	        if ((NativeInterface.options & 0x4) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x4;
		            	} else {
		            		NativeInterface.options ^= 0x4;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Music");
	        if ((NativeInterface.options & 0x8) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x8;
		            		// Playback restarts at once only if a track has been set; otherwise
		            		// only the bit changes, and the mask reaches the native side on
		            		// dismiss.
		            		if (NativeInterface.currentMusic != null) {
		            			NativeInterface.playMusic(NativeInterface.currentMusic);
		            		}
		            	} else {
		            		NativeInterface.options ^= 0x8;
		            		// Turning music off also stops playback immediately, instead of
		            		// waiting for the dialog to close.
		            		NativeInterface.stopMusic();
		            	}
	            	}
	            }

				
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Voice over");
	        if ((NativeInterface.options & 0x10) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x10;
		            	} else {
		            		NativeInterface.options ^= 0x10;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Sound effects");
	        if ((NativeInterface.options & 0x20) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x20;
		            	} else {
		            		NativeInterface.options ^= 0x20;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Draw cockpit");
	        if ((NativeInterface.options & 0x40) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x40;
		            	} else {
		            		NativeInterface.options ^= 0x40;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Draw backdrop");
	        if ((NativeInterface.options & 0x80) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x80;
		            	} else {
		            		NativeInterface.options ^= 0x80;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Draw engine flares");
	        if ((NativeInterface.options & 0x100) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x100;
		            	} else {
		            		NativeInterface.options ^= 0x100;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Aim assist");
	        if ((NativeInterface.options & 0x200) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x200;
		            	} else {
		            		NativeInterface.options ^= 0x200;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Show FPS");
	        if ((NativeInterface.options & 0x400) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x400;
		            	} else {
		            		NativeInterface.options ^= 0x400;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Colorblind mode");
	        if ((NativeInterface.options & 0x800) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x800;
		            	} else {
		            		NativeInterface.options ^= 0x800;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
		synchronized(NativeInterface.nativeMutex) {
			CheckBox cb = new CheckBox(this);
	        cb.setText("Flip UI left/right");
	        if ((NativeInterface.options & 0x1000) != 0)
	        	cb.setChecked(true);
	        else
	        	cb.setChecked(false);
	        cb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	synchronized(NativeInterface.nativeMutex) {
		            	if (((CheckBox) v).isChecked()) {
		            		NativeInterface.options |= 0x1000;
		            	} else {
		            		NativeInterface.options ^= 0x1000;
		            	}
	            	}
	            }
	        });
	        ll.addView(cb);
		}
        // Made cancelable so the back key closes it; cancelling a Dialog also dismisses it, so the
        // listener below runs on every close.
        Dialog d = new Dialog(this);
        d.setTitle("Options (scroll down for more):");
        d.setContentView(sv);
        d.setCancelable(true);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				synchronized(NativeInterface.nativeMutex) {
					try {
						// MODE_PRIVATE replaces the file's contents with just the four bytes of
						// the int, which is what onCreate reads back.
						DataOutputStream os = new DataOutputStream(EntryActivity.instance.openFileOutput("options", MODE_PRIVATE));
						Log.d("Fortress", "Writing options: " + NativeInterface.options);
						os.writeInt(NativeInterface.options);
						os.close();
					} catch (FileNotFoundException e) {
						// A failed write is only logged. The in-memory mask is still applied
						// below, so the change holds for this run but is not read back on the next
						// launch.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Pushed after saving and while still holding nativeMutex, so the native side
					// receives the mask as it stood when the dialog closed.
					NativeInterface.setOptions(NativeInterface.options);
				}
			}
		});
        d.show();
	}
    
    /**
     * Ends the session. Native state is cleaned up under nativeMutex, the GL view is paused and
     * removed, music stops, and System.exit ends the process, so coming back to the app starts
     * again from onCreate.
     */
    @Override protected void onPause() {
        super.onPause();
        synchronized(NativeInterface.nativeMutex) {
        	NativeInterface.cleanUp();
        }
        mView.onPause();
        layout.removeView(mView);
        mView = null;
        NativeInterface.stopMusic();
        System.exit(0);
    }

    /**
     * Builds a new GL view each time, because onPause discards the old one, and calls the view's
     * onResume after it is attached. It also shows the loading dialog again and keeps the screen
     * on while the window is visible.
     */
    @Override protected void onResume() {
        super.onResume();
        mView = new OpenGLES20View(getApplication());
        layout.addView(mView);
        mView.onResume(); 
        mSplashDialog.show();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
