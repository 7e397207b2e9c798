/*
 * Writes three small PNG files to the cache directory and opens ImageActivity on them with type
 * local and pos 2. It checks that the gallery holds all three pictures with the second one
 * selected.
 */
package com.lorrazo.img;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

	@Test
	public void opensOnTheGivenPicture() throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Widths 20, 21 and 22 keep the three files distinct.
				Bitmap.createBitmap(20 + i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			paths.add(f.getPath());
		}
		Bundle b = new Bundle();
		b.putStringArrayList("images", paths);
		b.putString("type", "local");
		b.putInt("pos", 2);
		// The list goes in under the images key, and type local marks the entries as file paths.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtras(b);
		ImageActivity act = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		// pos is 1-based
		assertEquals(1, act.gallery.getSelectedItemPosition());
		assertEquals(3, act.gallery.getCount());
	}
}
