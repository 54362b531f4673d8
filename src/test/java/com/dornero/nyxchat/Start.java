package com.dornero.nyxchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.CommunityServer;

/**
 * The README's start: Robolectric is the app's host here. It starts the stand-in server, launches
 * MainActivity with the launcher intent as Android would, lets it settle, then prints the texts on
 * screen and saves a picture of it to target/start.png. It clicks and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {
  public static void main(String[] args) {
    List<Failure> failures = new JUnitCore().run(Start.class).getFailures();
    for (Failure failure : failures) System.err.println(failure.getTrace());
    System.exit(failures.isEmpty() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    CommunityServer.start();
    MainActivity app = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20))
      shadowOf(Looper.getMainLooper()).idle();
    View screen = app.getWindow().getDecorView();
    List<View> views = new ArrayList<>();
    AppTest.collect(screen, views);
    System.out.println("On screen:");
    for (View view : views)
      if (view instanceof android.widget.TextView text && view.isShown() && text.length() > 0) System.out.println("  " + text.getText());
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    try (FileOutputStream output = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
    System.out.println("Screen saved to target/start.png");
  }
}
