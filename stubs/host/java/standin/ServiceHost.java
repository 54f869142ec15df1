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
 * the service and hands its binder to every bindService for it, as the system does while the
 * service is bound.
 */
public class ServiceHost {

    public static <T extends Service> T bind(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }
}
