// Stand-in for MaterialIntroActivity of the material-intro-screen library, which no registry here
// serves. SplashActivity extends it and uses only the activity's lifecycle; it has no slides.
package agency.tango.materialintroscreen;

import androidx.appcompat.app.AppCompatActivity;

public class MaterialIntroActivity extends AppCompatActivity {
}
