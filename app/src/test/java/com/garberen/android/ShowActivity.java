/*
 * Test-runner entry that shows one screen without a device. ApiStubRule starts the server and
 * signs in. show then builds the chosen activity, lets queued main-thread work run, prints every
 * visible non-empty text depth-first and draws the window into a PNG. The drawing needs the native
 * graphics mode. Its size comes from the qualifiers: 360 by 640 dp at xhdpi's 2x, so 720 by 1280
 * pixels.
 */
package com.garberen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not part of the normal run (excluded in the pom). Runs the API stand-in, signs in
 * as its user, starts one activity (by default the launcher) and prints its visible texts, then
 * writes a PNG of it:
 *   mvn -q test -Dtest=ShowActivity [-Dactivity=fully.qualified.Activity] [-Dseed=data.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowActivity {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  @SuppressWarnings("unchecked")
  public void show() throws Exception {
    // Without -Dactivity, the activity named by the package's launch intent is shown.
    String name = System.getProperty("activity", RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName());
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
    Activity activity = Robolectric.buildActivity(cls).setup().get();
    // Runs main-thread work posted during setup, such as answers delivered from the server, before
    // the views are read.
    shadowOf(Looper.getMainLooper()).idle();
    View decor = activity.getWindow().getDecorView();
    System.out.println("== " + name + " visible texts:");
    dump(decor);
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // Written under -Dscreenshot.dir, or target/screenshots by default, as the activity's simple
    // name plus -show.png. A rerun overwrites it.
    File png = new File(System.getProperty("screenshot.dir", "target/screenshots"), cls.getSimpleName() + "-show.png");
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== screenshot: " + png);
  }

  private static void dump(View v) {
    // A view that is not shown hides its whole subtree, so the walk stops here.
    if (!v.isShown()) return;
    if (v instanceof TextView) {
      CharSequence t = ((TextView) v).getText();
      if (t != null && t.length() > 0) System.out.println("  " + t);
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i));
    }
  }
}
