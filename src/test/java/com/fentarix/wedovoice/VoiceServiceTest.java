/*
 * Drives VoiceService through its overlay, the way a user would. Each test starts from
 * MainActivity's launch and builds the service from the intent that MainActivity sent. A test then
 * sets SpeechUnderstander.reply and taps the mic button to push one reply through, and it advances
 * the main looper to let speech run. Assertions read the answer and question views, panel
 * visibility, the next started activity, the window manager's views, or RootShellCmd calls
 * recorded by a static mock.
 */
package com.fentarix.wedovoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUnderstander;
import com.fentarix.wedovoice.utils.JsonParser;
import com.fentarix.wedovoice.utils.RootShellCmd;
import com.fentarix.wedovoice.view.ShutdownDialog;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The jobs of VoiceService, each from the launcher's start, with the cloud's reply set on the
 * speech-cloud stand-in. Replies are written with ' for ".
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {

	/**
	 * Kept so that a test can destroy the service after stopping it.
	 */
	private ServiceController<VoiceService> controller;
	private VoiceService service;

	/**
	 * MainActivity finishes right after starting the service, so the service is built from the
	 * intent it actually sent. The service is only created, never given a start command.
	 */
	@Before
	public void start() {
		// reply is static and lives past each test. Clearing it first keeps one test's reply from
		// reaching the next.
		SpeechUnderstander.reply = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		controller = Robolectric.buildService(VoiceService.class, intent).create();
		service = controller.get();
	}

	@Test
	public void startShowsOverlayAndSpeaksWelcome() {
		// The overlay is the root of the tree holding tvAsk, and the welcome is already in the
		// answer panel once the service is created.
		assertTrue(overlays().contains(service.tvAsk.getRootView()));
		assertEquals(service.getString(R.string.welcome), answer());
		// 100 characters covers the 15-character welcome. Once speech completes, the answer panel
		// is expected to hide.
		speak(100);
		assertEquals(View.GONE, service.llAnswer.getVisibility());
	}

	@Test
	public void speakerTapPausesAndResumes() {
		ImageView speaker = (ImageView) view(R.id.speaker);
		// 2 of the welcome's 15 characters: 13 %, so speaker1.
		speak(2);
		assertEquals(R.drawable.speaker1, shadowOf(speaker.getDrawable()).getCreatedFromResId());
		// The first tap pauses. No progress is posted, so after 100 more steps the panel is still
		// visible.
		speaker.performClick();
		speak(100);
		assertEquals(View.VISIBLE, service.llAnswer.getVisibility());
		// The second tap resumes. Speech then finishes, both panels hide, and the icon returns to
		// speaker0.
		speaker.performClick();
		speak(100);
		assertEquals(View.GONE, service.tvAsk.getVisibility());
		assertEquals(View.GONE, service.llAnswer.getVisibility());
		assertEquals(R.drawable.speaker0, shadowOf(speaker.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void speechErrorIsShownInAnswerPanel() {
		// A reply with no answer text leaves the synthesizer nothing to speak. It completes at
		// once with its error, and that error text is expected in the panel.
		ask("{'rc':0,'text':'天气','service':'weather'}");
		assertEquals("没有要朗读的文字", answer());
	}

	@Test
	public void closeStopsServiceAndRemovesOverlay() {
		// The close button stops the service from within. Only destroy is expected to remove the
		// overlay, and afterwards no completion arrives to hide the panel.
		view(R.id.delete_bt).performClick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertFalse(overlays().contains(service.tvAsk.getRootView()));
		speak(100);
		assertEquals(View.VISIBLE, service.llAnswer.getVisibility());
	}

	@Test
	public void micTapStopsSpeechAndShowsUnderstanderError() {
		// With a null reply, the understander reports its error instead of a result. The panel
		// shows that error and stays visible.
		ask(null);
		assertEquals("连接不到语音服务", answer());
		speak(100);
		assertEquals(View.VISIBLE, service.llAnswer.getVisibility());
	}

	@Test
	public void websiteOpensOutsideRecentsOrSaysMoreResult() {
		// The answer is built from the slot name. The page opens from the slot url with
		// FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS set.
		ask("{'rc':0,'text':'打开百度','service':'website','operation':'OPEN','semantic':{'slots':{'name':'百度','url':'http://www.baidu.com'}}}");
		assertEquals("正在为您打开百度", answer());
		Intent page = started();
		assertEquals(Uri.parse("http://www.baidu.com"), page.getData());
		assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
		// With no url at either level, the answer of the first moreResults entry is shown instead.
		ask("{'rc':0,'text':'百度','service':'website','moreResults':[{'service':'baike','answer':{'text':'搜索引擎'}}]}");
		assertEquals("搜索引擎", answer());
	}

	@Test
	public void appLaunchesByLabelOrIsNotFound() throws Exception {
		install("com.example.notes", true);
		install("com.example.clock", false);
		// NOTES still finds the app labelled notes, so label matching ignores case.
		ask(launch("NOTES"));
		assertEquals("正在为您打开NOTES", answer());
		assertEquals("com.example.notes", started().getPackage());
		// clock is installed but has no launcher activity, so it counts as not found and nothing
		// is started.
		ask(launch("clock"));
		assertEquals(service.getString(R.string.answer_app_not_found), answer());
		assertNull(started());
		ask(launch("music"));
		assertEquals(service.getString(R.string.answer_app_not_found), answer());
		// An app launch with no name slot falls back to the first moreResults answer.
		ask("{'rc':0,'text':'刘德华','service':'app','operation':'LAUNCH','moreResults':[{'service':'baike','answer':{'text':'歌手'}}]}");
		assertEquals("歌手", answer());
		// When the first moreResults entry is a website, its url is opened; without a url nothing
		// starts.
		ask("{'rc':0,'text':'百度','service':'app','operation':'LAUNCH','moreResults':[{'service':'website','semantic':{'slots':{'url':'http://www.baidu.com'}}}]}");
		assertEquals(Uri.parse("http://www.baidu.com"), started().getData());
		ask("{'rc':0,'text':'百度','service':'app','operation':'LAUNCH','moreResults':[{'service':'website'}]}");
		assertNull(started());
	}

	@Test
	public void settingsOpenWifiSettings() {
		// The settings name opens the Wi-Fi settings action, not an installed app.
		ask("{'rc':0,'text':'打开系统设置','service':'app','operation':'LAUNCH','semantic':{'slots':{'name':'设置'}}}");
		assertEquals("正在为您打开系统设置", answer());
		assertEquals("android.settings.WIFI_SETTINGS", started().getAction());
		// An rc 4 reply carries only the heard text, so the command is matched on that text alone.
		ask("{'rc':4,'text':'打开蓝牙'}");
		assertEquals("正在为您打开无线网络设置", answer());
		assertEquals("android.settings.WIFI_SETTINGS", started().getAction());
	}

	@Test
	public void answersAreShownAndSpoken() {
		ask("{'rc':0,'text':'一加一','service':'calc','answer':{'text':'二'}}");
		assertEquals("二", answer());
		ask("{'rc':0,'text':'天气','service':'weather','answer':{'text':'晴'}}");
		assertEquals("晴", answer());
		// After 100 steps the last answer has been spoken, and the panel hides.
		speak(100);
		assertEquals(View.GONE, service.llAnswer.getVisibility());
	}

	@Test
	public void keyCommandsGoThroughRootShellSilently() {
		// Inside the try block, the static mock replaces RootShellCmd, so no su process runs and
		// each call is recorded for verify.
		try (MockedStatic<RootShellCmd> shell = mockStatic(RootShellCmd.class)) {
			ask("{'rc':0,'text':'调大音量','service':'chat','answer':{'text':'好'}}");
			shell.verify(() -> RootShellCmd.simulateKey(KeyEvent.KEYCODE_VOLUME_UP));
			ask("{'rc':4,'text':'返回'}");
			shell.verify(() -> RootShellCmd.simulateKey(KeyEvent.KEYCODE_BACK));
			ask("{'rc':4,'text':'待机'}");
			shell.verify(() -> RootShellCmd.simulateKey(KeyEvent.KEYCODE_POWER));
			// Key commands leave the panel at the welcome, even when the reply carries answer
			// text.
			assertEquals(service.getString(R.string.welcome), answer());
		}
	}

	@Test
	public void shutdownAndRebootAskThenRunThroughRootShell() {
		try (MockedStatic<RootShellCmd> shell = mockStatic(RootShellCmd.class)) {
			// Each confirm hears the command, checks the dialog question, and presses one button.
			// Cancel must reach the shell not at all, which verifyNoMoreInteractions checks.
			confirm("关机", R.string.shutdown_ion, AlertDialog.BUTTON_POSITIVE);
			shell.verify(() -> RootShellCmd.exec("reboot -p"));
			confirm("重启", R.string.reboot_ion, AlertDialog.BUTTON_POSITIVE);
			shell.verify(() -> RootShellCmd.exec("reboot"));
			confirm("重启", R.string.reboot_ion, AlertDialog.BUTTON_NEGATIVE);
			shell.verifyNoMoreInteractions();
		}
	}

	@Test
	public void unclearRepliesFallBack() {
		// An rc 4 text that matches no command, non-JSON input (a bean with no rc), and rc 3 each
		// give a fallback answer.
		ask("{'rc':4,'text':'嗯'}");
		assertEquals(service.getString(R.string.answer_hear_not_clearly), answer());
		ask("not json");
		assertEquals(service.getString(R.string.answer_cant_hear), answer());
		ask("{'rc':3}");
		assertEquals(service.getString(R.string.answer_hear_not_clearly), answer());
	}

	@Test
	public void dictationShowsHeardQuestion() {
		// heard is static. Because the recognizer hears at once, the question line shows it right
		// after the call.
		SpeechRecognizer.heard = "今天天气";
		service.startRecognizer();
		assertEquals("今天天气", service.tvAsk.getText().toString());
	}

	@Test
	public void parserTakesTopLevelFirstThenFirstOfMoreResults() {
		// The top-level url u1 wins over u2. The missing top-level answer comes from the first
		// entry, the second entry is never read, and with no rc the code stays null.
		UnderstanderBean bean = JsonParser.parseUnderstandResult("{'semantic':{'slots':{'url':'u1'}},'moreResults':[{'service':'baike','semantic':{'slots':{'url':'u2'}},'answer':{'text':'a2'}},{'service':'faq'}]}".replace('\'', '"'));
		assertEquals("u1", bean.getUrl());
		assertEquals("a2", bean.getAnswer());
		assertEquals("baike", bean.getMoreResultsServer());
		assertNull(bean.getRcCode());
	}

	/**
	 * The service starts ShutdownDialog through an intent, and the activity is built from that
	 * very intent. After the click, idling the main looper lets the dismiss run, so finish has
	 * been called.
	 */
	private void confirm(String heard, int question, int button) {
		ask("{'rc':4,'text':'" + heard + "'}");
		assertEquals(service.getString(question), answer());
		Activity dialog = Robolectric.buildActivity(ShutdownDialog.class, started()).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(service.getString(question), shadowOf(alert).getMessage().toString());
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
	}

	private void install(String packageName, boolean hasLauncher) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The label is the package name after its 12-character prefix: for example,
		// com.example.notes gives notes.
		info.applicationInfo.nonLocalizedLabel = packageName.substring(12);
		shadowOf(service.getPackageManager()).installPackage(info);
		if (hasLauncher) {
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(service.getPackageManager()).addActivityIfNotPresent(main);
			shadowOf(service.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	/**
	 * Builds an app LAUNCH reply whose text and name slot both carry the given name.
	 */
	private String launch(String name) {
		return "{'rc':0,'text':'打开" + name + "','service':'app','operation':'LAUNCH','semantic':{'slots':{'name':'" + name + "'}}}";
	}

	private void ask(String reply) {
		// Single quotes become double quotes to form JSON, while null passes through to mean that
		// no speech service is reachable.
		SpeechUnderstander.reply = reply == null ? null : reply.replace('\'', '"');
		view(R.id.mic_button).performClick();
	}

	private void speak(int characters) {
		// Each character takes STEP_MS, so characters × STEP_MS lets that many characters be
		// spoken. For example, 2 × 200 ms gives 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(characters * SpeechSynthesizer.STEP_MS));
	}

	private View view(int id) {
		return service.tvAsk.getRootView().findViewById(id);
	}

	private String answer() {
		return service.tvAnswer.getText().toString();
	}

	private Intent started() {
		// Pops the next started activity intent, so each call uses one up; it returns null when
		// none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private List<View> overlays() {
		// The shadow window manager lists the views added to it, which is how overlay presence is
		// checked.
		ShadowWindowManagerImpl windowManager = Shadow.extract(service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}
}
