/*
 * Holds one sensor's standard zero, corner parameter and bind id as plain mutable fields, with no
 * byte encoding or validation.
 */
package keli.sensor.client.instrument.obj;

public class SensorPara {
    private float mSensorStandardZero;
    private float mSensorCornerPara; // 传感器角标
    private int mBindId;

    /**
     * Stores the three values exactly as given; nothing is range-checked, and no default
     * constructor exists, so all three must be supplied.
     */
    public SensorPara(float sensorStandardZero, float sensorCornerPara, int bindId) {
        this.mSensorStandardZero = sensorStandardZero;
        this.mSensorCornerPara = sensorCornerPara;
        this.mBindId = bindId;
    }

    public float getSensorStandardZero() {
        return mSensorStandardZero;
    }

    public void setSensorStandardZero(float sensorStandardZero) {
        this.mSensorStandardZero = sensorStandardZero;
    }

    // 传感器角标
    public float getSensorCornerPara() {
        return mSensorCornerPara;
    }

    public void setSensorCornerPara(float sensorCornerPara) {
        this.mSensorCornerPara = sensorCornerPara;
    }

    public int getBindId() {
        return mBindId;
    }

    public void setBindId(int bindId) {
        this.mBindId = bindId;
    }
}
