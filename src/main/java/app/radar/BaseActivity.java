package app.radar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens, including the settings host.
 */
public class BaseActivity extends AppCompatActivity {
}
