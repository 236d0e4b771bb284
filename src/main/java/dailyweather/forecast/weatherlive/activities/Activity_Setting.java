/*
 * Shows a one-time settings screen of six toggles (units, time format, lock screen and two
 * notification options). The toggles only change fields of an in-memory Settings object. Only the
 * Done button saves them through PreferenceHelper, schedules or cancels alarms, notifies the three
 * publishers and finishes. Done also stores KEY_REMEMBER as "true", and onResume then forwards
 * every later visit straight to MainActivity. The activity registers with the temperature,
 * distance and time-format publishers in onCreate and removes itself from them in onDestroy.
 */
package dailyweather.forecast.weatherlive.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Settings;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.utils.NotificationUtils;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.Const;
import dailyweather.forecast.weatherlive.weather.observer.distance.UpdateDistance;
import dailyweather.forecast.weatherlive.weather.observer.formattime.UpdateTime;
import dailyweather.forecast.weatherlive.weather.observer.temp.UpdateTemperature;

import java.util.Calendar;

public class Activity_Setting extends BaseActivity implements UpdateTemperature, UpdateDistance, UpdateTime {
    /**
     * Starts with the Settings defaults. A listener only fires when its toggle's state changes, so
     * any toggle the user never touches leaves its field at that default when Done saves.
     */
    private Settings settings = new Settings();
    /**
     * Kept as a field, unlike the other toggles, because onActivityResult must uncheck it when
     * overlay permission is still missing.
     */
    private ToggleButton tgLockScreenSettings;
    private NotificationUtils notificationsUtils;

    @Override
    protected void onResume() {
        super.onResume();
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so a missing preference keeps the user on this screen.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this))) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Passes a widget's location extra on to MainActivity and marks that the launch came
            // from a widget.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            // NO_ANIMATION and overridePendingTransition(0, 0) together hide the switch, so the
            // settings screen is not seen flashing past.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        Const.publisherTemPerature.removeObserver(this);
        Const.publisherDistance.removeObserver(this);
        Const.publisherTimeFormat.removeObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Each registration made here is undone in onDestroy.
        Const.publisherTemPerature.registerObserver(this);
        Const.publisherDistance.registerObserver(this);
        Const.publisherTimeFormat.registerObserver(this);
        notificationsUtils = new NotificationUtils(getContext());
        TextView tvDone = findViewById(R.id.tvDone);
        final ToggleButton tgDistance = findViewById(R.id.tgDistance_setting);
        final ToggleButton tgTemperature = findViewById(R.id.tgTemperature_setting);
        final ToggleButton tgTimeFormat = findViewById(R.id.tg_format_time_setting);
        tgLockScreenSettings = findViewById(R.id.tgLock_settings);
        final ToggleButton tgNotifi = findViewById(R.id.tgNotifi_settings);
        final ToggleButton tgNotifiSecond = findViewById(R.id.tg_notifi_second_settings);


        tgTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperature = isChecked;
            }
        });

        tgDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDistance = isChecked;
            }
        });

        tgTimeFormat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat = isChecked;
            }
        });

        tgLockScreenSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the toggle without overlay permission opens the system request. The
                // outcome comes back in onActivityResult, which unchecks the toggle if permission
                // was refused, and that change runs this listener again with isChecked false.
                if (isChecked && !Utils.checkOverlayPermission(Activity_Setting.this)) {
                    Utils.requestOverlayPermission(Activity_Setting.this);
                }
                settings.isLockScreen = isChecked;
            }
        });

        tgNotifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isNotifi = isChecked;
            }
        });


        tgNotifiSecond.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isNotifiSecond = isChecked;
            }
        });

        // Check if notification enabled or not.
        if (notificationsUtils.isNotificationEnabled()) {
            // Checked once, in onCreate. If notifications are off, the user cannot flip either
            // notification toggle, so both keep their Settings defaults.
            tgNotifi.setClickable(true);
            tgNotifiSecond.setClickable(true);
        } else {
            tgNotifi.setClickable(false);
            tgNotifiSecond.setClickable(false);
        }


        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is started before the preferences are written, with no launch
                // flags; this screen is removed by the finish() at the end of the handler.
                startActivity(new Intent(getContext(), MainActivity.class));
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                // Together with KEY_FIRT_SETTINGS, this is the flag onResume reads to skip this
                // screen from then on.
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getInstances());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                // Time format, distance, temperature and the first notification flag are saved as
                // the strings "true"/"false" by concatenation. Lock screen and the second
                // notification flag are saved as booleans, so readers must use the matching getter
                // for each key.
                PreferenceHelper.saveStringSPR("KEY_TIME_FORMAT", settings.isTimeFormat + "", BaseActivity.getInstances());
                PreferenceHelper.saveStringSPR("KEY_DISTANCE", settings.isDistance + "", BaseActivity.getInstances());
                PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", settings.isTemperature + "", BaseActivity.getInstances());
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", settings.isNotifi + "", getContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_SECOND", settings.isNotifiSecond, getContext());
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());

                // Alarms are changed only when notifications are enabled. Otherwise both blocks
                // show the toast and any alarms already scheduled stay as they were.
                if (!notificationsUtils.isNotificationEnabled()) { // Notification not enabled, show toast.
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                } else
                    // Notification enabled, schedule or cancel the notifications.
                    if (settings.isNotifi) startNotification();
                    else cancelNotification();

                if (!notificationsUtils.isNotificationEnabled()) { // Notification not enabled, show toast.
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                } else
                    // Notification enabled, schedule or cancel the notifications.
                    if (settings.isNotifiSecond) startNotificationSecond();
                    else cancelNotificationSecond();

                // Runs after every preference above has been written, so the saved values are in
                // place when the publishers notify. This activity's own update callbacks do
                // nothing.
                Const.publisherDistance.notifyObservers();
                Const.publisherTemPerature.notifyObservers();
                Const.publisherTimeFormat.notifyObservers();
                finish();
            }
        });
    }

    /**
     * Sends the half-hourly alarm to NotificationService with request code 0. Its target component
     * differs from the AlarmService alarms, so its PendingIntent never matches theirs.
     */
    private void startNotificationSecond() {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        // Fires right away, then repeats every half hour. RTC does not wake the device, so alarms
        // that fall due while it sleeps are delivered when it wakes.
        alarmManager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, PendingIntent.getService(getContext(), 0, new Intent(getContext(), NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Cancelling works by matching the PendingIntent's component and request code 0 with the one
     * built in startNotificationSecond.
     */
    private void cancelNotificationSecond() {
        Intent intent = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }


    /**
     * Schedules daily notifications at 6:00, 12:00 and 18:00.
     */
    private void startNotification() {
        // The ids 111 to 113 must stay the same as the request codes cancelled in
        // cancelNotification, or the old alarms survive a cancel.
        startANotif(111, 6, 0, 0);
        startANotif(112, 12, 0, 0);
        startANotif(113, 18, 0, 0);
    }

    /**
     * Schedules one daily alarm at the given time, today or, if that time has already passed,
     * tomorrow. The id is the PendingIntent request code, so each time slot needs its own id. For
     * example, startANotif(112, 12, 0, 0) called at 14:30 first fires tomorrow at 12:00, then about
     * every 24 hours. Milliseconds are not reset.
     */
    private void startANotif(int id, int hourOfDay, int minute, int second) {
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same id. Rescheduling a
        // slot therefore replaces its alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(this, id, new Intent(getContext(), AlarmService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, second);
        // Compares with a fresh "now". A time equal to now to the millisecond is not before it, so
        // that alarm is set for today.
        if (alarmTime.before(Calendar.getInstance())) alarmTime.add(Calendar.DATE, 1);
        // getSystemService can return null, and in that case nothing is scheduled.
        if (manager != null) {
            manager.setRepeating(AlarmManager.RTC, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * Cancel the notification service.
     */
    private void cancelNotification() {
        // PendingIntent matching ignores extras and compares component, action, data and request
        // code. A bare AlarmService intent with codes 111 to 113 therefore finds the three daily
        // alarms.
        Intent intent = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the permission is checked again directly, because that
        // check decides whether the lock-screen toggle stays on.
        if (requestCode == Utils.REQUEST_OVERLAY_PERMISSION)
            if (!Utils.checkOverlayPermission(this)) tgLockScreenSettings.setChecked(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void back() {
        // The base back() finishes only on its first call before onStop. The finish() here runs on
        // every call.
        super.back();
        finish();
    }

    @Override
    public void updateTemperature() {

    }

    @Override
    public void updateDistance() {

    }

    @Override
    public void updateTimeFormat() {

    }
}
