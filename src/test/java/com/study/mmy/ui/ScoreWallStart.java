/*
 * Opens the score wall once and waits for a score and page 0's list. It prints the score, the deep
 * task count, the marked tab and the rows of the current page, then draws the window into a PNG.
 * It extends ScoreWallActivityTest for its server setup and helpers, so JUnit also runs the
 * inherited tests with this class.
 */
package com.study.mmy.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import com.study.mmy.R;

/**
 * The start (not a test): opens the score wall with the ad server's stand-in serving stubs/data, prints
 * what the screen shows and saves it as target/scorewall.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreWallStart extends ScoreWallActivityTest {

	@Test
	public void start() throws Exception {
		activity = Robolectric.buildActivity(ScoreWallActivity.class).setup().get();
		// Looser than open(): any score and a loaded page 0, even an empty one, will do.
		waitFor(() -> text(R.id.tv_scorewall_score).length() > 0 && rows(0) >= 0);
		View screen = activity.getWindow().getDecorView();
		TextView tab = activity.findViewById(activity.findViewById(R.id.btn1).isSelected() ? R.id.btn1 : R.id.btn2);
		System.out.println("Score: " + text(R.id.tv_scorewall_score) + ", deep tasks: "
				+ text(R.id.tv_deep_task_num) + ", marked tab: " + tab.getText());
		ListView list = (ListView) pages().getChildAt(ScoreWallActivity.CURRENT_INDEX);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		// With NATIVE graphics mode, draw() puts real pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/scorewall.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
