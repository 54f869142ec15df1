/*
 * Creates the service and calls onBind once; unlike Android, nothing here ever unbinds or destroys
 * it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's part in bindService on one of the app's own services. Robolectric
 * creates no service on bindService and hands the connection a null binder; {@link #bind} creates
 * the service and hands its binder to every bindService for that service's intent, as the system
 * does while the service is bound; each service bound so answers only its own binds.
 */
public class ServiceHost {

    public static <T extends Service> T bind(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return service;
    }
}
