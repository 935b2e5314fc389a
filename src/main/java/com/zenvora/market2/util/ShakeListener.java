/*
 * Detects shakes from accelerometer readings. Construction registers the listener at once, and
 * each event that arrives at least 70 ms after the last accepted one is compared with the previous
 * reading. The change across the three axes is divided by the elapsed milliseconds and scaled to
 * give a speed. Reaching the threshold calls the registered OnShakeListener. stop() unregisters,
 * and start() can register it again.
 */
package com.zenvora.market2.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇检测：创建后即开始监听加速度传感器，stop()后停止
 */
public class ShakeListener implements SensorEventListener {

    /**
     * 两次检测的最短间隔(毫秒)
     */
    private static final int INTERVAL = 70;
    /**
     * 速度阈值，超过即视为摇动
     */
    private static final int SPEED_THRESHOLD = 2000;

    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    /**
     * The last accepted reading, used as the baseline for the next change; all three start at 0.
     */
    private float lastX, lastY, lastZ;
    private long lastTime;

    public interface OnShakeListener {
        void onShake();
    }

    public ShakeListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        start();
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // On a device with no accelerometer nothing is registered, so no shake is ever
            // reported.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setOnShake(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        long interval = now - lastTime;
        // Events inside the gate are dropped without touching the baseline, so the next accepted
        // event measures the change over the whole gap.
        if (interval < INTERVAL) {
            return;
        }
        lastTime = now;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float dx = x - lastX;
        float dy = y - lastY;
        float dz = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // Example: a change of magnitude 14 over 70 ms gives 14 / 70 * 10000 = 2000, which just
        // reaches the threshold; the same change over 100 ms gives 1400 and does not.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
        if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
