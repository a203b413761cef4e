package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screens with their own layout and toolbar.
 */
public class BaseActivity2 extends AppCompatActivity {
}
