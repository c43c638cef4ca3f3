/*
 * Covers editing controllers and choosing icons. A long press on a controller row opens
 * ControllerConfigActivity_, whose save and delete menu items write through ControllerConfig and
 * DeviceConfig; the device configuration screen is tested alongside it. Icons come from
 * IconsGalleryActivity, started for a result. Built-in drawables come back as "drawable/..."
 * paths, while a photo picked from the phone's media store is scaled to 48x48, saved under
 * BitmapUtils.IMAGES_DIR, listed, and deleted through an action dialog. PhonePhotos answers the
 * media queries with the file a test writes. pickBuiltInIcon hands a gallery result back to the
 * screen that asked for it by calling receiveResult.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.follow;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControllerAndIconJobsTest extends AppTestCase {

    @Test
    public void aLongPressedControllerIsRenamedInvertedAndGivenAnIcon() {
        int deviceId = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int boiler = addController(deviceId, "Boiler");
        ControllersActivity_ controllers = startApp().get();

        // The long click goes to the inner itemController view that controllerRow returns, and
        // follow opens the activity that click started.
        controllerRow(controllers, "Boiler").performLongClick();
        ControllerConfigActivity_ config = follow(controllers, ControllerConfigActivity_.class).get();
        assertEquals("Boiler", config.nameEdit.getText().toString());
        config.nameEdit.setText("Heater");
        config.invertActionCheckBox.performClick();
        // Takes built-in icon 3; the path the gallery returned must be the one saved.
        String icon = pickBuiltInIcon(config, config.iconImageButton, 3);
        // Save writes the new name, the inverted flag and the icon, then finishes the screen.
        shadowOf(config).clickMenuItem(R.id.menu_save);

        assertTrue(config.isFinishing());
        assertEquals("Heater", ControllerConfig.getName(context(), deviceId, boiler));
        assertEquals(icon, ControllerConfig.getIconPath(context(), deviceId, boiler));
        assertTrue(ControllerConfig.isInverted(context(), deviceId, boiler));
    }

    @Test
    public void deleteHidesAControllerAndAnEmptyNameIsRefused() {
        int deviceId = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int boiler = addController(deviceId, "Boiler");
        ActivityController<ControllersActivity_> screen = startApp();
        ControllersActivity_ controllers = screen.get();
        controllerRow(controllers, "Boiler").performLongClick();
        // Pausing the list now lets the resume below reload it, as when returning from the config
        // screen.
        screen.pause();
        ControllerConfigActivity_ config = follow(controllers, ControllerConfigActivity_.class).get();

        config.nameEdit.setText("");
        // An empty name is refused: an error is set on the field, the screen stays open, and the
        // stored name is kept.
        shadowOf(config).clickMenuItem(R.id.menu_save);
        assertEquals(context().getString(R.string.valid_msg_must_complete), String.valueOf(config.nameEdit.getError()));
        assertFalse(config.isFinishing());
        assertEquals("Boiler", ControllerConfig.getName(context(), deviceId, boiler));

        shadowOf(config).clickMenuItem(R.id.menu_delete_controller);
        // Delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(config.isFinishing());
        // The controller is not removed. Its id is missing from the list built with true but still
        // present with false.
        assertEquals(Collections.emptyList(), DeviceConfig.getControllersIdsByDeviceId(context(), deviceId, true));
        assertEquals(Arrays.asList(boiler), DeviceConfig.getControllersIdsByDeviceId(context(), deviceId, false));
        screen.resume();
        idle();
        // controllerRow returns null when no attached row shows the name.
        assertNull(controllerRow(controllers, "Boiler"));
    }

    @Test
    public void aBuiltInIconChosenForADeviceIsShownAndSaved() {
        int deviceId = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ControllersActivity_ controllers = startApp().get();
        shadowOf(controllers).clickMenuItem(R.id.menu_device_configuration);
        DeviceConfigActivity config = follow(controllers, DeviceConfigActivity.class).get();
        ImageButton iconButton = (ImageButton) config.findViewById(R.id.deviceConfigIconImageButton);

        String icon = pickBuiltInIcon(config, iconButton, 1);

        // Grid position 1 is expected to be the gallery_house_five drawable.
        assertEquals("drawable/gallery_house_five", icon);
        // The button keeps the chosen path in its tag, and the drawable shown is built from the
        // same resource.
        assertEquals(icon, iconButton.getTag());
        assertEquals(R.drawable.gallery_house_five, shadowOf(iconButton.getDrawable()).getCreatedFromResId());
        shadowOf(config).clickMenuItem(R.id.menu_save);
        assertEquals(icon, DeviceConfig.getIconPath(context(), deviceId));
    }

    @Test
    public void aPhotoFromThePhoneGalleryIsImportedListedAndDeleted() throws Exception {
        // External storage is reported as mounted for the import and the listing that follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = new File(context().getCacheDir(), "photo.png");
        // A 120x80 image, so the 48x48 checks below prove it was scaled.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Set before the provider is created, so every media query returns this file's path.
        PhonePhotos.path = photo.getPath();
        Robolectric.buildContentProvider(PhonePhotos.class).create("media");
        IconsGalleryActivity gallery = Robolectric.buildActivity(IconsGalleryActivity.class).setup().get();

        // Child 0 of the user grid is the entry that picks from the phone; the imported file is
        // listed after it, at child 1.
        userIcons(gallery).getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A cancelled pick leaves the gallery open.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse(gallery.isFinishing());
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The import finishes asynchronously, so the test polls up to 50 times 100 ms, about 5 s,
        // running idle each time so the result is delivered.
        for (int i = 0; i < 50 && !gallery.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }

        assertTrue(gallery.isFinishing());
        String imported = shadowOf(gallery).getResultIntent().getStringExtra("imagePath");
        // Canonical paths are compared, so links or relative parts in IMAGES_DIR do not break the
        // match.
        assertEquals(new File(BitmapUtils.IMAGES_DIR).getCanonicalPath(), new File(imported).getParentFile().getCanonicalPath());
        Bitmap icon = BitmapFactory.decodeFile(imported);
        assertEquals(48, icon.getWidth());
        assertEquals(48, icon.getHeight());

        gallery = Robolectric.buildActivity(IconsGalleryActivity.class).setup().get();
        // A new gallery reads the directory again: 2 entries means the pick entry plus the
        // imported file.
        assertEquals(2, userIcons(gallery).getAdapter().getCount());
        View listed = userIcons(gallery).getChildAt(1);
        assertEquals(imported, listed.getTag());
        listed.performLongClick();
        idle();
        DialogFragment actions = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("fragment_icon_action_dialog");
        // Item 0 of the action dialog deletes the file, which also drops it from the list.
        shadowOf((AlertDialog) actions.getDialog()).clickOnItem(0);
        idle();

        assertFalse(new File(imported).exists());
        assertEquals(1, userIcons(gallery).getAdapter().getCount());
    }

    @Test
    public void aFileThatIsNoImageGivesNoIcon() throws Exception {
        // With this set to false, undecodable bytes give a null bitmap instead of the shadow's
        // placeholder.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notes = new File(context().getCacheDir(), "notes.png");
        java.nio.file.Files.write(notes.toPath(), "no image".getBytes("UTF-8"));

        // A file that is not an image yields null rather than an exception.
        assertNull(BitmapUtils.getBitmapAndResize(notes.getPath(), 48, 6));
    }

    @Test
    public void aPartitionSecurityControllerOpensItsConfigScreen() {
        int deviceId = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int partition = addController(deviceId, "Partition 1");
        // Changing the type to a partition must still show the plain CT_SECURITY type label.
        ControllerConfig.setType(context(), deviceId, partition, CType.SECURITY_PARTITION_1);

        // Opens the config screen directly with the two extras a long press would pass.
        Intent open = new Intent(context(), ControllerConfigActivity_.class).putExtra("DEVICE_ID", deviceId).putExtra("CONTROLLER_ID", partition);
        ControllerConfigActivity_ config = Robolectric.buildActivity(ControllerConfigActivity_.class, open).setup().get();

        String type = String.format(context().getString(R.string.controller_config_type), context().getString(R.string.CT_SECURITY));
        assertEquals(type, config.typeTextView.getText().toString());
    }

    @Test
    public void aPickedImageTheMediaStoreNoLongerListsLeavesTheGalleryOpen() throws Exception {
        // With path null every query returns an empty cursor, so the picked image cannot be
        // resolved.
        PhonePhotos.path = null;
        Robolectric.buildContentProvider(PhonePhotos.class).create("media");
        IconsGalleryActivity gallery = Robolectric.buildActivity(IconsGalleryActivity.class).setup().get();
        userIcons(gallery).getChildAt(0).performClick();

        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // This layout is visible while the import runs; the test polls until it is hidden.
        View loading = gallery.findViewById(R.id.iconsGalleryLinearLayout);
        for (int i = 0; i < 50 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }

        assertEquals(View.GONE, loading.getVisibility());
        // Nothing was imported, so the gallery stays open.
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void anIconDeletedFromItsActionsAfterARotationIsGone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file already in IMAGES_DIR appears at child 1, after the pick entry.
        File icon = new File(BitmapUtils.IMAGES_DIR, "icon.png");
        icon.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", icon);
        ActivityController<IconsGalleryActivity> gallery = Robolectric.buildActivity(IconsGalleryActivity.class).setup();
        userIcons(gallery.get()).getChildAt(1).performLongClick();
        idle();

        // recreate stands for a rotation. The dialog fragment is found again by its tag in the new
        // activity, and its delete must still remove the same file.
        IconsGalleryActivity rotated = gallery.recreate().get();
        idle();
        DialogFragment actions = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("fragment_icon_action_dialog");
        shadowOf((AlertDialog) actions.getDialog()).clickOnItem(0);
        idle();

        assertFalse(icon.exists());
    }

    /** The phone's media store: every picked image is the photo the test wrote (none while path is null). */
    public static class PhonePhotos extends ContentProvider {
        /**
         * Static so the instance Robolectric creates and the test share one value.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DATA column, holding the file path of the image.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: nothing is inserted, updated or deleted.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static GridView userIcons(Activity gallery) {
        return (GridView) gallery.findViewById(R.id.galleryUserIconsGridview);
    }

    /** A controller as the device's configuration reply creates it (SmsResponseParser). */
    private static int addController(int deviceId, String name) {
        int controllerId = DeviceConfig.createController(context(), deviceId, name, CConnectionName.C1, CWorkingMode.M01, 0);
        // Visibility is computed as for a GSMALARM_500 controller in mode M01 with value 0, so the
        // controller shows up in the list.
        ControllerConfig.setIsVisible(context(), controllerId, CWorkingMode.isVisibleWorkMode(DeviceModel.GSMALARM_500, CWorkingMode.M01, 0));
        return controllerId;
    }

    private static View controllerRow(Activity controllers, String name) {
        ListView list = (ListView) controllers.findViewById(R.id.deviceControllersListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.itemControllerNameTextView)).getText().toString())) {
                // Returns the inner view that takes the long click, not the whole list row; null
                // if no attached row matches.
                return row.findViewById(R.id.itemController);
            }
        }
        return null;
    }

    private static String pickBuiltInIcon(Activity config, ImageButton iconButton, int position) {
        // The icon button starts the gallery for a result. That request is built as a real
        // activity, a grid cell is clicked, and the gallery's result code and intent are passed
        // back to the asking screen, which shows and stores the path.
        iconButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(config).getNextStartedActivityForResult();
        IconsGalleryActivity gallery = Robolectric.buildActivity(IconsGalleryActivity.class, request.intent).setup().get();
        ((GridView) gallery.findViewById(R.id.deviceConfigIconsGridview)).getChildAt(position).performClick();
        assertTrue(gallery.isFinishing());
        shadowOf(config).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        return shadowOf(gallery).getResultIntent().getStringExtra("imagePath");
    }
}
