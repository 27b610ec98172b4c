/*
 * Estimates device orientation by fusing gyroscope integration with an
 * accelerometer-plus-magnetometer reading, and reports gyroscope rates to a callback.
 * Accelerometer events recompute accelOrientation from the latest magnetic field. Gyroscope events
 * rotate rotationMatrix by a quaternion step and refresh orientation. After a 1 s delay,
 * FusionTask runs every 30 ms on the Timer thread: it blends orientation with accelOrientation,
 * rebuilds rotationMatrix from the blend, and posts to the handler, which hands gyroValues and
 * gyroAngles to the OrientationCallback. The timer starts in the constructor and runs until
 * cancelTimer, whatever stopListening and resume do.
 */
package com.jt.iwala.find.picture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class OrientationTracker implements SensorEventListener {
    /**
     * Period of FusionTask in milliseconds; 30 ms gives roughly 33 blends per second.
     */
    public static final int TIMER_PERIOD_MS = 30;
    /**
     * Weight of the gyro-integrated angle in FusionTask; the accelerometer-magnetometer angle gets
     * the remaining 0.02, so each tick moves about 2% of the gap toward it.
     */
    public static final float FILTER_COEFFICIENT = 0.98f;
    public static final float EPSILON = 0.000000001f;
    /**
     * At or below this angular speed, gyroToQuaternion leaves the rotation axis at zero instead of
     * dividing by a near-zero norm.
     */
    private static final float MIN_NORM = 1e-9f;
    public Handler handler;
    /**
     * Last gyroscope rates in rad/s as copied from the event; the callback receives this same
     * array.
     */
    private float[] gyroValues = new float[3];
    /**
     * Running sum of the raw gyro rates, added once per gyro event without multiplying by the time
     * step.
     */
    private float[] gyroAngles = {0, 0, 0};
    /**
     * Row-major 3x3 orientation matrix; it starts as identity, is multiplied by each gyro step,
     * and is replaced by the fused estimate on every FusionTask run.
     */
    private float[] rotationMatrix = new float[9];
    /**
     * Azimuth, pitch and roll in radians taken from rotationMatrix; FusionTask overwrites it with
     * the blended values.
     */
    private float[] orientation = new float[3];
    private float[] magneticField = new float[3];
    private SensorManager sensorManager = null;
    /**
     * True until the first gyro event seeds rotationMatrix from accelOrientation.
     */
    private boolean awaitingFirstGyro;
    private float[] accelerometer = new float[3];
    /**
     * Angles from accelerometer plus magnetic field; they stay zero until
     * SensorManager.getRotationMatrix first succeeds.
     */
    private float[] accelOrientation = new float[3];
    private float[] filteredOrientation = new float[3];
    private Timer timer = new Timer();
    private OrientationCallback callback;
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            notifyListener();
        }
    };
    private float[] rawRotationMatrix = new float[9];
    private long timestamp;

    /**
     * Sensors register and the timer starts here, so events and FusionTask runs begin as soon as
     * the object exists; the Handler binds to the Looper of the constructing thread, which is
     * where callbacks are delivered.
     */
    public OrientationTracker(Context context, OrientationCallback callback) {
        this.callback = callback;
        awaitingFirstGyro = true;
        orientation[0] = 0f;
        orientation[1] = 0f;
        orientation[2] = 0f;
        rotationMatrix[0] = 1f;
        rotationMatrix[1] = 0;
        rotationMatrix[2] = 0;
        rotationMatrix[3] = 0;
        rotationMatrix[4] = 1f;
        rotationMatrix[5] = 0;
        rotationMatrix[6] = 0;
        rotationMatrix[7] = 0;
        rotationMatrix[8] = 1f;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        registerSensors();
        // First FusionTask run after 1000 ms, then one every TIMER_PERIOD_MS.
        timer.scheduleAtFixedRate(new FusionTask(), 1000, TIMER_PERIOD_MS);
        handler = new Handler();
    }

    /**
     * Only unregisters sensors; the timer keeps blending the frozen angles and posting callbacks
     * until cancelTimer.
     */
    public void stopListening() {
        sensorManager.unregisterListener(this);
    }

    public void resume() {
        registerSensors();
    }

    public void registerSensors() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Magnetic events only store the field, which is used at the next accelerometer event.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, accelerometer, 0, 3);
                updateOrientationFromAccel();
                break;
            case Sensor.TYPE_GYROSCOPE:
                fuseGyro(event);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magneticField, 0, 3);
                break;
            default:
                break;
        }
    }

    public void updateOrientationFromAccel() {
        // 通过加速度计和地磁场计算旋转矩阵
        boolean success = SensorManager.getRotationMatrix(rawRotationMatrix, null, accelerometer, magneticField);
        // When getRotationMatrix returns false, accelOrientation keeps its previous values, which
        // are zeros before the first success.
        if (success) {
            SensorManager.getOrientation(rawRotationMatrix, accelOrientation);
        }
    }

    /**
     * Builds a unit quaternion (x, y, z, w) for one gyro step: the axis is the normalised rate
     * vector and the half-angle is the rate norm times timeFactor, which fuseGyro passes as dT/2.
     * For example, rates (0, 0, π) rad/s over 0.02 s give half-angle 0.0314 and quaternion (0, 0,
     * 0.0314, 0.9995).
     */
    private void gyroToQuaternion(float[] gyroValues, float[] quaternion, float timeFactor) {
        float[] normVals = new float[3];
        // 算手机的旋转角速度
        float gyroValuesNorm = (float) Math.sqrt(gyroValues[0] * gyroValues[0] + gyroValues[1] * gyroValues[1] + gyroValues[2] * gyroValues[2]);

        // Below MIN_NORM the axis stays zero, so the result is (0, 0, 0, cos of a tiny angle),
        // practically no rotation.
        if (gyroValuesNorm > MIN_NORM) {
            normVals[0] = gyroValues[0] / gyroValuesNorm;
            normVals[1] = gyroValues[1] / gyroValuesNorm;
            normVals[2] = gyroValues[2] / gyroValuesNorm;
        }

        float thetaOverTwo = gyroValuesNorm * timeFactor;
        float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
        quaternion[0] = sinThetaOverTwo * normVals[0];
        quaternion[1] = sinThetaOverTwo * normVals[1];
        quaternion[2] = sinThetaOverTwo * normVals[2];
        quaternion[3] = cosThetaOverTwo;
    }

    public void fuseGyro(SensorEvent event) {
        // accelOrientation is assigned at construction and never set to null, so this body runs
        // for every gyro event.
        if (accelOrientation != null) {

            // Seeds the integration with identity times the matrix built from the current
            // accelerometer angles, so gyro steps start from that attitude.
            if (awaitingFirstGyro) {
                float[] matrix = eulerToMatrix(accelOrientation);
                float[] correctedVec = new float[3];
                SensorManager.getOrientation(matrix, correctedVec);
                rotationMatrix = multiplyMatrices(rotationMatrix, matrix);
                awaitingFirstGyro = false;
            }
            float[] deltaVector = new float[4];

            // The first event has no previous timestamp, so deltaVector stays all zero;
            // getRotationMatrixFromVector turns that into the identity, leaving rotationMatrix
            // unchanged.
            if (timestamp != 0) {
                // Converts nanoseconds to seconds; for example, events 20,000,000 ns apart give dT
                // = 0.02.
                final float dT = (event.timestamp - timestamp) * (1.0f / 1000000000.0f);
                System.arraycopy(event.values, 0, gyroValues, 0, 3);
                // 将夹角转换成四元数
                gyroToQuaternion(gyroValues, deltaVector, dT / 2.0f);

                gyroAngles[0] += gyroValues[0];
                gyroAngles[1] += gyroValues[1];
                gyroAngles[2] += gyroValues[2];


            }
            timestamp = event.timestamp;
            float[] deltaMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(deltaMatrix, deltaVector);
            // A fresh array replaces rotationMatrix here, and FusionTask replaces it again on its
            // own thread.
            rotationMatrix = multiplyMatrices(rotationMatrix, deltaMatrix);
            SensorManager.getOrientation(rotationMatrix, orientation);

        }
    }

    /**
     * 把欧拉角转换成矩阵
     */
    private float[] eulerToMatrix(float[] orientation) {
        // Builds one row-major matrix per axis from the angles and returns rotZ · (rotX · rotY);
        // with all angles zero, each factor and so the result is the identity.
        float[] rotX = new float[9];
        float[] rotY = new float[9];
        float[] rotZ = new float[9];
        // orientation[0] 对应的是z
        // orientation[1] 对应的是x
        // orientation[2] 对应的是y
        float sinX = (float) Math.sin(orientation[1]);
        float cosX = (float) Math.cos(orientation[1]);
        float sinY = (float) Math.sin(orientation[2]);
        float cosY = (float) Math.cos(orientation[2]);
        float sinZ = (float) Math.sin(orientation[0]);
        float cosZ = (float) Math.cos(orientation[0]);

        rotX[0] = 1;
        rotX[1] = 0;
        rotX[2] = 0;
        rotX[3] = 0;
        rotX[4] = cosX;
        rotX[5] = sinX;
        rotX[6] = 0;
        rotX[7] = -sinX;
        rotX[8] = cosX;

        rotY[0] = cosY;
        rotY[1] = 0;
        rotY[2] = sinY;
        rotY[3] = 0;
        rotY[4] = 1;
        rotY[5] = 0;
        rotY[6] = -sinY;
        rotY[7] = 0;
        rotY[8] = cosY;

        rotZ[0] = cosZ;
        rotZ[1] = sinZ;
        rotZ[2] = 0;
        rotZ[3] = -sinZ;
        rotZ[4] = cosZ;
        rotZ[5] = 0;
        rotZ[6] = 0;
        rotZ[7] = 0;
        rotZ[8] = 1;

        return multiplyMatrices(rotZ, multiplyMatrices(rotX, rotY));
    }

    /**
     * Row-major 3x3 product a · b written into a new array; the inputs are left untouched, so
     * callers can assign the result back to one of them.
     */
    private float[] multiplyMatrices(float[] a, float[] b) {
        float[] output = new float[9];

        output[0] = a[0] * b[0] + a[1] * b[3] + a[2] * b[6];
        output[1] = a[0] * b[1] + a[1] * b[4] + a[2] * b[7];
        output[2] = a[0] * b[2] + a[1] * b[5] + a[2] * b[8];
        output[3] = a[3] * b[0] + a[4] * b[3] + a[5] * b[6];
        output[4] = a[3] * b[1] + a[4] * b[4] + a[5] * b[7];
        output[5] = a[3] * b[2] + a[4] * b[5] + a[5] * b[8];
        output[6] = a[6] * b[0] + a[7] * b[3] + a[8] * b[6];
        output[7] = a[6] * b[1] + a[7] * b[4] + a[8] * b[7];
        output[8] = a[6] * b[2] + a[7] * b[5] + a[8] * b[8];
        return output;
    }

    /**
     * Passes the live gyroValues and gyroAngles arrays, not copies, so the receiver sees later
     * sensor updates; the fused orientation is not passed.
     */
    public void notifyListener() {
        callback.onOrientationChanged(gyroValues, gyroAngles);
    }

    /**
     * Timer.cancel is final: the timer cannot be rescheduled, and resume only re-registers
     * sensors.
     */
    public void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    public interface OrientationCallback {
        void onOrientationChanged(float[] gyro, float[] gyroSum);
    }

    /**
     * Runs on the Timer's thread every TIMER_PERIOD_MS, blends each of the three angles
     * separately, then makes the blend the new base for gyro integration.
     */
    class FusionTask extends TimerTask {

        @Override
        public void run() {
            // When the two angles sit on opposite sides of the ±π seam, 2π is added to the
            // negative one before blending and removed again if the result exceeds π. For example,
            // gyro −3.0 and accel 3.0 give 0.98·3.2832 + 0.02·3.0 = 3.2775, minus 2π = −3.0057,
            // where a plain blend would give −2.88.
            if (orientation[0] < -Math.PI / 2 && accelOrientation[0] > 0) {
                filteredOrientation[0] = (float) (FILTER_COEFFICIENT * (orientation[0] + 2 * Math.PI) + (1 - FILTER_COEFFICIENT) * accelOrientation[0]);
                filteredOrientation[0] -= (filteredOrientation[0] > Math.PI) ? 2 * Math.PI : 0;
            } else if (accelOrientation[0] < -Math.PI / 2 && orientation[0] > 0) {
                // Mirror case: here the accelerometer angle is the one raised by 2π.
                filteredOrientation[0] = (float) (FILTER_COEFFICIENT * orientation[0] + (1 - FILTER_COEFFICIENT) * (accelOrientation[0] + 2 * Math.PI));
                filteredOrientation[0] -= (filteredOrientation[0] > Math.PI) ? 2 * Math.PI : 0;
            } else {
                filteredOrientation[0] = FILTER_COEFFICIENT * orientation[0] + (1 - FILTER_COEFFICIENT) * accelOrientation[0];
            }

            // Same seam handling for index 1, pitch.
            if (orientation[1] < -Math.PI / 2 && accelOrientation[1] > 0) {
                filteredOrientation[1] = (float) (FILTER_COEFFICIENT * (orientation[1] + 2 * Math.PI) + (1 - FILTER_COEFFICIENT) * accelOrientation[1]);
                filteredOrientation[1] -= (filteredOrientation[1] > Math.PI) ? 2 * Math.PI : 0;
            } else if (accelOrientation[1] < -Math.PI / 2 && orientation[1] > 0) {
                filteredOrientation[1] = (float) (FILTER_COEFFICIENT * orientation[1] + (1 - FILTER_COEFFICIENT) * (accelOrientation[1] + 2 * Math.PI));
                filteredOrientation[1] -= (filteredOrientation[1] > Math.PI) ? 2 * Math.PI : 0;
            } else {
                filteredOrientation[1] = FILTER_COEFFICIENT * orientation[1] + (1 - FILTER_COEFFICIENT) * accelOrientation[1];
            }

            // Same seam handling for index 2, roll.
            if (orientation[2] < -Math.PI / 2 && accelOrientation[2] > 0) {
                filteredOrientation[2] = (float) (FILTER_COEFFICIENT * (orientation[2] + 2 * Math.PI) + (1 - FILTER_COEFFICIENT) * accelOrientation[2]);
                filteredOrientation[2] -= (filteredOrientation[2] > Math.PI) ? 2 * Math.PI : 0;
            } else if (accelOrientation[2] < -Math.PI / 2 && orientation[2] > 0) {
                filteredOrientation[2] = (float) (FILTER_COEFFICIENT * orientation[2] + (1 - FILTER_COEFFICIENT) * (accelOrientation[2] + 2 * Math.PI));
                filteredOrientation[2] -= (filteredOrientation[2] > Math.PI) ? 2 * Math.PI : 0;
            } else {
                filteredOrientation[2] = FILTER_COEFFICIENT * orientation[2] + (1 - FILTER_COEFFICIENT) * accelOrientation[2];
            }

            // Rebuilding rotationMatrix and orientation from the blend feeds the correction back,
            // so later gyro steps integrate from the fused angles.
            rotationMatrix = eulerToMatrix(filteredOrientation);
            System.arraycopy(filteredOrientation, 0, orientation, 0, 3);

            // Hands off to the handler's thread, where updateRunnable calls notifyListener.
            handler.post(updateRunnable);
        }
    }
}
