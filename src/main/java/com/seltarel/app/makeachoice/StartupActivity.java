/*
 * Shows the splash screen, slides the logo and tip in, and opens MakeAChoiceActivity only after
 * both a 2-second timer and App data initialisation have finished. Each side sets its own flag and
 * then calls next, so whichever finishes last triggers the switch. Progress callbacks from
 * initialisation go through runOnUiThread, so they may be called from a thread other than the UI
 * thread.
 */
package com.seltarel.app.makeachoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltarel.app.makeachoice.utils.AnimationUtils2;

public class StartupActivity extends Activity {
	private boolean animationFinish = false;
	private boolean initFinish = false;
	/**
	 * Created during construction, so it is bound to the UI thread's looper. The callback returns
	 * false, which leaves messages to default handling; next uses this handler only to post the
	 * screen change.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});

	private ProgressBar progress;
	private TextView progress_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		progress = findViewById(R.id.progress);
		progress_text = findViewById(R.id.progress_text);
		System.out.println("Startup 启动");
		// Waits 300 ms, then slides the logo in over 1400 ms and the tip over 1700 ms, paired by
		// array index.
		findViewById(R.id.logo).postDelayed(new Runnable() {

			@Override
			public void run() {
				AnimationUtils2.slideInLeft(new View[] { findViewById(R.id.logo), findViewById(R.id.tip) },
						new int[] { 1400, 1700 });
			}
		}, 300);

		// The tip's slide ends at 300 + 1700 = 2000 ms, which is why the animation counts as
		// finished at this point.
		findViewById(R.id.logo).postDelayed(new Runnable() {

			@Override
			public void run() {
				animationFinish = true;
				next();
			}
		}, 2000);

		App.app.initData(new App.InitDataHandler() {
			@Override
			public void showProgress() {
				StartupActivity.this.showProgress();
			}

			@Override
			public void setProgressText(String text) {
				StartupActivity.this.setProgressText(text);
			}

			@Override
			public void initFinished() {
				initFinish = true;
				next();
			}

			@Override
			public void hideProgress() {
				StartupActivity.this.hideProgress();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called once by the timer and once by initFinished. Only the call that finds both flags true
	 * starts the next screen. Posting to mHandler runs the switch on the UI thread even when
	 * initFinished arrives from elsewhere. finish keeps the splash off the back stack.
	 */
	private void next() {
		if (animationFinish && initFinish) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					startActivity(new Intent(StartupActivity.this, MakeAChoiceActivity.class));
					finish();
				}
			});
		}
	}

	private void showProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.VISIBLE);
				progress_text.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
				progress_text.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void setProgressText(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress_text.setText(text);
			}
		});
	}
}
