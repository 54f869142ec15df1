/*
 * Drops whatever sticky intent Robolectric keeps under the intent's action, whereas Android
 * removes only a sticky intent that filterEquals the given one.
 */
package standin;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stand-in for the phone's part in removeStickyBroadcast, which Robolectric leaves out (it keeps
 * every sticky broadcast for good): the sticky broadcast of that action is dropped, so a receiver
 * registered afterwards no longer gets it. A test asks for it with
 * {@code @Config(shadows = StickyBroadcasts.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StickyBroadcasts extends ShadowContextImpl {

    @Implementation
    protected void removeStickyBroadcast(Intent intent) {
        ShadowInstrumentation phone = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<String, Intent> sticky = ReflectionHelpers.getField(phone, "stickyIntents");
        sticky.remove(intent.getAction());
    }
}
