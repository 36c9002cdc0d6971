/*
 * The start: Robolectric hosts the real MainActivity on a phone-size screen, with the stub server
 * from stubs/ behind the server setting; it waits for the first pictures, prints the texts on the
 * screen and writes the screen to target/screen.png. Not a test: run it with
 * mvn -q test -Dtest=Start
 */
package app.animals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test public void start() throws IOException {
        MainActivity a = App.open();
        View screen = App.screen(a);
        System.out.println(String.join("\n", App.shown(screen)) + "\n");
        App.tap(a, "Fåglar");
        App.waitFor(() -> pictures(App.screen(a)) >= 4);
        screen = App.screen(a);
        System.out.println(String.join("\n", App.shown(screen)));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static int pictures(View v) {
        int n = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                n += pictures(((ViewGroup) v).getChildAt(i));
        return n;
    }
}
