/*
 * Checks that the sensor calibration service, once bound, returns the bias JSON saved in the app's
 * external files directory, has a listener on the uncalibrated gyroscope, and leaves no listeners
 * after it is destroyed. The bias file and the three uncalibrated sensors are put in place before
 * the service is created, so they are present when it starts.
 */
package ai.nreal.sensorcalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorServiceTest {

    @Test
    public void boundServiceFeedsSensorsAndAnswersTheSavedBias() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileWriter writer = new FileWriter(new File(app.getExternalFilesDir(""), "bias.json"))) {
            // The file ends in a newline, but the assertion below expects getSensorBias to return
            // the same JSON without it.
            writer.write("{\"gyro\":[0.1,0.2,0.3]}\n");
        }
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        sensors.addSensor(gyro);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED));

        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create();
        // The raw binder from onBind is wrapped with the AIDL stub's asInterface, which returns
        // the local object for a binder in the same process.
        ISensorService service = ISensorService.Stub.asInterface(controller.get().onBind(new Intent(app, SensorService.class)));
        assertEquals("{\"gyro\":[0.1,0.2,0.3]}", service.getSensorBias());
        // Only the first registered listener is checked; get(0) throws if the service registered
        // none.
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), gyro));
        // Delivers one gyroscope sample with timestamp 1 to every registered listener; the test
        // asserts nothing about its effect beyond delivery not throwing.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{0.1f, 0.2f, 0.3f}).setTimestamp(1L).build());

        controller.destroy();
        // Destroying the service must unregister every listener it added.
        assertTrue(sensors.getListeners().isEmpty());
    }
}
