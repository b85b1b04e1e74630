/*
 * Runs a floating voice assistant as a started service: onCreate initialises the speech SDK, adds
 * an overlay panel over other apps and speaks a welcome line. Tapping the mic stops any reply and
 * starts a speech-understanding session. mUnderstanderListener turns each result into an
 * UnderstanderBean and branches on its return code, service type and question text. Each branch
 * opens a web page, launches an installed app, opens Wi-Fi settings, injects a key through
 * RootShellCmd, shows a shutdown or reboot dialog, or just answers. Most branches store the reply
 * in the shared answer field and then call showSpeak, which displays and synthesises it. onDestroy
 * releases the engines and removes the overlay.
 */
package com.fentarix.wedovoice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.UnderstanderResult;
import com.fentarix.wedovoice.utils.JsonParser;
import com.fentarix.wedovoice.utils.RootShellCmd;
import com.fentarix.wedovoice.view.FloatView;
import com.fentarix.wedovoice.view.ShutdownDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for the three overlay controls itself, so onClick dispatches on the view id.
 */
public class VoiceService extends Service implements View.OnClickListener {

	/**
	 * Holds the service itself; the listeners use it to look up drawables by name.
	 */
	private Context mContext;
	private FloatView mLayout;
	private WindowManager mWindowManager;
	/**
	 * Layout params shared through MyApplication; showView changes this object in place before
	 * adding the overlay.
	 */
	private WindowManager.LayoutParams param;
	private ImageView deleteBt;
	private ImageView speakerView;
	private Button micButton;
	private SpeechRecognizer mIat;
	private SpeechUnderstander understander;
	/**
	 * Tracks whether the speaker button last paused playback, so the next tap resumes it; cleared
	 * when the mic starts a new session.
	 */
	private boolean isOnSpeakPaused;
	private SpeechSynthesizer mTts;
	private View mView;
	private ImageView voiceImage;
	private WebView webView;
	private ArrayList<TalkBean> mList = new ArrayList<TalkBean>();
	public TextView tvAsk;
	public TextView tvAnswer;
	public LinearLayout llAnswer;
	/**
	 * Reply text shared by every handler: each one writes it before calling showSpeak, which reads
	 * it.
	 */
	private String answer;
	protected String packageName;
	public ImageView ivPic;

	/**
	 * Collects dictation chunks for one recognition session; startRecognizer replaces it each
	 * time.
	 */
	private StringBuffer mBuffer;
	private ArrayList<AppInfo> appList;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = VoiceService.this;
		// The SDK utility has to exist before any recognizer, synthesizer or understander is
		// created, and showView already speaks the welcome, so this call must come first.
		SpeechUtility.createUtility(VoiceService.this, "appid=" + "YOUR_APP_ID");
		showView();
	}

	private void showView() {

		mLayout = new FloatView(getApplicationContext());
		deleteBt = (ImageView) mLayout.findViewById(R.id.delete_bt);
		speakerView = (ImageView) mLayout.findViewById(R.id.speaker);
		micButton = (Button) mLayout.findViewById(R.id.mic_button);
		tvAsk = (TextView)mLayout.findViewById(R.id.tv_ask);
		tvAnswer = (TextView)mLayout.findViewById(R.id.tv_answer);
		// Lets long answers scroll inside the answer view.
		tvAnswer.setMovementMethod(new ScrollingMovementMethod());
		llAnswer = (LinearLayout) mLayout.findViewById(R.id.ll_answer);
		deleteBt.setOnClickListener(this);
		micButton.setOnClickListener(this);
		speakerView.setOnClickListener(this);

		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		param = ((MyApplication) getApplication()).getMywmParams();

		// TYPE_PHONE draws the panel above other apps' windows.
		param.type = WindowManager.LayoutParams.TYPE_PHONE;
		param.format = PixelFormat.RGBA_8888;
		// Not focusable, so key input stays with the app underneath; NOT_TOUCH_MODAL lets touches
		// outside the panel reach the windows behind it.
		param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		param.flags = param.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		param.alpha = 1.0f;
		param.gravity = Gravity.TOP | Gravity.LEFT;

		// Pins the panel to the top-left corner, 300 px wide, with a height that follows its
		// content.
		param.x = 0;
		param.y = 0;
		param.width = 300;
		param.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowManager.addView(mLayout, param);

		// The welcome text goes through the same display-and-speak path as any later answer.
		answer = getString(R.string.welcome);
		showSpeak();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.speaker:
			// The speaker button only acts while speech is playing, switching between pause and
			// resume; when nothing is playing a tap does nothing.
			if (mTts != null && mTts.isSpeaking() && !isOnSpeakPaused) {
				mTts.pauseSpeaking();
				isOnSpeakPaused = true;
			} else if (mTts != null && mTts.isSpeaking() && isOnSpeakPaused) {
				mTts.resumeSpeaking();
				isOnSpeakPaused = false;
			}
			break;
		case R.id.delete_bt:
			// Stopping the service leads to onDestroy, which frees the engines and removes the
			// overlay.
			stopSelf();
			break;
		case R.id.mic_button:
			// Any current reply is stopped, its pause state cleared and the speaker icon reset
			// before a new understanding session starts.
			if (mTts != null) {
				mTts.stopSpeaking();
				isOnSpeakPaused = false;
				speakerView.setImageResource(R.drawable.speaker0);
			}
			understand();
			break;

		}

	}

	/**
	 * Creates a new dictation recognizer on every call, set to Mandarin Chinese, with a fresh
	 * buffer; its events go to mRecoListener.
	 */
	public void startRecognizer() {
		mIat = SpeechRecognizer.createRecognizer(VoiceService.this, null);
		mIat.setParameter(SpeechConstant.DOMAIN, "iat");
		mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		mIat.setParameter(SpeechConstant.ACCENT, "mandarin ");
		mBuffer = new StringBuffer();
		mIat.startListening(mRecoListener);
	}

	public void startSpeak(String answer) {
		// A new synthesizer is created on every call and replaces mTts, so pause, resume and stop
		// only affect the latest reply.
		mTts = SpeechSynthesizer.createSynthesizer(VoiceService.this, null);
		mTts.setParameter(SpeechConstant.VOICE_NAME, "jiajia");// 设置发音人
		mTts.setParameter(SpeechConstant.SPEED, "50");// 设置语速
		mTts.setParameter(SpeechConstant.VOLUME, "80");// 设置音量

		mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		mTts.startSpeaking(answer, mSynListener);
	}

	public void understand() {
		// Each mic tap creates a new understander; its callbacks arrive in mUnderstanderListener.
		understander = SpeechUnderstander.createUnderstander(VoiceService.this, null);
		understander.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		understander.startUnderstanding(mUnderstanderListener);
	}

	private SynthesizerListener mSynListener = new SynthesizerListener() {

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// Maps progress onto the icons speaker0 to speaker2; for example, 47 percent gives 47
			// % 3 = 2, which selects "speaker2".
			int voiceLev = percent%3;
			int id = mContext.getResources().getIdentifier("speaker" + voiceLev, "drawable", mContext.getPackageName());
			speakerView.setImageResource(id);
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		}

		@Override
		public void onCompleted(SpeechError error) {
			// After a normal finish the question and answer panel is hidden and the speaker icon
			// reset; on an error the description is shown in the answer panel instead.
			if (error == null) {
				tvAsk.setVisibility(View.GONE);
				llAnswer.setVisibility(View.GONE);
				speakerView.setImageResource(R.drawable.speaker0);
			} else {
				answer = error.getErrorDescription();
				micButton.setBackgroundResource(R.drawable.mic_button);
				llAnswer.setVisibility(View.VISIBLE);
				tvAnswer.setText(answer);
			}
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
		}
	};

	private RecognizerListener mRecoListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			micButton.setBackgroundResource(R.drawable.mic_button1);
		}

		@Override
		public void onEndOfSpeech() {
			micButton.setBackgroundResource(R.drawable.mic_button);
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Results arrive in chunks; only when isLast is set is the whole buffer shown as the
			// question.
			mBuffer.append(results.getResultString());
			
			if (isLast) {
				String askContent = mBuffer.toString();
				if(askContent != null) {
					tvAsk.setVisibility(View.VISIBLE);
					tvAsk.setText(askContent);
				}
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
		}

		@Override
		public void onError(SpeechError error) {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

	};

	private SpeechUnderstanderListener mUnderstanderListener = new SpeechUnderstanderListener() {

		@Override
		public void onBeginOfSpeech() {
			// Shows mic_button0 when speech starts; onVolumeChanged then cycles the mic_button0 to
			// mic_button3 icons during listening.
			micButton.setBackgroundResource(R.drawable.mic_button0);
		}

		@Override
		public void onEndOfSpeech() {
			micButton.setBackgroundResource(R.drawable.mic_button);
		}

		@Override
		public void onError(SpeechError error) {
			// Both branches show the reply without speaking it; a null error falls back to the
			// generic error string.
			if(error != null) {
				answer = error.getErrorDescription();
				micButton.setBackgroundResource(R.drawable.mic_button);
				llAnswer.setVisibility(View.VISIBLE);
				tvAnswer.setText(answer);
			} else {
				answer = getString(R.string.error_answer);
				micButton.setBackgroundResource(R.drawable.mic_button);
				llAnswer.setVisibility(View.VISIBLE);
				tvAnswer.setText(answer);
			}
		}

		@Override
		public void onResult(UnderstanderResult result) {
			String results = result.getResultString();
			UnderstanderBean understandResult = JsonParser.parseUnderstandResult(results);
			
			// A missing return code means nothing usable was parsed, so the user hears the "can't
			// hear" reply.
			if(understandResult.getRcCode() != null) {
				
				// Code "0" means the request was understood, so the recognised question is echoed
				// before the branch on service type.
				if (understandResult.getRcCode().equals("0")) {
					
					tvAsk.setVisibility(View.VISIBLE);
					tvAsk.setText(understandResult.getAskContent());
					
					
					if (understandResult.getServer().equals("website")) {	//浏览网页
						
						if(understandResult.getUrl() != null) {
							
							String url = understandResult.getUrl();
							answer = String.format(getString(R.string.tts_answer_format), understandResult.getName());
							showSpeak();
							Uri uri = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							// NEW_TASK is needed to start an activity from a service;
							// EXCLUDE_FROM_RECENTS keeps the opened page out of the recents list.
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(it);
						} else if(understandResult.getMoreResultsServer() != null) {
							
							answer = understandResult.getAnswer();
							showSpeak();
						}
						
						
						
					} else if (understandResult.getServer().equals("app")) {		//app操作
						
						// Only the LAUNCH operation is handled; any other app operation produces
						// no reply.
						if (understandResult.getOperation().equals("LAUNCH")) {		//打开app
							
							if( understandResult.getName() !=null ) {	//查到的最优结果不为空
								
								String name = understandResult.getName();
								String askContent = understandResult.getAskContent();
								
								// Unless the question names system settings, the best-match name
								// is compared, ignoring case, with the labels of installed apps.
								// The first match is announced and launched, and the return skips
								// the not-found reply.
								if(!askContent.contains(mContext.getString(R.string.askcontent_sys_settings))) {
									
									//获得当前的应用列表
									appList= getAppList();
								
									for (AppInfo appInfo : appList) {
									
										if (name.equalsIgnoreCase(appInfo.appName)) {
								
											answer = String.format(getString(R.string.tts_answer_format), name);
											packageName = appInfo.packageName;
											showSpeak();
											startAPP(packageName);
									
											return;
										}
									}
									
									answer = getString(R.string.answer_app_not_found);
									showSpeak();
									
								} else {
									
									answer = String.format(getString(R.string.tts_answer_format), getString(R.string.askcontent_sys_settings));
									showSpeak();
									
									// The settings request opens the Wi-Fi settings screen.
									Intent intent =new Intent(Settings.ACTION_WIFI_SETTINGS);      
						            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						            startActivity(intent);  
								}
								
							} else {	//最优结果为空
								
								// With no best match, the fallback result decides: "baike" speaks
								// its answer, and "website" with a URL announces and opens the
								// page.
								if(understandResult.getMoreResultsServer() != null) {
									
									if (understandResult.getMoreResultsServer().equals("baike")) {
										
										answer = understandResult.getAnswer();
										showSpeak();
										
									} else if (understandResult.getMoreResultsServer().equals("website") && understandResult.getUrl() != null) {
										
										String url = understandResult.getUrl();
										answer = String.format(getString(R.string.tts_answer_format), understandResult.getName());
										showSpeak();
										
										Uri uri = Uri.parse(url);
										Intent it = new Intent(Intent.ACTION_VIEW, uri);
										it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
										startActivity(it);
									}
								}
								
								
							}
							
							
						}
						
					} else if((understandResult.getServer().equals("baike")) || (understandResult.getServer().equals("faq")) ||
							(understandResult.getServer().equals("calc")) || (understandResult.getServer().equals("datetime")) ||
							(understandResult.getServer().equals("openQA")) || (understandResult.getServer().equals("chat"))){
						
						// For these services the answer is spoken unless the question holds a
						// back, cancel, exit or volume phrase. In that case a key is injected and
						// nothing is shown or spoken, even though answer was assigned.
						if(understandResult.getAnswer() != null) {	//最优结果不为空
							
							answer = understandResult.getAnswer();
							
							String askContent = understandResult.getAskContent();

							if (askContent.contains(getString(R.string.askcontent_back)) || 
									askContent.contains(getString(R.string.askcontent_cancel)) ||
									askContent.contains(getString(R.string.askcontent_exit))) {
								
								RootShellCmd.simulateKey(KeyEvent.KEYCODE_BACK);
								
							} else if (askContent.contains(getString(R.string.askcontent_volume_up))) {
								
								RootShellCmd.simulateKey(KeyEvent.KEYCODE_VOLUME_UP);
								
							} else if (askContent.contains(getString(R.string.askcontent_volume_down))) {
								
								RootShellCmd.simulateKey(KeyEvent.KEYCODE_VOLUME_DOWN);

							} else {
								showSpeak();
							}
						}
					}else {	//其他服务
						answer = understandResult.getAnswer();
						showSpeak();
					}
					
					
				} else if (understandResult.getRcCode().equals("4")) {	//语义理解失败
					
					tvAsk.setVisibility(View.VISIBLE);
					tvAsk.setText(understandResult.getAskContent());
					
					if (understandResult.getAskContent().contains(getString(R.string.askcontent_wifi_on)) || 
							understandResult.getAskContent().contains(getString(R.string.askcontent_bluetooth_on)) ||
							understandResult.getAskContent().contains(getString(R.string.askcontent_sys_settings))) {
						
						answer = String.format(getString(R.string.tts_answer_format), getString(R.string.settings));
						
						Intent intent =new Intent(Settings.ACTION_WIFI_SETTINGS);
			            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			            startActivity(intent); 
			            
					} else if (understandResult.getAskContent().contains(getString(R.string.askcontent_back)) || 
							understandResult.getAskContent().contains(getString(R.string.askcontent_exit)) || 
							understandResult.getAskContent().contains(getString(R.string.askcontent_cancel))) {
						
						// The key-injection branches return early, so they stay silent; every
						// other branch here ends in the shared showSpeak call after the chain.
						RootShellCmd.simulateKey(KeyEvent.KEYCODE_BACK);
						return;
					} else if (understandResult.getAskContent().contains(getString(R.string.askcontent_volume_up))) {
						
						RootShellCmd.simulateKey(KeyEvent.KEYCODE_VOLUME_UP);
						return;
					}  else if (understandResult.getAskContent().contains(getString(R.string.askcontent_volume_down))) {
						
						RootShellCmd.simulateKey(KeyEvent.KEYCODE_VOLUME_DOWN);
						return;
					} else if (understandResult.getAskContent().contains(getString(R.string.askcontent_standby))) {
						
						RootShellCmd.simulateKey(KeyEvent.KEYCODE_POWER);
						return;
					} else if (understandResult.getAskContent().contains(getString(R.string.askcontent_shutdown))) {
						
						answer = getString(R.string.shutdown_ion);
											
						Intent intent = new Intent(VoiceService.this, ShutdownDialog.class);
						// The "shutdown" extra tells ShutdownDialog what to do: 1 for shutdown
						// here, 0 for reboot below.
						intent.putExtra("shutdown", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);	
												
					} else if (understandResult.getAskContent().contains(getString(R.string.askcontent_reboot))){
						
						answer = getString(R.string.reboot_ion);
											
						Intent intent = new Intent(VoiceService.this, ShutdownDialog.class);
						intent.putExtra("shutdown", 0);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);	
												
					}else {
						answer = getString(R.string.answer_hear_not_clearly);
					}
					showSpeak();
				} else {
					// Any other return code is answered with "didn't hear clearly".
					answer = getString(R.string.answer_hear_not_clearly);
					showSpeak();
				}
			} else {
				answer = getString(R.string.answer_cant_hear);
				showSpeak();
			}
		}

		public void startAPP(String appPackageName) {
			try {
				// getLaunchIntentForPackage returns null for a package with no launcher activity;
				// the exception from addFlags is caught and reported as app not found.
				Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				answer = getString(R.string.answer_app_not_found);
				showSpeak();
			}
		}

		private ArrayList<AppInfo> getAppList() {

			// Rebuilds the list from every installed package on each call, using the package label
			// as the name to match against.
			appList = new ArrayList<AppInfo>();
			List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);

			for (int i = 0; i < packages.size(); i++) {

				PackageInfo packageInfo = packages.get(i);
				AppInfo tmpInfo = new AppInfo();

				tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
				tmpInfo.packageName = packageInfo.packageName;
				appList.add(tmpInfo);
			}
			return appList;
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Maps the input volume onto the icons mic_button0 to mic_button3; for example, volume
			// 10 gives 10 % 4 = 2, which selects "mic_button2".
			int voiceLevel = volume%4;
			
			int id = mContext.getResources().getIdentifier("mic_button" + voiceLevel, "drawable", mContext.getPackageName());
			micButton.setBackgroundResource(id);
		}
	};

	/**
	 * Shows the current answer and starts a new synthesis of it; this is the single
	 * display-and-speak path used by the handlers.
	 */
	private void showSpeak() {
		llAnswer.setVisibility(View.VISIBLE);
		tvAnswer.setText(answer);
		startSpeak(answer);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each engine is released only if it was created; removing the overlay depends on showView
		// having added mLayout in onCreate.
		if (mIat != null) {
			mIat.cancel();
			mIat.destroy();
		}
		if (mTts != null) {
			mTts.stopSpeaking();
			mTts.destroy();
		}
		if (understander != null) {
			understander.cancel();
			understander.destroy();
		}
		mWindowManager.removeView(mLayout);
	}


	/**
	 * Pairs an app's visible label with its package name; both default to empty strings.
	 */
	public class AppInfo {
		public String appName = "";
		public String packageName = "";
	}

}
