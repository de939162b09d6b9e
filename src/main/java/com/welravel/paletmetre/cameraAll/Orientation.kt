/*
 * Turns rotation-vector readings into pitch and roll in degrees and hands them to one Listener.
 * startListening stores the listener and registers this object at the UI rate. Each reading
 * becomes a rotation matrix, is remapped to the display's current rotation, and goes through
 * getOrientation. stopListening unregisters and drops the listener, so a reading that still
 * arrives afterwards is ignored.
 */
package com.welravel.paletmetre.cameraAll

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface

/**
 * Reports the phone's pitch and roll, in degrees, from the rotation-vector sensor. Both are 0 with
 * the phone lying flat, screen up, whatever the display's rotation.
 */
class Orientation(activity: Activity) : SensorEventListener {

    interface Listener {
        fun onOrientationChanged(pitch: Float, roll: Float)
    }

    private val windowManager = activity.windowManager
    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null when the device has no rotation-vector sensor. startListening then registers nothing
     * and the listener is never called.
     */
    private val rotationSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private var listener: Listener? = null

    /**
     * The listener is stored even without a sensor, so callers must not count on getting readings.
     */
    fun startListening(listener: Listener) {
        this.listener = listener
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Unregisters this object from every sensor it was registered for. Clearing the listener makes
     * onSensorChanged return at once for late events.
     */
    fun stopListening() {
        sensorManager.unregisterListener(this)
        listener = null
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        val listener = this.listener ?: return
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return

        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

        // The device axes are turned with the display, so the screen's own axes are measured.
        val (axisX, axisY) = when (windowManager.defaultDisplay.rotation) {
            // Each pair names the device axes that serve as the screen's x and y. At ROTATION_90,
            // for example, the device's y axis lies along the screen's x.
            Surface.ROTATION_90 -> Pair(SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X)
            Surface.ROTATION_180 -> Pair(SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y)
            Surface.ROTATION_270 -> Pair(SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X)
            else -> Pair(SensorManager.AXIS_X, SensorManager.AXIS_Y)
        }
        val adjustedMatrix = FloatArray(9)
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, adjustedMatrix)

        val orientation = FloatArray(3)
        SensorManager.getOrientation(adjustedMatrix, orientation)
        // getOrientation fills azimuth, pitch and roll in radians, at indexes 0, 1 and 2. Pitch
        // spans -90 to 90 degrees and roll spans -180 to 180, so a phone lying screen down reads a
        // roll near 180.
        listener.onOrientationChanged(Math.toDegrees(orientation[1].toDouble()).toFloat(),
            Math.toDegrees(orientation[2].toDouble()).toFloat())
    }
}
