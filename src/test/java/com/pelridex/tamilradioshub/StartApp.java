/*
 * Finds every launcher activity of the app's package and starts each one. For each, it prints its
 * rows, draws its window to a PNG and clicks the first station. It then gives the captured play
 * intent, with its stream registered in ShadowMediaPlayer, to Host.start and prints the track info
 * dialog. Native graphics mode lets the drawing produce real pixels in the PNG. Dialog state is
 * reset after each screen, so the wait for the next screen's dialog cannot match the previous one.
 */
package com.pelridex.tamilradioshub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, against the radio server of radio-server.sh: each
 * launcher screen of the manifest lists its stations, plays the first and shows its track info.
 * Not part of the tests; run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void startEachScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        // Limited to this package by setPackage, so only the app's own launcher entries are
        // visited.
        for (ResolveInfo entry : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(Host.app(), entry.activityInfo.name);
            // Loads the class named in the manifest; an entry that is not an Activity subclass
            // fails asSubclass with ClassCastException.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            Host.runStartedServices();
            System.out.println("== " + screen.getTitle() + " (" + entry.activityInfo.name + ")");
            RecyclerView list = ScreensTest.list(screen);
            // Prints every laid-out row, header first.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + rowText(list.getChildAt(i)));
            }
            write(screen);

            list.getChildAt(1).performClick();
            Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedService() != null);
            Intent play = shadowOf(Host.app()).getNextStartedService();
            String stream = play.getStringExtra(AudioService.EXTRA_STREAM_URL);
            // ShadowMediaPlayer needs media info registered for a data source before it can play
            // it; this registers the stream URL with zero duration and zero preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(0, 0));
            Host.start(play);
            System.out.println("  AudioService plays " + stream);

            list.getChildAt(1).findViewById(R.id.station_info).performClick();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.info_artist) != null);
            Dialog info = ShadowDialog.getLatestDialog();
            // getRootView climbs from info_station to the dialog's whole view tree, which rowText
            // prints flat.
            System.out.println("  track info: " + rowText(info.findViewById(R.id.info_station).getRootView()));
            info.dismiss();
            // Clears the latest dialog, so the next screen's wait only ends on its own dialog.
            ShadowDialog.reset();
        }
    }

    /**
     * Walks the tree depth-first and appends each TextView's text followed by " | ". Other leaf
     * views add nothing, so a row with texts "A" and "B" yields "A | B | ".
     */
    private static String rowText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(rowText(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void write(Activity screen) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // The window is measured and laid out at 480x800 so it has a size to draw at.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; each class gets one file, overwritten on
        // every run, and mkdirs creates target/screens if needed.
        File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen drawn to " + file);
    }
}
