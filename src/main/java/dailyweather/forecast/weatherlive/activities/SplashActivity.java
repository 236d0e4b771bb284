package dailyweather.forecast.weatherlive.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import dailyweather.forecast.weatherlive.R;

public class SplashActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private CountDownTimer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.adview_layout_first);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // Waits 2000 ms in total; the 500 ms ticks do nothing. Then it opens Activity_Setting and
        // finishes the splash so Back does not return to it. Closing the splash earlier cancels it.
        timer = new CountDownTimer(2000, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                startActivity(new Intent(getBaseContext(), Activity_Setting.class));
                finish();
                progressBar.setVisibility(View.GONE);
            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
