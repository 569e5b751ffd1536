/*
 * Hosts the native game inside an SDL activity and layers the phone UI, co-op session handling and
 * an in-game store on top of it. In onCreate, launcher intent extras become process environment
 * variables and window flags before super.onCreate runs. After that the overlay views are built
 * and the shop loop and co-op tunnel start. The native menu-state bit flags, polled on the main
 * thread, decide when the touch controls appear, when the shop button shows, when orders are
 * fetched and when a co-op guest must leave. Background threads (coop-social, coop-follow and the
 * single shop executor) hand their results back through volatile fields, a concurrent map or
 * runOnUiThread. onDestroy stops these helpers and then ends the whole process.
 */
package ru.lornetec.anomaly;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;
import org.libsdl.app.SDLSurface;

public class GameActivity extends SDLActivity {
	/**
	 * Captured once when the class is initialised; note() prints every timestamp as seconds
	 * elapsed since this moment.
	 */
	private static final long t0 = SystemClock.uptimeMillis();
	/**
	 * Left empty, so orientation requests that arrive through this override have no effect in this
	 * activity.
	 */
	@Override public void setOrientationBis(int w, int h, boolean resizable, String hint) {
	}
	/**
	 * Stays null unless the launcher passes a crash_file extra, and in that case note() writes
	 * nothing.
	 */
	private static File activityLog;
	// lifecycle, focus and memory events to the activity log
	static synchronized void note(String line) {
		// A missing log turns every note() call into a no-op, so callers never need to check for
		// it.
		if (activityLog == null) return;
		// The file is reopened in append mode for each line, so lines survive a crash. For
		// example, 12340 ms after class load the prefix reads "  12.34". The method is
		// synchronized so lines from different threads do not interleave.
		try (FileWriter w = new FileWriter(activityLog, true))
				{ w.write(String.format(Locale.ROOT, "%7.2f %s\n", (SystemClock.uptimeMillis() - t0) / 1000f, line)); }
		catch (Exception ignored) {}
	}
	/**
	 * Rebuilt by makeControls(). The shop, overlay and pad-wheel code all check it for null
	 * because it is created only after the SDL layout exists.
	 */
	private TouchControls controls;
	private SquadHud squadHud;
	private InvOverlay inv;
	private TalkOverlay talk;
	/**
	 * Set by the overlay callbacks; overlayShown() hides the controls while either flag is true.
	 */
	private boolean invShown, talkShown;
	/**
	 * Background loop started in startCoop(). onDestroy and the tunnel callback interrupt it, and
	 * coopSocialStop ends it.
	 */
	private volatile Thread coopSocial;
	private volatile boolean coopSocialStop;
	private File perfFile;
	// coop session state
	volatile private boolean coopEnding;
	/**
	 * Volatile so the latest tunnel status and fighter count written by the tunnel callback are
	 * visible to readers on other threads, such as the CoopLog.status supplier.
	 */
	static volatile String coopState = "";
	static volatile int coopGuests; // fighters in the squad
	static native String nativeCoopStatus();
	static native byte[] nativeCoopChat(int last);
	static native void nativeCoopChatSend(String text);
	static String coopStatus() {
		// Any Throwable, such as an UnsatisfiedLinkError when the native method is not available,
		// becomes an empty status, so callers never have to catch anything.
		try { return nativeCoopStatus(); } catch (Throwable t) { return ""; }
	}
	static native String nativeMercStatus();
	static native void nativeMercCommand(int cmd);
	static native int nativeMercSquad();
	static String mercStatus() { try { return nativeMercStatus(); } catch (Throwable t) { return ""; } }
	static void mercCommand(int cmd) { try { nativeMercCommand(cmd); } catch (Throwable ignored) {} }
	/**
	 * A return of -1 marks a failed native call, so it can be told apart from a real squad value.
	 */
	static int mercSquad() { try { return nativeMercSquad(); } catch (Throwable t) { return -1; } }
	// coop tunnel through the relay
	private CoopTunnel coop;
	/**
	 * Written by the tunnel callback and read by the coop-social thread, which sends it as the
	 * "ready" field of each host heartbeat.
	 */
	private volatile boolean coopRelayOpen;
	/**
	 * Pad-wheel state: padWheelKey is the shoulder keycode being held (0 when none), and
	 * padWheelOpened records whether the hold timer actually opened the wheel.
	 */
	private boolean padWheelOpened;
	private int padWheelKey;
	/**
	 * A copy of the last joystick event taken while the wheel was open. It is replayed to the game
	 * when the wheel closes.
	 */
	private MotionEvent padLastMotion;
	/**
	 * Holds the controls' visibility from before an overlay hid them, or -1 when nothing is saved.
	 * Because it is saved only once, a second overlay opening does not overwrite it with
	 * INVISIBLE.
	 */
	private int overlayHiddenControls = -1;
	// rebuilt whenever the player picks another control scheme
	private void makeControls() {
		// The old view's visibility is carried over, so switching schemes does not reveal controls
		// that are hidden or gone.
		int vis = View.VISIBLE;
		if (controls != null) {
			vis = controls.getVisibility();
			// Any held touches are released before the old view goes, so no key stays pressed in
			// the game.
			controls.releaseAll();
			mLayout.removeView(controls);
		}
		Intent in = getIntent();
		controls = new TouchControls(this,
				in.getFloatExtra("look_sens", 1f),
				in.getFloatExtra("btn_scale", 1f),
				in.getFloatExtra("btn_alpha", 0.55f), true);
		// The new view calls this same method again when the scheme changes. Each call replaces
		// the previous view.
		controls.setOnSchemeChange(this::makeControls);
		controls.setVisibility(vis);
		mLayout.addView(controls, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// addView puts the new controls on top, so the HUD and the overlays are raised again to
		// stay above them.
		if (squadHud != null) squadHud.bringToFront();
		if (inv != null) inv.bringToFront();
		if (talk != null) talk.bringToFront();
	}
	// the floating pad hides while a full-screen window is up
	private void overlayShown() {
		if (controls == null) return;
		// If either window is open the pad and the squad HUD are hidden. They come back only when
		// both windows are closed.
		if (talkShown || invShown) {
			if (overlayHiddenControls < 0) overlayHiddenControls = controls.getVisibility();
			controls.setVisibility(View.INVISIBLE);
			if (squadHud != null) squadHud.setVisibility(View.INVISIBLE);
		} else {
			// Restores the saved visibility and clears the slot to -1, so the next overlay saves a
			// fresh value.
			if (overlayHiddenControls >= 0) controls.setVisibility(overlayHiddenControls);
			overlayHiddenControls = -1;
			if (squadHud != null) squadHud.setVisibility(View.VISIBLE);
		}
	}

	// step back to the classic in-engine windows
	void classicWindows() {
		// The preference is cleared first, so the next launch does not build the touch windows
		// again. The current overlays are switched off at once.
		getSharedPreferences("launcher", MODE_PRIVATE).edit()
				.putBoolean("touch_windows_on", false).apply();
		if (inv != null) inv.off();
		if (talk != null) talk.off();
		Lang.toast(this, "Окна как в оригинале. Вернуть: настройки → «Окна игры под телефон»", Toast.LENGTH_LONG).show();
	}

	// touch overlays for the talk and inventory windows
	private void makeOverlays() {
		// Each overlay reports its open or closed state through a callback. The callback updates
		// the matching flag and then re-evaluates whether the pad is visible.
		inv = new InvOverlay(this, on -> { invShown = on; overlayShown(); });
		mLayout.addView(inv, new ViewGroup.LayoutParams(-1, -1));
		inv.start();
		talk = new TalkOverlay(this, on -> { talkShown = on; overlayShown(); });
		mLayout.addView(talk, new ViewGroup.LayoutParams(-1, -1));
		talk.start();
	}

	@Override
	protected String[] getLibraries() {
		return new String[]{ "c++_shared", "SDL2", "main" };
	}
	@Override
	protected String[] getArguments() {
		// The args extra is split on runs of whitespace. For example, " -a  -b " gives ["-a",
		// "-b"], because trim removes the outer spaces and empty pieces are skipped.
		Intent in = getIntent();
		final List<String> args = new ArrayList<>();
		String extra = in.getStringExtra("args");
		if (extra != null)
			for (String a : extra.trim().split("\\s+"))
				if (!a.isEmpty()) args.add(a);
		return args.toArray(new String[0]);
	}

	@Override
	protected SDLSurface createSDLSurface(Context context) {
		SDLSurface surface = super.createSDLSurface(context);
		int sw = getIntent().getIntExtra("width", 0), sh = getIntent().getIntExtra("height", 0);
		// A fixed buffer size is set only when both dimensions are positive. Otherwise the surface
		// follows the view size.
		if (sw > 0 && sh > 0)
			surface.getHolder().setFixedSize(sw, sh);
		return surface;
	}

	static boolean isAdreno() {
		// Detection checks three things in order: kgsl device nodes, then on API 31 and later a
		// match on the SoC manufacturer string, and finally "qcom" in the hardware or board name.
		if (new File("/dev/kgsl-3d0").exists()
		    || new File("/sys/class/kgsl/kgsl-3d0").exists()) return true;
		if (Build.VERSION.SDK_INT >= 31 && Build.SOC_MANUFACTURER != null
		    && (Build.SOC_MANUFACTURER.equalsIgnoreCase("QTI")
		        || Build.SOC_MANUFACTURER.toLowerCase().contains("qualcomm"))) return true;
		return (Build.HARDWARE + " " + Build.BOARD).toLowerCase().contains("qcom");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// software UI rendering on Adreno unless the launcher asks for hw
		String uiRender = getIntent().getStringExtra("ui_render");
		String gpu = getIntent().getStringExtra("gpu");
		// && binds tighter than ||, so this reads as (gpu names the GPU family) || isAdreno(). The
		// device probe runs even when no gpu extra was passed.
		boolean adreno = gpu != null && gpu.contains("Adreno") || isAdreno();
		// An explicit "sw" or "hw" in ui_render wins. With no choice, or any other value,
		// rendering goes to software exactly when the GPU test above matched.
		boolean sw = "sw".equals(uiRender) || (!"hw".equals(uiRender) && adreno);
		// FLAG_HARDWARE_ACCELERATED is set only when UI rendering is not software.
		if (!sw) getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// diagnostic files live next to the crash file
		String crash = getIntent().getStringExtra("crash_file");
		if (crash != null) {
			File logDir = new File(crash).getParentFile();
			(activityLog = new File(logDir, "activity.txt")).delete();
			// The old crash file is removed, so any crash text found later belongs to this run.
			new File(crash).delete();
			installJavaCrashHandler(crash);
			try {
				// early engine log
				Os.setenv("XRAY_EARLY_LOG", new File(logDir, "early.txt").getAbsolutePath(), true);
				// texture cache in the app cache dir
				Os.setenv("XRAY_TEX_CACHE", new File(getCacheDir(), "textures").getAbsolutePath(), true);
				// per-frame trace
				Os.setenv("XRAY_FRAME_TRACE", new File(logDir, "frame_trace.txt").getAbsolutePath(), true);

				// engine status file
				File statusTxt = new File(logDir, "status.txt");
				statusTxt.delete();
				Os.setenv("XRAY_STATUS_FILE", statusTxt.getAbsolutePath(), true);

				// hang dump file
				File hangTxt = new File(logDir, "hang.txt");
				hangTxt.delete();
				Os.setenv("XRAY_HANG_FILE", hangTxt.getAbsolutePath(), true);

				// signal log
				File sigTxt = new File(logDir, "signals.txt");
				sigTxt.delete();
				Os.setenv("XRAY_SIGNAL_LOG", sigTxt.getAbsolutePath(), true);

				// loading stages
				File stagesTxt = new File(logDir, "stages.txt");
				stagesTxt.delete();
				Os.setenv("XRAY_STAGES_FILE", stagesTxt.getAbsolutePath(), true);

				// performance log
				File perfTxt = new File(logDir, "perf.txt");
				perfTxt.delete();
				Os.setenv("XRAY_PERF_FILE", perfTxt.getAbsolutePath(), true);
				perfFile = perfTxt;
				Telemetry.start(this, logDir);
			} catch (Exception ign) {}
			// Logged only when diagnostics are on, since note() is silent without activityLog.
			note("create, software ui=" + sw + ", gpu=" + gpu);
		}
		// A requested buffer size of 0 in either dimension means no cap. The surface and the
		// layout listener below then use the whole view.
		int capW = getIntent().getIntExtra("width", 0), capH = getIntent().getIntExtra("height", 0);
		try {
			// All environment variables are set before super.onCreate, so they are already in the
			// process environment when the native side starts.
			if (crash != null) Os.setenv("XRAY_CRASH_FILE", crash, true);
			if (crash != null) {
				Os.setenv("ALSOFT_LOGFILE", new File(new File(crash).getParentFile(), "openal.txt").getAbsolutePath(), true);
				Os.setenv("ALSOFT_LOGLEVEL", "3", true);
			}
			String fsltx = getIntent().getStringExtra("fsltx");
			if (fsltx != null) Os.setenv("XRAY_FSLTX", fsltx, true);
			// SDL's HIDAPI joystick driver stays off
			Os.setenv("SDL_JOYSTICK_HIDAPI", "0", true);
			// requested SDL buffer size
			Os.setenv("SDL_ANDROID_BUFFER_WIDTH", Integer.toString(capW), true);
			Os.setenv("SDL_ANDROID_BUFFER_HEIGHT", Integer.toString(capH), true);
			// OpenAL backend override from the launcher
			String drivers = getIntent().getStringExtra("audio_drivers");
			if (drivers != null) Os.setenv("ALSOFT_DRIVERS", drivers, true);
		} catch (Exception ignored) {}
		// A surface is reported as the device size only when a fixed buffer was requested. The
		// layout listener later sets this to true once it applies its own size.
		SDLSurface.sReportSurfaceAsDevice = (capW > 0 && capH > 0);
		// fullscreen from the very first frame, screen kept on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// API 30 and later allow drawing into the cutout on every edge, while 28–29 only allow the
		// short edges.
		if (Build.VERSION.SDK_INT >= 28) { // draw into the display cutout
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
				? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
				: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		super.onCreate(savedInstanceState);
		Lang.init(this);
		Lang.watch(getWindow().getDecorView());
		hideBars();
		// If the native libraries failed to load, or there is no SDL layout, no overlay or shop is
		// built, because they all attach to mLayout.
		if (mBrokenLibraries || mLayout == null) return;

		mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// size the SDL buffer to the view's aspect, capped at the requested height (0 = fill whole view)
		mSurface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// These start at the requested size, so a first layout that yields the same buffer is
			// treated as already applied.
			int lastW = capW;
			int lastH = capH;
			@Override public void onLayoutChange(View v, int l, int t, int r, int b,
					int ol, int ot, int orr, int ob) {
				int vw = r - l, vh = b - t;
				// Zero-sized layouts happen while the view is being set up and are ignored.
				if (vw <= 0 || vh <= 0) return;
				int tH = capH > 0 ? Math.min(capH, vh) : vh;
				// The width keeps the view's aspect at the target height and is rounded down to an
				// even value. For example, a 2340x1080 view capped at 700 gives
				// round(2340*700/1080) = 1517, which becomes 1516.
				int bW = Math.round(vw * (float) tH / vh) & ~1;
				// With no cap and no earlier size, a buffer equal to the full view needs no fixed
				// size, so the surface is left alone.
				if (lastW == 0 && lastH == 0 && bW == vw && tH == vh) return;
				if (bW == lastW && tH == lastH) return;
				lastW = bW;
				lastH = tH;
				try {
					Os.setenv("SDL_ANDROID_BUFFER_WIDTH", Integer.toString(bW), true);
					Os.setenv("SDL_ANDROID_BUFFER_HEIGHT", Integer.toString(tH), true);
				} catch (Exception ignored) {}
				SDLSurface.sReportSurfaceAsDevice = true;
				note("buffer " + bW + "x" + tH + " for view " + vw + "x" + vh);
				// The new size is also passed to SDL through the environment above, so the native
				// side and the surface holder agree on it.
				mSurface.getHolder().setFixedSize(bW, tH);
			}
		});
		makeControls();
		// The squad HUD and the co-op chat exist only when the squad_hud preference is on. Both
		// share one predicate: pad visible, no shop open and no layout editing.
		if (getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("squad_hud", true)) {
			squadHud = new SquadHud(this, () -> controls != null
					&& controls.getVisibility() == View.VISIBLE && shopView == null
					&& !controls.isEditing());
			mLayout.addView(squadHud, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			squadHud.start();
			CoopChat chat = new CoopChat(this, squadHud, () -> controls != null
					&& controls.getVisibility() == View.VISIBLE && shopView == null
					&& !controls.isEditing());
			mLayout.addView(chat, new ViewGroup.LayoutParams(-1, -1));
			chat.start();
		}
		// touch talk and inventory windows are opt-in
		if (getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("touch_windows_on", false))
			makeOverlays();

		mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override public void surfaceCreated(SurfaceHolder h) { note("surfaceCreated"); }
			@Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
				note("surfaceChanged " + w + "x" + ht + " format " + f); }
			@Override public void surfaceDestroyed(SurfaceHolder h) { note("surfaceDestroyed"); }
		});
		// controls hidden by default: shown once the game says it's ready, or after a minute
		controls.setVisibility(View.GONE);
		long shownAt = SystemClock.uptimeMillis();
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			@Override public void run() {
				boolean show = false;
				// The pad is shown once the cursor is visible or menu bit 2 is set. A failed
				// native call counts as not ready.
				try { show = nativeCursorVisible() || (nativeMenuState() & 2) != 0; }
				catch (Throwable ignored) {}
				// Checks every 500 ms after a first delay of 1.5 s. The pad is forced on 60 s
				// after onCreate even if the game never reports ready.
				if (show || SystemClock.uptimeMillis() - shownAt > 60_000) {
					if ((talk != null && talk.showing()) || (inv != null && inv.showing())) {
						// If a touch window is open, showing the pad now would cover it. Storing 0
						// (View.VISIBLE) lets overlayShown() reveal the pad when the window
						// closes.
						overlayHiddenControls = 0;
					} else {
						controls.setVisibility(View.VISIBLE);
					}
				} else h.postDelayed(this, 500);
			}
		}, 1500);
		// beta credits overlay
		String ver = ""; try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
		// Crash reports count as enabled only when the stored value is exactly 1.
		boolean crashReports = getSharedPreferences("launcher", MODE_PRIVATE).getInt("reports", 0) == 1;
		mLayout.addView(new BetaCredits(this, ver, crashReports), new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setupShop();
		startCoop();
	}

	@Override
	protected void onStart() {
		// coop sessions count as focused from the start
		if (getIntent().getStringExtra("coop_role") != null) mHasFocus = true;
		super.onStart();
	}

	private void startCoop() {
		Intent in = getIntent();
		String role = in.getStringExtra("coop_role"), room = in.getStringExtra("coop_room");
		// Without both a role and a room there is no co-op session, and none of the tunnel,
		// logging or social threads start.
		if (role == null || room == null) return;
		note("coop: " + role + " room " + room);
		String relay = in.getStringExtra("coop_relay");
		if (relay == null) relay = "relay.example:5450";
		// The relay is split at its last colon. For example, "name:7000" gives host "name" and
		// port 7000. A value with no colon, or with the colon at index 0, is used whole as the
		// host on port 5450.
		int c = relay.lastIndexOf(':');
		String host = c > 0 ? relay.substring(0, c) : relay;
		int port = c > 0 ? Integer.parseInt(relay.substring(c + 1)) : 5450;
		// Any role other than "host" is treated as a guest.
		boolean isHost = "host".equals(role), guest = !isHost;

		// live diagnostics of the coop session
		if (in.getStringExtra("coop_key") != null) {
			// Diagnostics and the keep-alive run only for keyed sessions, which are the same
			// sessions that start the social thread further down.
			String sd = in.getStringExtra("shop_dir");
			CoopLog.start(this, sd == null ? null : new File(sd),
					activityLog == null ? null : activityLog.getParentFile(),
					in.getStringExtra("crash_file"), room, role, relay);
			CoopKeepAlive.start(this, isHost);
		}

		coop = new CoopTunnel(this, "host".equals(role), host, port, room,
				in.getStringExtra("coop_key"), (st, n) -> {
			// The comparison is made before the fields are overwritten, so changed reflects the
			// difference from the previous report.
			boolean changed = !st.equals(coopState) || n != coopGuests;
			coopState = st;
			coopGuests = n;
			// host: the relay counts as open while the squad is open or has fighters
			if (!guest) {
				boolean open = st.startsWith("Отряд открыт") || st.startsWith("Боец") || n > 0;
				if (open != coopRelayOpen) {
					coopRelayOpen = open;
					// Interrupting the social thread wakes it from its one-second sleep, so it
					// posts a heartbeat with the new ready flag straight away.
					if (coopSocial != null) coopSocial.interrupt(); // report the change right now
				}
			}
			if (changed) {
				note("coop: " + st + " (" + n + ")");
				CoopLog.ev("состояние: " + st + " (бойцов " + n + ")");
			}
			// follower ending check
			String reason = null;
			// Only guests map these four states to an ending reason. For the host, every status
			// just updates the state above.
			if (guest) {
				if ("Связь с отрядом потеряна".equals(st))
					reason = "Командир вышел из игры или пропала связь — отряд распущен.";
				else if ("Отряд закрыт".equals(st))
					reason = "Командир распустил отряд, пока вы входили в Зону.";
				else if ("Отряд уже полный".equals(st))
					reason = "В отряде уже три сталкера — мест нет.";
				else if ("Нет доступа к отряду".equals(st))
					reason = "Отряд не пустил: приглашение устарело. Вступите заново в «Сталкерах».";
			}
			// A lost link does not end a guest's session at once. The game may still be following
			// the host, so this thread decides, and the method returns before the reason is
			// applied.
			if ("Связь с отрядом потеряна".equals(st) && guest) {
				String lostReason = reason;
				new Thread(() -> {
					// For up to 15 s, checking every 500 ms, the thread waits for either the
					// following bit (4) or the host-quit bit (8) to appear.
					long deadline = System.currentTimeMillis() + 15000;
					while (!coopFollowing() && !coopHostQuit() && System.currentTimeMillis() < deadline) {
						try { Thread.sleep(500); } catch (InterruptedException e) { return; }
					}
					// While the game is still following, the state is checked every 2 s. If
					// following stops by itself, the thread ends quietly and the session is kept.
					if (coopFollowing()) {
						long followStart = System.currentTimeMillis();
						do {
							// The session is ended if another path already started ending it, or
							// after 240 s of following. In both cases the game must still be
							// following at that moment for the message to be sent.
							if (coopEnding || System.currentTimeMillis() - followStart >= 240_000) {
								if (coopFollowing()) coopEnded("Не удалось вернуться к командиру — отряд распущен.");
								return;
							}
							try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
						} while (coopFollowing());
					} else {
						// If the game never started following within 15 s, the message depends on
						// the host-quit bit. Otherwise the lost-connection reason computed earlier
						// is used.
						coopEnded(coopHostQuit()
								? "Командир вышел из игры — отряд распущен."
								: lostReason);
					}
				}, "coop-follow").start();
				return;
			}
			if (reason != null) coopEnded(reason);
		});

		// The tunnel treats the game as ready whenever menu bit 2 is set. A failed native call
		// means not ready.
		coop.ready = () -> {
			try { return (nativeMenuState() & 2) != 0; } catch (Throwable t) { return false; }
		};
		// A final local copy of coop is taken, so the status supplier keeps a fixed reference to
		// this tunnel.
		CoopTunnel ref = coop;
		CoopLog.status = () -> {
			int mst = -1; try { mst = nativeMenuState(); } catch (Throwable ignored) {}
			return "роль: " + role + ", состояние: " + coopState
					+ ", бойцов: " + coopGuests + ", меню движка: " + mst
					+ "\nтуннель: " + ref.stats()
					+ "\nотряд в игре:\n" + coopStatus();
		};
		coop.start();
		if (in.getStringExtra("coop_key") != null) {
			// host heartbeat and squad portraits over the social api
			String sd = in.getStringExtra("shop_dir");
			// For keyed sessions, this loop refreshes the squad portraits about once a minute
			// until coopSocialStop is set. Each pass starts with a heartbeat when this device is
			// the host.
			coopSocial = new Thread(() -> {
				SocialApi.init(this, sd == null ? null : new File(sd));
				while (!coopSocialStop) {
					if (isHost) {
						try { SocialApi.post("coop",
								SocialApi.body("action", "beat", "ready", coopRelayOpen)); }
						catch (Exception ignored) {}
					}
					try {
						// The portrait map is filled from the reply's "mine" object. The host
						// entry and every member map their nick to a portrait number, which
						// defaults to 1 when absent.
						ShopApi.Reply r = SocialApi.get("coop?me=" + SocialApi.id(this) + "&g=anomaly");
						JSONObject mine = r != null && r.ok()
								? r.body.optJSONObject("mine") : null;
						if (mine != null) {
							JSONObject hostEntry = mine.optJSONObject("host");
							if (hostEntry != null)
								coopPortraits.put(hostEntry.optString("nick"), hostEntry.optInt("portrait", 1));
							JSONArray list = mine.optJSONArray("members");
							if (list != null)
								for (int i = 0; i < list.length(); i++)
									coopPortraits.put(list.optJSONObject(i).optString("nick"),
											list.optJSONObject(i).optInt("portrait", 1));
						}
					} catch (Exception ignored) {}
					// The minute-long pause is made of 60 one-second sleeps, so a stop request is
					// noticed within about a second. An interrupt breaks out of the pause early,
					// and the loop continues unless it was asked to stop.
					for (int i = 0; i < 60 && !coopSocialStop; i++)
						try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
				}

				// After the loop ends, the thread announces that it is leaving the squad.
				// onDestroy waits up to 1.5 s for this to finish.
				try {
					SocialApi.post("coop", SocialApi.body("action", "leave"));
				} catch (Exception ignored) {}
			}, "coop-social");
			// The thread is a daemon, so it cannot keep the process alive on its own.
			coopSocial.setDaemon(true);
			coopSocial.start();
		}
	}

	/**
	 * Nick-to-portrait map shared between the coop-social thread, which writes it, and the UI,
	 * which reads it, hence a concurrent map.
	 */
	static final Map<String, Integer> coopPortraits = new ConcurrentHashMap<>();

	private static boolean coopFollowing() {
		// Bit 4 of the menu state means the game is following the host. A failed native call
		// counts as not following.
		try { return (nativeMenuState() & 4) != 0; } catch (Throwable t) { return false; }
	}
	private static boolean coopHostQuit() {
		try { return (nativeMenuState() & 8) != 0; } catch (Throwable t) { return false; }
	}

	private void coopEnded(String reason) {
		// Only the first call proceeds. The coop-follow thread and the tunnel callback may both
		// reach this method, and the launcher must open only once.
		if (coopEnding) return;
		coopEnding = true;
		CoopLog.ev("отряд распущен: " + reason);
		runOnUiThread(() -> {
			Intent i = new Intent(this, LauncherActivity.class);
			// These flags reuse an existing launcher instance and clear anything above it. The
			// reason travels in the coop_ended extra so the launcher can show it.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("coop_ended", reason);
			startActivity(i);
			finish();
		});
	}

	// in-game store: orders get downloaded here, delivered to the native
	// side and acknowledged back
	private ShopPage shop;
	private View shopView, shopPill;
	private TextView shopBalance;
	private File shopDir;
	private final Set<String> delivered = new HashSet<>();
	private final List<String> toAck = new ArrayList<>();
	private boolean fetching, acking;
	private ValueAnimator shopPillAnim;
	private final ExecutorService shopIo = Executors.newSingleThreadExecutor();
	private final Handler shopTick = new Handler(Looper.getMainLooper());
	private long lastFetch = -100000;

	private void setupShop() {
		// Without a shop_dir extra the shop is disabled completely. Neither the loop nor the
		// button starts.
		String dir = getIntent().getStringExtra("shop_dir");
		if (dir == null) return;
		shopDir = new File(dir);
		File deliveredFile = new File(shopDir, "delivered.txt");
		// delivered.txt holds one order id per line. Blank lines are skipped, so ids already
		// handed to the game survive a restart and are not delivered twice.
		if (deliveredFile.isFile()) try {
			for (String s : new String(Files.readAllBytes(deliveredFile.toPath()), "UTF-8").split("\n"))
				if (!s.trim().isEmpty()) delivered.add(s.trim());
		} catch (Exception ignored) {}
		// The shop loop runs even when the button is turned off in preferences, so finished orders
		// are still recorded and acknowledged.
		shopTick.postDelayed(shopLoop, 3000);
		boolean on = getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("pause_shop", true);
		if (!on) return;
		shopPill = makeShopButton();
		shopPill.setVisibility(View.GONE);
		float d = getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			Math.round(300 * d), Math.round(150 * d));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The negative margins push the button partly off screen, past the bottom-right corner.
		lp.rightMargin = Math.round(-8 * d); // ring centre at the screen corner
		lp.bottomMargin = Math.round(-6 * d);
		mLayout.addView(shopPill, lp);
	}

	// slides the shop button in or out
	private void setPill(boolean show) {
		// Asking for the state the button already has does nothing. This keeps the 700 ms loop
		// from restarting the slide animation.
		if (shopPill == null || show == (shopPill.getVisibility() == View.VISIBLE)) return;
		shopPill.animate().cancel();
		if (show) {
			shopPill.setVisibility(View.VISIBLE);
			shopPill.setAlpha(0f);
			shopPill.setTranslationX(getResources().getDisplayMetrics().density * -60f);
			shopPill.animate().alpha(1f).translationX(0f).setDuration(320)
				.setInterpolator(new DecelerateInterpolator(2f)).start();
			// The looping glow animation starts the first time the button appears and is cancelled
			// whenever it hides.
			if (shopPillAnim != null && !shopPillAnim.isStarted()) shopPillAnim.start();
			// Setting lastFetch far in the past makes the loop's 20 s check pass on its next run.
			lastFetch = -100000; // fetch fresh
		} else {
			shopPill.setVisibility(View.GONE);
			if (shopPillAnim != null) shopPillAnim.cancel();
		}
	}

	private View makeShopButton() {
		float dp = getResources().getDisplayMetrics().density;
		FrameLayout wrap = new FrameLayout(this);
		wrap.setClipChildren(false); wrap.setClipToPadding(false);
		// radial glow behind the plate
		View glow = new View(this);
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gd.setGradientRadius(150 * dp);
		gd.setColors(new int[]{0x88b64fee, 0x33b64fee, 0x00b64fee});
		glow.setBackground(gd);
		// Squashing the view vertically turns the round glow into a flat ellipse behind the plate.
		glow.setScaleY(0.5f); // oval, not a circle
		FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(Math.round(300 * dp), Math.round(300 * dp),
			Gravity.CENTER);
		wrap.addView(glow, glp);

		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setGravity(Gravity.END);
		col.setClipChildren(false);
		col.setClipToPadding(false);
		// balance sticker sits above the plate's corner as a bordered badge
		shopBalance = new TextView(this);
		shopBalance.setTypeface(SettingsWidgets.COND);
		shopBalance.setTextSize(13);
		shopBalance.setTextColor(0xffe2b8ff);
		shopBalance.setLetterSpacing(0.04f);
		GradientDrawable bb = new GradientDrawable();
		float br = 10 * dp;
		bb.setCornerRadius(br);
		bb.setColor(0xf0120a18);
		bb.setStroke(Math.max(1, Math.round(dp)), 0xccb64fee);
		shopBalance.setBackground(bb);
		// The right padding equals the corner radius, so the text stays clear of the rounded edge.
		shopBalance.setPadding(Math.round(9 * dp), Math.round(2 * dp), Math.round(br), Math.round(3 * dp));
		shopBalance.setRotation(-4);
		// The badge stays invisible until setShopBalance() receives a known balance. The first
		// successful fetch reveals it.
		shopBalance.setVisibility(View.INVISIBLE);
		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		blp.rightMargin = Math.round(18 * dp);
		blp.bottomMargin = Math.round(-9 * dp); // overlapped onto the plate
		shopBalance.setElevation(6 * dp);
		col.addView(shopBalance, blp);

		// "МАГАЗИН" plate
		FrameLayout plate = new FrameLayout(this);
		// The label is filled in below, so the slat is created with empty text.
		TextView btn = LauncherActivity.makeSlat(this, "", true, 54);
		Drawable plateBg = violetPlate();
		if (plateBg != null) btn.setBackground(plateBg);
		btn.setAllCaps(false);
		// token icon in front of the label
		SpannableStringBuilder magStr = new SpannableStringBuilder("●  МАГАЗИН");
		ShopPage.TokenDrawable magTok = new ShopPage.TokenDrawable();
		int magTokPx = Math.round(24 * dp);
		magTok.setBounds(0, 0, magTokPx, magTokPx);
		magStr.setSpan(new ShopPage.CenteredImageSpan(magTok), 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		btn.setText(magStr);
		btn.setTextSize(20);
		btn.setPadding(Math.round(40 * dp), Math.round(4 * dp), Math.round(40 * dp), Math.round(6 * dp));
		btn.setOnClickListener(v -> openShop());

		// shiny sweep — one light pass per 4 s cycle
		plate.addView(btn, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		View shine = new View(this);
		shine.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0x00ffffff, 0x88ffffff, 0x00ffffff}));
		shine.setRotation(18);
		shine.setTranslationX(-90 * dp);
		plate.addView(shine, new FrameLayout.LayoutParams(
			Math.round(36 * dp), Math.round(90 * dp), Gravity.CENTER_VERTICAL));
		float inset = 3 * dp;
		// The outline is inset by 3 dp and has 6 dp corners. Clipping to it keeps the sweeping
		// shine inside the plate.
		plate.setOutlineProvider(new ViewOutlineProvider() {
			@Override public void getOutline(View v, Outline o) {
				o.setRoundRect(Math.round(inset), Math.round(inset), Math.round(v.getWidth() - inset),
						Math.round(v.getHeight() - inset), 6 * dp); }
		});
		plate.setClipToOutline(true);
		plate.setElevation(4 * dp);
		col.addView(plate, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		wrap.addView(col, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// the glow pulses, the shine sweeps and the plate breathes
		shopPillAnim = ValueAnimator.ofFloat(0f, 1f);
		shopPillAnim.setDuration(4000);
		shopPillAnim.setRepeatCount(ValueAnimator.INFINITE);
		shopPillAnim.setInterpolator(new LinearInterpolator());
		shopPillAnim.addUpdateListener(a -> {
			float t = (float) a.getAnimatedValue();
			// sin(4πt) peaks twice per cycle, so the glow pulses every 2 s with its alpha between
			// 0.55 and 1.0.
			float swell = (float) Math.sin(t * Math.PI * 4) * 0.5f + 0.5f;
			glow.setAlpha(0.55f + 0.45f * swell);
			// The shine crosses during the first quarter of the cycle (1 s) with smoothstep
			// easing, then sits past the right edge. For example, at t = 0.125 st is 0.5, the
			// eased value is 0.5, and the shine is halfway across.
			float st = Math.min(1f, t / 0.25f);
			float shineP = st * st * (3 - 2 * st);
			shine.setTranslationX(-90 * dp + shineP * (plate.getWidth() + 180 * dp));
			// The plate scale swings between 0.98 and 1.02 once per 4 s cycle.
			float breathe = 1f + 0.02f * (float) Math.sin(t * Math.PI * 2);
			plate.setScaleX(breathe);
			plate.setScaleY(breathe);
		});
		return wrap;
	}

	private Drawable violetPlate() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false; // no density scaling: keep the asset's full art
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.plate_amber, o);
		// If decoding fails, null is returned and the caller keeps the slat's own background.
		if (bmp == null) return null;
		return new PlateDrawable(bmp, 0.135f);
	}

	private void setShopBalance(long cr) {
		// A negative balance means the fetch failed or returned no balance, so the previous badge
		// text is kept.
		if (shopBalance == null || cr < 0) return;
		// token icon before the count so it reads as a price, not just a number
		ShopPage.TokenDrawable tok = new ShopPage.TokenDrawable();
		int ts = Math.round(14 * getResources().getDisplayMetrics().density);
		tok.setBounds(0, 0, ts, ts);
		SpannableStringBuilder bal = new SpannableStringBuilder("● " + ShopPage.fmt(cr));
		bal.setSpan(new ShopPage.CenteredImageSpan(tok), 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		shopBalance.setText(bal);
		shopBalance.setVisibility(View.VISIBLE);
	}

	private final Runnable shopLoop = new Runnable() {
		@Override public void run() {
			int menuState; String done;
			// A failed native call stops the loop completely, because it returns before scheduling
			// the next run.
			try { menuState = nativeMenuState(); done = nativeShopDone(); }
			catch (Throwable t) { return; }
			// The button shows only when menu bits 1 and 2 are both set and the shop page is not
			// open.
			setPill(shopView == null && (menuState & 3) == 3);
			if (done != null && !done.isEmpty()) {
				StringBuilder fresh = new StringBuilder();
				// nativeShopDone returns newline-separated ids. Set.add returns false for an id
				// seen before, so only new ids are appended to delivered.txt and queued for
				// acknowledgement.
				for (String id : done.split("\n"))
					if (!id.isEmpty() && delivered.add(id)) { fresh.append(id).append('\n'); toAck.add(id); }
				if (fresh.length() > 0)
					try (FileWriter w = new FileWriter(new File(shopDir, "delivered.txt"), true))
						{ w.write(fresh.toString()); }
					catch (Exception ignored) {}
			}
			// The acking flag allows only one acknowledgement request at a time. Ids queued
			// meanwhile wait for a later pass.
			if (!toAck.isEmpty() && !acking) ack();
			// refresh orders and balance at most every 20 s while menu bit 2 is set
			if ((menuState & 2) != 0 && !fetching && SystemClock.uptimeMillis() - lastFetch > 20000)
				fetchOrders();
			// The loop reschedules itself on the main thread every 700 ms, so the delivered and
			// toAck collections and the flags are touched only on that thread.
			shopTick.postDelayed(this, 700);
		}
	};

	private void fetchOrders() {
		// lastFetch is set before the request, so a slow or failing request still waits the full
		// 20 s before the next try.
		fetching = true;
		lastFetch = SystemClock.uptimeMillis();
		final String w = ShopApi.wallet(this);
		shopIo.execute(() -> {
			JSONArray orders = null; long cr = -1;
			try {
				ShopApi.Reply r = ShopApi.get(shopDir, "wallet?w=" + w);
				if (r.ok()) {
					// Orders are accepted only when the reply names this game. The balance is read
					// regardless and defaults to -1.
					if ("anomaly".equals(r.body.optString("game"))) orders = r.body.optJSONArray("orders");
					cr = r.body.optLong("balance", -1);
				}
			} catch (Exception ignored) {}
			final long crF = cr; final JSONArray ordersF = orders;
			runOnUiThread(() -> {
				fetching = false;
				setShopBalance(crF);
				if (ordersF == null) return;
				for (int i = 0; i < ordersF.length(); i++) {
					JSONObject o = ordersF.optJSONObject(i);
					if (o == null) continue;
					String id = o.optString("id");
					if (id.isEmpty()) continue;
					// An order the game already finished is only queued for acknowledgement again,
					// without duplicates. Any other order goes to the native side. That order is
					// marked delivered only once nativeShopDone reports it.
					if (delivered.contains(id)) { if (!toAck.contains(id)) toAck.add(id); }
					else nativeShopDeliver(id, o.optString("s"), o.optInt("n", 1));
				}
			});
		});
	}

	private void ack() {
		acking = true;
		// A snapshot of the queue is sent. Only those ids are removed on success, so ids added
		// during the request stay queued.
		final List<String> batch = new ArrayList<>(toAck);
		final String w = ShopApi.wallet(this);
		shopIo.execute(() -> {
			boolean ok = false;
			try {
				JSONObject b = new JSONObject();
				b.put("w", w);
				b.put("ids", new JSONArray(batch));
				// Any exception or a non-ok reply leaves the batch queued, so the next loop pass
				// tries again.
				ok = ShopApi.post(shopDir, "ack", b).ok();
			} catch (Exception ignored) {}
			final boolean okF = ok;
			runOnUiThread(() -> { acking = false; if (okF) toAck.removeAll(batch); });
		});
	}

	private void openShop() {
		// Only one shop page can be open at a time, and none opens without a shop directory.
		if (shopView != null || shopDir == null) return;
		// Held touches are released so no input stays pressed under the shop page.
		if (controls != null) controls.releaseAll();
		shop = new ShopPage(this, new ShopPage.Host() {
			public File shopDir() { return shopDir; }
			public void close() { closeShop(); }
			public TextView slat(String text, boolean primary, float size) {
				return LauncherActivity.makeSlat(GameActivity.this, text, primary, size); }
			public String wallet() { return ShopApi.wallet(GameActivity.this); }
			public void bought(String oid, String sku, int count) {
				nativeShopDeliver(oid, sku, count); }
			public void openPay(String url) {
				startActivity(new Intent(GameActivity.this, PayActivity.class).putExtra("url", url)); }
			public boolean inGame() { return true; }
		});
		shopView = shop.view();
		mLayout.addView(shopView, new RelativeLayout.LayoutParams(-1, -1));
		// The button hides while the page is open. The loop shows it again after closeShop()
		// clears shopView.
		setPill(false);
		shop.onShow();
		shopView.setAlpha(0f);
		shopView.animate().alpha(1f).setDuration(180).start();
	}

	private void closeShop() {
		if (shopView == null) return;
		shop.onHide();
		final View v = shopView;
		// The fields are cleared before the fade, so the loop and the Back key treat the shop as
		// closed at once. The view is removed from the layout when the fade ends.
		shopView = null; shop = null;
		v.animate().alpha(0f).setDuration(150).withEndAction(() -> mLayout.removeView(v)).start();
		lastFetch = -100000; // refresh the wallet next pass
	}

	// picks the fastest display mode at the current resolution when the fps cap allows it
	private void preferMaxRefresh() {
		// The method returns without changing the mode unless the fps limit is at least 500 or
		// vsync is on.
		if (GameFiles.fpsLimit(this) < 500 && !GameFiles.fpsVSync(this)) return;
		try {
			Display display = getWindowManager().getDefaultDisplay();
			Display.Mode cur = display.getMode();
			Display.Mode best = cur;
			// Only modes with the current physical resolution are considered. A mode must beat the
			// best so far by more than 0.5 Hz, so a 60.3 Hz mode does not replace 60 Hz, but 120
			// Hz replaces 90 Hz.
			for (Display.Mode m : display.getSupportedModes())
				if (m.getPhysicalWidth() == cur.getPhysicalWidth()
						&& m.getPhysicalHeight() == cur.getPhysicalHeight()
						&& m.getRefreshRate() > best.getRefreshRate() + 0.5f) best = m;
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Window attributes are written only when the preferred mode changes, so repeated
			// onResume calls do nothing once it is set.
			if (lp.preferredDisplayModeId != best.getModeId()) {
				lp.preferredDisplayModeId = best.getModeId();
				getWindow().setAttributes(lp);
				note("display mode " + Math.round(best.getRefreshRate()) + " Hz (was "
						+ Math.round(cur.getRefreshRate()) + ")");
			}
		} catch (Throwable t) {
			note("display mode: " + t);
		}
	}

	// log memory pressure
	@Override public void onTrimMemory(int level) {
		note("onTrimMemory " + level);
		Telemetry.sampleAsync("trim " + level);
		super.onTrimMemory(level);
	}
	@Override public void onLowMemory() {
		note("onLowMemory"); super.onLowMemory();
	}

	// route uncaught Java exceptions into our crash log
	private static void installJavaCrashHandler(final String crashFile) {
		// The previous handler is kept and called after the crash file is written, so the default
		// crash behaviour still follows.
		final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			try (PrintWriter pw = new PrintWriter(new FileWriter(crashFile, true))) {
				pw.println("*** Java exception in thread \"" + t.getName() + "\" ***");
				e.printStackTrace(pw);
			} catch (Throwable ignored) {}
			note("java exception: " + e);
			if (prev != null) prev.uncaughtException(t, e);
		});
	}

	@Override
	protected void onPause() {
		note("onPause");
		Telemetry.sampleAsync("pause");
		// Presence stops on pause and onResume starts it again, so it runs only while the activity
		// is in the foreground.
		Presence.stop();
		SocialApi.stopPresence();
		super.onPause();
	}

	@Override
	protected void onStop() {
		note("onStop"); super.onStop();
	}

	@Override
	protected void onResume() {
		note("onResume");
		super.onResume();
		// The display mode is chosen on each resume, so a change in the fps setting takes effect
		// after returning to the game.
		preferMaxRefresh();
		if (shop != null) shop.onResume();
		String ver = "";
		try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
		Presence.start(getIntent() != null ? getIntent().getStringExtra("install_id") : null, ver);
		// presence over the social api; the level comes from the perf log the engine writes
		String sd = getIntent() != null ? getIntent().getStringExtra("shop_dir") : null;
		SocialApi.init(this, sd != null ? new File(sd) : null);
		if (sd != null) SocialApi.statsFile = new File(sd, "stats.json");
		File perf = perfFile;
		// The perf file is passed in as a local copy. The presence supplier reads the current
		// level from it each time it is called.
		SocialApi.startPresence("game", () -> levelFromPerf(perf));
	}

	// level name from the last data line of the perf log; null in the menu
	private static String levelFromPerf(File perf) {
		if (perf == null || !perf.isFile()) return null;
		try (RandomAccessFile rf = new RandomAccessFile(perf, "r")) {
			long len = rf.length();
			// At most the last 700 bytes are read. For a file of 2000 bytes that is the range
			// 1300–1999, and a shorter file is read whole.
			byte[] buf = new byte[(int) Math.min(len, 700)];
			rf.seek(len - buf.length);
			rf.readFully(buf);
			String[] ln = new String(buf, "UTF-8").split("\n");
			for (int i = ln.length - 1; i >= 0; i--) {
				String[] p = ln[i].trim().split(" ");
				// Lines with fewer than four space-separated fields are skipped, as are lines that
				// begin with '#', which covers a partial first line and headers. The newest valid
				// line decides the result.
				if (p.length <= 3 || p[0].startsWith("#")) continue;
				// For example, a line "12.5 l01_escape 60 ..." gives "l01_escape", while a second
				// field of "menu" gives null.
				return "menu".equals(p[1]) ? null : p[1];
			}
		} catch (Exception ignored) {}
		return null;
	}

	// full immersive: status bar and navigation hidden, swipe from the edge to show them
	@SuppressWarnings("deprecation")
	private void hideBars() {
		// API 30 and later use the insets controller and return early. Older versions fall back to
		// the deprecated window flags and system UI visibility flags.
		if (Build.VERSION.SDK_INT >= 30) {
			getWindow().setDecorFitsSystemWindows(false);
			WindowInsetsController c = getWindow().getInsetsController();
			if (c != null) {
				c.hide(WindowInsets.Type.systemBars());
				c.setSystemBarsBehavior(
					WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
			return;
		}
		if (Build.VERSION.SDK_INT >= 28) { // short-edge cutouts
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		note("focus " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		// The bars are hidden again each time focus returns, because the system can show them
		// while another window has focus.
		if (hasFocus) hideBars();
		if (!hasFocus && controls != null) controls.releaseAll(); // no stuck keys/fingers
	}

	// Back closes the shop, ends layout editing, or reaches the game as Escape
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Shoulder buttons are intercepted first, so a held shoulder never reaches the game as a
		// normal key.
		if (padWheelButton(e)) return true;
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (shopView != null) {
				// The shop page gets to handle Back first. The page closes only when back()
				// reports that it had nothing to go back from.
				if (e.getAction() == KeyEvent.ACTION_UP && !shop.back()) closeShop();
			} else if (controls != null && controls.isEditing()) {
				if (e.getAction() == KeyEvent.ACTION_UP) controls.endEdit(true);
			} else if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
				SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
			} else if (e.getAction() == KeyEvent.ACTION_UP) {
				SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
			}
			return true;
		}
		return super.dispatchKeyEvent(e);
	}

	// holding a shoulder button opens the pad wheel; a short press goes to the game
	private static final int WHEEL_HOLD_MS = 260;

	private boolean padWheelAllowed(String code) {
		SharedPreferences sp = getSharedPreferences("launcher", MODE_PRIVATE);
		// The wheel is refused when the feature is off, or when that shoulder is bound to fire,
		// zoom or one of the lookout actions.
		if (!sp.getBoolean("pad_wheels", true)) return false;
		for (String[] a : GamepadActivity.ACTIONS)
			if (code.equals(GamepadActivity.binding(sp, a))
					&& (a[0].equals("wpn_fire") || a[0].equals("wpn_zoom")
						|| a[0].equals("llookout") || a[0].equals("rlookout")))
				return false;
		return true;
	}

	private boolean padWheelButton(KeyEvent e) {
		int kc = e.getKeyCode();
		// Only L1 and R1 are handled, and only while controls exist and the shop is closed.
		// Everything else passes through.
		if (kc != KeyEvent.KEYCODE_BUTTON_R1 && kc != KeyEvent.KEYCODE_BUTTON_L1) return false;
		if (controls == null || shopView != null) return false;
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			// While one shoulder is tracked, its repeated DOWN events are consumed. The other
			// shoulder's events pass through unchanged.
			if (padWheelKey != 0) return padWheelKey == kc;
			if (e.getRepeatCount() != 0) return false;
			if (!padWheelAllowed(kc == KeyEvent.KEYCODE_BUTTON_R1 ? "gpRIGHT_SHOULDER" : "gpLEFT_SHOULDER"))
				return false;
			padWheelKey = kc;
			padWheelOpened = false;
			// If the button is still held after 260 ms, padWheelHold opens the wheel.
			controls.postDelayed(padWheelHold, WHEEL_HOLD_MS);
			return true;
		}
		if (e.getAction() == KeyEvent.ACTION_UP && kc == padWheelKey) {
			controls.removeCallbacks(padWheelHold);
			padWheelKey = 0;
			// After a hold, the wheel is closed and the last stick event is replayed to the game,
			// which has not seen the stick since the wheel opened.
			if (padWheelOpened) {
				padWheelOpened = false;
				controls.padWheelRelease();
				if (padLastMotion != null) {
					MotionEvent m = padLastMotion;
					padLastMotion = null;
					super.dispatchGenericMotionEvent(m);
					m.recycle();
				}
			} else {
				// A release before 260 ms counts as a short press, so the game gets the press and
				// release together as one tap.
				SDLControllerManager.onNativePadDown(e.getDeviceId(), kc);
				SDLControllerManager.onNativePadUp(e.getDeviceId(), kc);
			}
			return true;
		}
		return false;
	}

	private final Runnable padWheelHold = () -> {
		// padWheelOpen decides whether the wheel actually opened. If it did not, releasing the
		// button is sent to the game as a tap.
		if (padWheelKey != 0 && controls != null)
			padWheelOpened = controls.padWheelOpen(padWheelKey == KeyEvent.KEYCODE_BUTTON_R1);
	};

	// while the pad wheel is open, the most deflected stick steers it
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent e) {
		if (controls != null && controls.padWheelActive()
				&& (e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			float sx = e.getAxisValue(MotionEvent.AXIS_Z);
			float sy = e.getAxisValue(MotionEvent.AXIS_RZ);
			float rx = e.getAxisValue(MotionEvent.AXIS_RX);
			float ry = e.getAxisValue(MotionEvent.AXIS_RY);
			float x = e.getAxisValue(MotionEvent.AXIS_X);
			float y = e.getAxisValue(MotionEvent.AXIS_Y);
			// The stick with the largest squared deflection wins. For example, (Z,RZ)=(0.1,0),
			// (RX,RY)=(0,0.5) and (X,Y)=(0.3,0.3) give 0.01, 0.25 and 0.18, so the right stick
			// (RX,RY) steers the wheel.
			if (rx * rx + ry * ry > sx * sx + sy * sy) { sx = rx; sy = ry; }
			if (x * x + y * y > sx * sx + sy * sy) { sx = x; sy = y; }
			controls.padWheelStick(sx, sy);
			// Only one copied event is kept. The previous copy is recycled before a new one is
			// obtained, and the release path recycles the last copy after replaying it.
			if (padLastMotion != null) padLastMotion.recycle();
			padLastMotion = MotionEvent.obtain(e);
			return true;
		}
		return super.dispatchGenericMotionEvent(e);
	}

	@Override
	protected void onDestroy() {
		note("onDestroy");
		// The final log line distinguishes three cases: a squad ended by the session, a player who
		// finished the activity, and a window closed by the system.
		if (coop != null) {
			CoopKeepAlive.stop(this);
			coop.stop();
			CoopLog.finish(coopEnding ? "отряд распущен"
					: isFinishing() ? "игрок вышел из игры" : "окно игры закрыто системой");
		}
		// The stop flag is set before the interrupt, so the social loop exits instead of starting
		// another pass, then posts its leave message.
		coopSocialStop = true;
		if (coopSocial != null) {
			coopSocial.interrupt();
			try { coopSocial.join(1500); } catch (InterruptedException ignored) {}
		}
		if (squadHud != null) squadHud.stop();
		if (talk != null) talk.stop();
		if (inv != null) inv.stop();
		super.onDestroy();
		// the process ends with the activity
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * In this class, the cursor flag or menu bit 2 reveals the pad at start-up. Bits 1 and 2
	 * together show the shop button, and bit 2 alone gates order fetching and the tunnel's ready
	 * check.
	 */
	static native boolean nativeCursorVisible();
	// bit flags; 4 = following the host, 8 = host quit
	static native int nativeMenuState();
	static native int nativeSprintState();
	static native void nativeSetAimAssist(float force);
	static native void nativeSetSprint(boolean on);
	static native void nativeSetItemLists(String lists);
	static native String nativeSlotInfo();
	static native int[] nativeItemCounts();
	static native void nativeUseItem(String sec);
	static native int nativeWeaponZoom();
	static native int nativeWeaponGL();
	static native String nativeHudState();
	static native void nativeSetView(int v);
	/**
	 * Returns newline-separated ids of orders the game has finished. The shop loop records them in
	 * delivered.txt and queues them for acknowledgement.
	 */
	static native String nativeShopDone();
	static native void nativeShopDeliver(String id, String sku, int count);
	static native void nativeTalkOverlay(boolean open);
	static native void nativeInvOverlay(boolean open);
	static native byte[] nativeTalkState(int rev);
	static native byte[] nativeInvState(int rev);
	static native void nativeTalkAction(int kind, String sec);
	static native void nativeInvAction(int action, int id, int count);
	static native void nativeTouchCursor(float dx, float dy);
}
