package com.zalvaTec.bhaktamarstotra;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as its host: App from the manifest, then the
 * launcher activity, and prints what the main screen shows. Not a test (surefire skips the name);
 * run it with: mvn -B -ntp -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(main.getTitle() + " (" + main.getApplication().getClass().getSimpleName() + ")");
        System.out.println("[" + ((Button) main.findViewById(R.id.btnFullStotra)).getText() + "]");
        GridView grid = main.findViewById(R.id.grdView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println(((TextView) cell.findViewById(R.id.shlokaName)).getText() + " | "
                    + ((TextView) cell.findViewById(R.id.shlokaDetail)).getText());
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
