// Stand-in for the Android support library's AppCompatActivity, which is not served here:
// a plain Activity whose support action bar is the framework's own (the manifest theme has one).
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
