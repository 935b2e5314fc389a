/*
 * Shows a shake screen that fetches one gift code. A shake plays an animation on the image; when
 * the animation ends, the phone vibrates and a request goes out with the gift id taken from the
 * intent. onResponse parses the reply and, on success, stores the code and posts message 1 to the
 * handler. The handler plays the loaded sound and shows a dialog with the gift name and code,
 * whose button copies the code and leaves the screen. After that first completed shake, the shaken
 * flag makes later shakes stop the listener, and onResume and onPause start and stop listening.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zenvora.market2.R;
import com.zenvora.market2.model.GetGiftBean;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.ShakeListener;
import com.zenvora.market2.util.T;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ShakeActivity extends AsyncActivity {

	private ImageView shakeImageView;
	private ShakeListener shakeListener;
	private Vibrator vibrator;
	/**
	 * Becomes true only in onAnimationEnd, after the request is sent; from then on the next shake
	 * stops the listener instead of animating.
	 */
	private boolean shaken = false;
	private Handler handler;
	private SoundPool soundPool;
	/**
	 * Maps the local key 1 to the sample id returned by SoundPool.load; the handler looks up key 1
	 * when it plays the success sound.
	 */
	private Map<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
	private String giftName;
	private String giftID;
	private DialogHelper dh;
	/**
	 * Gift code from a successful response; read by both the dialog text and the copy button.
	 */
	private String CdKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shake);
		giftName = getIntent().getStringExtra("giftname");
		giftID = getIntent().getStringExtra("giftid");
		setTitle("摇一摇");
		setLeft(R.drawable.slt_ic_back);
		dh = new DialogHelper(this);

		shakeImageView = findViewById(R.id.iv_shake);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Allows at most 2 streams at once on the system audio stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
		// Loading is asynchronous; only the sample id is stored here, and the sound is played
		// later, after a response has arrived.
		soundMap.put(1, soundPool.load(this, R.raw.succeed_shake, 1));
		shakeListener = new ShakeListener(this);
		// The listener is only created here; it starts listening in onResume.
		shakeListener.setOnShake(onShake);

		// The handler must exist before any response arrives, because onResponse posts to it.
		initHandler();

	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		GetGiftBean giftBagBean = New.parse(data.getContent(), GetGiftBean.class);
		// A failed result does nothing, so no dialog is shown and CdKey keeps its previous value.
		if (giftBagBean.isSuccess()) {
			CdKey = giftBagBean.getInfo().getNumber();
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
			
		}

	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Plays once: left and right volume 1, priority 1, loop 0 (no repeat) and rate
					// 1.
					soundPool.play(soundMap.get(1), 1, 1, 1, 0, 1);
					// Skips the dialog when the activity is already closing.
					if (!isFinishing()) {
						dh.setView(R.layout.layout_dialog_shake)
								.setOnClickClose(R.id.v_close)
								.setViewValue(R.id.tv_title03, giftName)
								.setViewValue(R.id.tv_title04, CdKey).show();
						// The clickable area copies the code, closes the dialog and then goes
						// back, so the screen exits once the code has been taken.
						dh.setViewValue(R.id.linear, new View.OnClickListener() {

							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							@Override
							public void onClick(View v) {
								T.copyToClipboard(CdKey);
								dh.dismiss();
								onBackPressed();

							}
						});
					}

					break;
				}
			}
		};

	}

	private ShakeListener.OnShakeListener onShake = new ShakeListener.OnShakeListener() {
		@Override
		public void onShake() {
			if (!shaken) {
				Animation shake = AnimationUtils.loadAnimation(ShakeActivity.this, R.anim.shake);
				shake.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						startVibrator();
						// Sent only after the animation finishes, so the vibration and request
						// follow the visible shake.
						addRequest("http://mobileapi.market.example/index.php?tp=andv4/gift3&op=rock&giftid=" + giftID, 0).request();
						shaken = true;

					}
				});
				shakeImageView.startAnimation(shake);
			} else {
				shakeListener.stop();
			}

		}
	};

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	public void startVibrator() {
		// The pattern alternates off and on times: wait 500 ms, vibrate 300 ms, wait 500 ms,
		// vibrate 300 ms; -1 means the pattern does not repeat.
		vibrator.vibrate(new long[] { 500, 300, 500, 300 }, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shakeListener != null) {
			shakeListener.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (shakeListener != null) {
			shakeListener.stop();
		}
		if (soundPool != null) {
			// Pauses every sound that is playing while the screen is not visible.
			soundPool.autoPause();
		}
	}

}
