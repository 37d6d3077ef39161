package tv.welrerio.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @Before public void server() { Screen.server(); }

    /** Job 1: the manifest's application and launcher start, and the home fills from the server. */
    @Test public void startAndHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WelrerioApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Screen.await(activity, "最近更新", "电影精选");
        assertTrue(Screen.shows(activity, "长夜追光"));
        assertFalse(Screen.shows(activity, "福利"));
        assertFalse(Screen.shows(activity, "福利特辑"));
    }
}
