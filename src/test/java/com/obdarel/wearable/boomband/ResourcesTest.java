package com.obdarel.wearable.boomband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources answer to the ids of the committed R.java. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutAndStringsLoadByTheirRJavaIds() {
        Context context = RuntimeEnvironment.getApplication();
        View welcome = LayoutInflater.from(context).inflate(R.layout.activity_welcome, null);
        assertNotNull(welcome.findViewById(R.id.about_version_name));
        assertEquals("OK", context.getString(R.string.ok));
        assertEquals("Tap OK", context.getString(R.string.device_not_support, "OK").replaceAll(".*(Tap OK).*", "$1"));
    }
}
