/*
 * Checks under Robolectric, with a plain Application in place of the app's own, that the app's
 * compiled resources load: the app name string resolves and the banner drawable has the expected
 * resource id.
 */
package pt.ixravel.tugapro;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void aaptResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Tuga PRO", context.getString(R.string.app_name));
        assertEquals(0x7f020000, R.drawable.banner);
    }
}
