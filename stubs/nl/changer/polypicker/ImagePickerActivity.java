// Stand-in for the polypicker image picker library (not served): a small working picker. It lists
// the image files of the public Pictures folder, lets the user tick several and confirm, and
// returns their file Uris in EXTRA_SELECTED_IMAGE_URIS with RESULT_OK (RESULT_CANCELED on back).
package nl.changer.polypicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists only the image files directly inside the public Pictures folder, sorted by path with
 * subfolders skipped, and returns the ticked ones as file Uris; unlike this stub, the real picker
 * browses the device's media store and can also take camera photos.
 */
public class ImagePickerActivity extends Activity {
	public static final String EXTRA_SELECTED_IMAGE_URIS = "nl.changer.polypicker.extra.selected_image_uris";
	private static final String[] EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	private final List<File> mImages = new ArrayList<File>();
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		List<String> names = new ArrayList<String>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files)
				for (String extension : EXTENSIONS)
					if (file.isFile() && file.getName().toLowerCase().endsWith(extension)) {
						mImages.add(file);
						names.add(file.getName());
					}
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button done = new Button(this);
		done.setText(android.R.string.ok);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done();
			}
		});
		layout.addView(done);
		mList = new ListView(this);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		layout.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	private void done() {
		List<Parcelable> uris = new ArrayList<Parcelable>();
		SparseBooleanArray checked = mList.getCheckedItemPositions();
		for (int i = 0; i < mImages.size(); i++)
			if (checked.get(i))
				uris.add(Uri.fromFile(mImages.get(i)));
		Intent data = new Intent();
		data.putExtra(EXTRA_SELECTED_IMAGE_URIS, uris.toArray(new Parcelable[uris.size()]));
		setResult(RESULT_OK, data);
		finish();
	}
}
