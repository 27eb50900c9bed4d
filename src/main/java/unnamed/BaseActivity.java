package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen. Each screen sets its own Toolbar as the support action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
