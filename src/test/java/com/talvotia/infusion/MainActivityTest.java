/*
 * Drives MainActivity through Robolectric as a user would: typing into fields, clicking buttons
 * and reading the result texts back. It covers the spinner presets, values kept across launches,
 * beep timing, the timer screen's flow rate and the about screen. launch resolves the launcher
 * from the manifest. follow builds the activity that main asked for, and must come after the click
 * that started it. answer returns a finished child's result to main. idle advances the paused main
 * looper, so delayed runnables fire on simulated time.
 */
package com.talvotia.infusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the manifest's launcher activity, as Android does on a phone. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() throws Exception {
		// The class comes from the launch intent. A launcher other than MainActivity only fails at
		// a caller's get(), as a ClassCastException, because the cast is unchecked.
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (ActivityController<MainActivity>) Robolectric.buildActivity(c, intent).setup();
	}

	/** Starts the activity that main asked for with startActivityForResult, as Android would. */
	static <T extends Activity> ActivityController<T> follow(Activity main, Class<T> c, int requestCode) {
		// Each call takes the next start queued on main's shadow. With none queued, started is
		// null and the assertion below throws.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(c.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, started.intent).setup();
	}

	/** Hands the finished activity's result back to main. */
	static void answer(Activity main, Activity done) {
		// done must already have called finish. Passing done's own intent lets main's shadow match
		// it to the original request and deliver the right request code.
		assertTrue(done.isFinishing());
		ShadowActivity shadow = shadowOf(done);
		shadowOf(main).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void mainScreenOpens() throws Exception {
		MainActivity main = launch().get();
		// Every listed view must be on screen, not merely present in the layout.
		int[] ids = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.spinner, R.id.spinner2,
				R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.resulttv, R.id.resulttv2};
		for (int id : ids)
			assertTrue(main.findViewById(id).isShown());
		assertEquals("Result: ...", text(main, R.id.resulttv));
		assertEquals("?", text(main, R.id.button5));
	}

	@Test
	public void calculatesTheMissingParameter() throws Exception {
		MainActivity main = launch().get();
		Button calculate = main.findViewById(R.id.button4);

		// 500 ml over 8 h 00 min at 20 drops/ml gives 500 × 20 / 480 = 20.83 drops/min. That is
		// 0.35 drops/sec, or 2.88 sec per drop.
		type(main, R.id.et1, "500"); type(main, R.id.et2, "8"); type(main, R.id.et3, "00");
		type(main, R.id.et4, "20"); type(main, R.id.et5, "");
		calculate.performClick();
		assertEquals("Flow Rate:  20.83drops/min", text(main, R.id.resulttv));
		assertEquals("   [0.35drops/sec]   [2.88sec/drop]", text(main, R.id.resulttv2));

		// With the time blank: 500 × 20 / 25 = 400 min, shown as 06:40.
		type(main, R.id.et2, ""); type(main, R.id.et3, ""); type(main, R.id.et5, "25");
		calculate.performClick();
		assertEquals("Time Period:  06:40 [h:mm]", text(main, R.id.resulttv));
		assertEquals("", text(main, R.id.resulttv2));

		// With the volume blank: 400 min × 25 / 20 = 500 ml.
		type(main, R.id.et1, ""); type(main, R.id.et2, "6"); type(main, R.id.et3, "40");
		calculate.performClick();
		assertEquals("Amount of Liquid:  500.00[ml]", text(main, R.id.resulttv));

		// Two blank fields, and then no blank field, both give the same refusal, so exactly one
		// field must be empty.
		type(main, R.id.et5, "");
		calculate.performClick();
		assertEquals("Can't procced to calculation", text(main, R.id.resulttv));
		type(main, R.id.et1, "500"); type(main, R.id.et5, "25");
		calculate.performClick();
		assertEquals("Can't procced to calculation", text(main, R.id.resulttv));
	}

	@Test
	public void presetsFillVolumeAndDropFactor() throws Exception {
		MainActivity main = launch().get();
		Spinner volume = main.findViewById(R.id.spinner);
		Spinner drops = main.findViewById(R.id.spinner2);
		volume.setSelection(2);
		drops.setSelection(4);
		// Spinner selections reach their listener through a posted callback, which runs only when
		// the looper idles.
		idle(0);
		assertEquals("500", text(main, R.id.et1));
		assertEquals("60", text(main, R.id.et4));

		// Position 0 leaves a typed volume untouched, while position 2 presets 500.
		type(main, R.id.et1, "750");
		volume.setSelection(0);
		idle(0);
		assertEquals("750", text(main, R.id.et1));
	}

	@Test
	public void valuesComeBackOnTheNextLaunch() throws Exception {
		ActivityController<MainActivity> first = launch();
		MainActivity main = first.get();
		type(main, R.id.et1, "500"); type(main, R.id.et2, "3"); type(main, R.id.et3, "45");
		type(main, R.id.et4, "20"); type(main, R.id.et5, "42");
		// Destroying the first activity must keep the five values, because the second launch
		// builds a fresh activity.
		first.pause().stop().destroy();

		ActivityController<MainActivity> second = launch();
		main = second.get();
		assertEquals("500", text(main, R.id.et1));
		assertEquals("3", text(main, R.id.et2));
		assertEquals("45", text(main, R.id.et3));
		assertEquals("20", text(main, R.id.et4));
		assertEquals("42", text(main, R.id.et5));

		// under an hour, no hour is shown
		type(main, R.id.et2, "0"); type(main, R.id.et3, "30");
		second.pause().stop().destroy();
		main = launch().get();
		// A typed hour of "0" comes back as "00".
		assertEquals("00", text(main, R.id.et2));
		assertEquals("30", text(main, R.id.et3));
	}

	@Test
	public void beepsAtTheDropRate() throws Exception {
		MainActivity main = launch().get();
		Button sound = main.findViewById(R.id.button6);
		// The beep player's SoundPool is read from a private field so that its shadow can report
		// which sounds were played.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(main.beepsound, "mShortPlayer"));
		assertEquals(R.drawable.nomic, shadowOf(sound.getBackground()).getCreatedFromResId());

		// 30 drops/min means one beep every 2000 ms.
		type(main, R.id.et5, "30");
		sound.performClick();
		assertEquals(R.drawable.mic, shadowOf(sound.getBackground()).getCreatedFromResId());
		idle(200);
		assertTrue(pool.wasResourcePlayed(R.raw.beep));
		assertBeepsEvery(pool, 2000);

		sound.performClick();
		assertEquals(R.drawable.nomic, shadowOf(sound.getBackground()).getCreatedFromResId());
		pool.clearPlayed();
		// After the second click, 10 s of idling plays nothing, so the repeating beep was removed.
		idle(10000);
		assertFalse(pool.wasResourcePlayed(R.raw.beep));

		// with F empty, the beep follows the last calculated flow rate, 20.83 drops/min as 20
		type(main, R.id.et1, "500"); type(main, R.id.et2, "8"); type(main, R.id.et4, "20"); type(main, R.id.et5, "");
		main.findViewById(R.id.button4).performClick();
		sound.performClick();
		idle(200);
		// The calculated 20.83 drops/min beeps as 20, so one beep every 3000 ms.
		assertBeepsEvery(pool, 3000);
	}

	/**
	 * The next beep must land in the last 10 ms of the window counted from this call. That pins
	 * the beep's timing relative to the earlier idles, not only its interval.
	 */
	static void assertBeepsEvery(ShadowSoundPool pool, long ms) {
		pool.clearPlayed();
		idle(ms - 10);
		assertFalse(pool.wasResourcePlayed(R.raw.beep));
		idle(10);
		assertTrue(pool.wasResourcePlayed(R.raw.beep));
	}

	/** The timer reads the wall clock, so it runs in real time here. */
	static void time(TimerActivity timer, String drops, long ms) throws Exception {
		// The first click starts the timer and the second stops it. Between them is a real sleep,
		// because the timer does not use the looper's clock.
		timer.et1.setText(drops);
		timer.button.performClick();
		Thread.sleep(ms);
		timer.button.performClick();
	}

	static void assertRate(double expected, String actual) {
		// The 20% tolerance absorbs sleep and scheduling jitter; for 300 the accepted range is 240
		// to 360.
		assertEquals(expected, Double.parseDouble(actual), expected / 5);
	}

	@Test
	public void timerGivesTheFlowRate() throws Exception {
		MainActivity main = launch().get();
		((Button) main.findViewById(R.id.button3)).performClick();
		TimerActivity timer = follow(main, TimerActivity.class, 1).get();
		// 4 drops in 0.8 s gives 4 / 0.8 × 60 = 300 drops/min.
		time(timer, "4", 800);
		answer(main, timer);
		assertRate(300, text(main, R.id.et5));

		// the count is remembered, and a blank count counts as one drop
		((Button) main.findViewById(R.id.button3)).performClick();
		timer = follow(main, TimerActivity.class, 1).get();
		assertEquals("4", timer.et1.getText().toString());
		// A blank count is taken as one drop, and 1 drop in 0.5 s gives 120 drops/min.
		time(timer, "", 500);
		answer(main, timer);
		assertRate(120, text(main, R.id.et5));

		// leaving with Back while it runs stops the timer
		((Button) main.findViewById(R.id.button3)).performClick();
		ActivityController<TimerActivity> left = follow(main, TimerActivity.class, 1);
		left.get().button.performClick();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// After Back and destroy, no timer runnable may remain on the handler.
		assertFalse(left.get().handler.hasCallbacks(left.get().timerrunnable));
	}

	@Test
	public void aboutOpensAndCloses() throws Exception {
		MainActivity main = launch().get();
		((Button) main.findViewById(R.id.button5)).performClick();
		// About is started without a request code, so it is read from the plain started-activity
		// queue.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
		assertTrue(text(about, R.id.textView2).contains("Biomrdical Technology Unit"));
		assertTrue(text(about, R.id.textView3).startsWith("The application calculates drip parameters."));
		Button close = about.findViewById(R.id.button);
		assertEquals("Close", close.getText().toString());
		// Close finishes the about screen itself; nothing is returned to main.
		close.performClick();
		assertTrue(about.isFinishing());
	}
}
