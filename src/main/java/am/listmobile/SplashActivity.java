/*
 * Relays each launch to MainActivity, copying only the launch intent's data URI and action, then
 * finishes itself so it does not stay on the back stack.
 */
package am.listmobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pass the launch intent's data and action on to MainActivity
        Intent intent = getIntent();
        Uri data = null;
        String action = null;
        if (intent != null) {
            data = intent.getData();
            action = intent.getAction();
        }

        Intent main = new Intent(this, MainActivity.class);
        // Extras and flags of the launch intent are not copied, and a null URI or action is left
        // unset.
        if (data != null) main.setData(data);
        if (action != null) main.setAction(action);
        startActivity(main);
        finish();
    }
}
