/*
 * Lets the user pick an icon from two grids: built-in icons and image files saved in
 * BitmapUtils.IMAGES_DIR, both reloaded on every resume. When a phone gallery pick comes back
 * under REQ_CODE_PICK_IMAGE, a background task looks up the image's file path, resizes it for the
 * screen density with rounded corners and saves it. The activity then finishes with RESULT_OK and
 * the saved path under IMAGE_PATH. Through the icon actions dialog, action 0 deletes a saved icon
 * file and reloads both grids.
 */
package lt.jalvabex.igsmalarm.screens;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.IconsGalleryAdapter;
import lt.jalvabex.igsmalarm.adapters.UserIconsGalleryAdapter;
import lt.jalvabex.igsmalarm.dialogs.IconActionsDialog;
import lt.jalvabex.igsmalarm.utils.AndroidUtils;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.DisplayUtils;
import lt.jalvabex.igsmalarm.utils.FileUtils;
import lt.jalvabex.igsmalarm.utils.L;

public class IconsGalleryActivity extends FragmentActivity implements
		IconActionsDialog.OnSelectIconActionsDialogListener {

	private static final String TAG = IconsGalleryActivity.class
			.getSimpleName();
	/**
	 * Request code that onActivityResult matches to treat a result as a gallery pick.
	 */
	public static final int REQ_CODE_PICK_IMAGE = 53434;
	public static final String GALLERY_TITLE = "galleryTitle";
	public static final String IMAGE_PATH = "imagePath";

	private List<String> userImages = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		L.d(TAG, "onCreate()");

		updateTitleName();

		setContentView(R.layout.activity_icons_gallery);
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.d(TAG, "onResume()");
		loadAppIcons();
		loadUserIcons();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Only a successful pick with this request code is handled; cancelled picks and other
		// codes fall through and change nothing.
		switch (requestCode) {
		case REQ_CODE_PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				new LoadImageFromPhoneGallery().execute(imageReturnedIntent);
			}
		}
	}

	@Override
	public void onSelectActionIconActionsDialog(String imagePath,
			int whichAction) {

		switch (whichAction) {
		// Any other action value is ignored. Both grids reload so the deleted file disappears from
		// the user grid.
		case 0: // delete icon
			FileUtils.deleteFile(imagePath);
			loadAppIcons();
			loadUserIcons();
			break;
		}
	}

	private class LoadImageFromPhoneGallery extends
			AsyncTask<Intent, Void, Void> {

		/**
		 * Progress layout shown while the task runs. It is made visible in onPreExecute and hidden
		 * in onPostExecute, both on the UI thread.
		 */
		private final LinearLayout iconGallery;

		public LoadImageFromPhoneGallery() {
			iconGallery = (LinearLayout) findViewById(R.id.iconsGalleryLinearLayout);
		}

		@Override
		protected void onPreExecute() {
			iconGallery.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Intent... returnedIntent) {

			// The MediaStore DATA column gives the picked image's file path. If there is no path
			// (no cursor, no row or no such column), nothing is saved and the activity stays open.
			Uri selectedImage = returnedIntent[0].getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String filePath = null;
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (cursor.moveToFirst() && columnIndex != -1) {
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
			}

			if (filePath != null) {
				int iconSizePx;
				int roundedCorners;
				// Icon edge and corner radius in pixels follow the screen density bucket. For
				// example, a high-density screen gets a 128 px icon with radius 12, and any
				// density not listed, such as extra-extra-high, falls back to the medium values 48
				// and 6.
				switch (DisplayUtils.getDensityDpi(IconsGalleryActivity.this)) {
				case DisplayMetrics.DENSITY_LOW: {
					iconSizePx = 18;
					roundedCorners = 4;
					break;
				}
				case DisplayMetrics.DENSITY_MEDIUM: {
					iconSizePx = 48;
					roundedCorners = 6;
					break;
				}
				case DisplayMetrics.DENSITY_HIGH: {
					iconSizePx = 128;
					roundedCorners = 12;
					break;
				}
				case DisplayMetrics.DENSITY_XHIGH: {
					iconSizePx = 196;
					roundedCorners = 18;
					break;
				}
				default: {
					iconSizePx = 48;
					roundedCorners = 6;
					break;
				}
				}

				Bitmap yourSelectedImage = BitmapUtils.getBitmapAndResize(
						filePath, iconSizePx, roundedCorners);

				// saveBitmap returns the saved file's path, which becomes the result extra.
				String imagePathWithFileName = BitmapUtils
						.saveBitmap(yourSelectedImage);

				Intent returnIntent = new Intent();
				returnIntent.putExtra(IMAGE_PATH, imagePathWithFileName);
				setResult(RESULT_OK, returnIntent);
				finish();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			iconGallery.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}

	private void loadAppIcons() {
		GridView gridview = (GridView) findViewById(R.id.deviceConfigIconsGridview);
		gridview.setAdapter(new IconsGalleryAdapter(this));
		AndroidUtils.setGridViewHeightBasedOnChildren(gridview, 0,
				DisplayUtils.getDensity(this));
	}

	private void loadUserIcons() {
		// If the directory listing returns null, the previous userImages list is kept.
		List<String> imagesFromDir = FileUtils
				.readFilesNamesFromDir(BitmapUtils.IMAGES_DIR);
		if (imagesFromDir != null) {
			userImages = imagesFromDir;
		}

		// An empty entry goes first, so the user grid's first cell holds no file name and the
		// files start at position 1.
		userImages.add(0, "");

		GridView userIconsGridView = (GridView) findViewById(R.id.galleryUserIconsGridview);
		UserIconsGalleryAdapter userIconsGalleryAdapter = new UserIconsGalleryAdapter(
				this, userImages);
		userIconsGridView.setAdapter(userIconsGalleryAdapter);
		AndroidUtils.setGridViewHeightBasedOnChildren(userIconsGridView, 0,
				DisplayUtils.getDensity(this));
	}

	private void updateTitleName() {
		// No extras gives an empty name, which clears the title and makes it transparent.
		// Otherwise the title reads the select-icon-for string, a space and the name.
		if (getGalleryTitleName().equals("")) {
			setTitleColor(Color.TRANSPARENT);
			setTitle("");
		} else {
			setTitleColor(getResources().getColor(R.color.light_grey));
			setTitle(getString(R.string.gallery_title_select_icon_for) + " "
					+ getGalleryTitleName());
		}
	}

	private String getGalleryTitleName() {
		Bundle extras = getIntent().getExtras();
		return (extras != null) ? extras.getString(GALLERY_TITLE) : "";
	}
}
