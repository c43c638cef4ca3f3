/*
 * Robolectric tests of the launch path. MainActivity starts the controllers screen, which asks for
 * a first device or shows a pager page per device, and an app password can gate that start. Each
 * test seeds devices or preferences through AppTestSupport, then builds MainActivity and checks
 * the intents the activity shadows recorded. The started screens are built only when a test needs
 * them. findText and assertShows search a view tree depth first for a TextView with exactly the
 * given text.
 */
package lt.jalvabex.igsmalarm;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.screens.ControllersActivity_;
import lt.jalvabex.igsmalarm.screens.DeviceConfigActivity;
import lt.jalvabex.igsmalarm.screens.MainActivity;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestCase {

    @Test
    public void withNoDeviceTheControllersScreenAsksForANewOne() {
        ControllersActivity_ screen = startApp().get();

        assertNull(screen.findViewById(R.id.controllersPager));
        // With no device, the controllers screen shows no pager and starts the device config
        // screen for a result.
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DeviceConfigActivity.class.getName(), next.getComponent().getClassName());
        // Both a missing extra and an explicit -1 pass, so this only requires that no real device
        // id is passed.
        assertEquals(-1, next.getIntExtra("DEVICE_ID", -1));
    }

    @Test
    public void withOneDeviceTheControllersScreenShowsItsPage() {
        addDevice("Summer house", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);

        ControllersActivity_ screen = startApp().get();

        assertEquals(1, ((ViewPager) screen.findViewById(R.id.controllersPager)).getAdapter().getCount());
        // The selected device's name is read from the custom view of the action bar, not from the
        // pager.
        TextView name = (TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.spinnerSelectedItemDeviceNameTextView);
        assertEquals("Summer house", name.getText().toString());
    }

    @Test
    public void aWrongAppPasswordKeepsTheControllersScreenClosed() {
        AppTestSupport.setPasswordLock("1234", R.string.KEY_REQ_PASS_THEN_APP_START);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work so the password dialog fragment is added and can be found under its
        // tag.
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("enter_password")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialogPassPasswordEditText)).setText("9999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // After a wrong password nothing is started, a toast is shown and the same dialog stays
        // usable for a second attempt.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context().getString(R.string.dialog_password_wrong_password_message), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.dialogPassPasswordEditText)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ControllersActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaunchWithOtherExtrasIsNotTakenForAWidgetTap() {
        addDevice("Summer house", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);

        // A launch carrying an extra that has nothing to do with widgets.
        Intent launch = new Intent(context(), MainActivity.class).putExtra("note", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The app must still start its next screen, but without a DEVICE_ID extra.
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("DEVICE_ID"));
    }

    @Test
    public void cancellingTheAppPasswordAfterARotationClosesTheApp() {
        AppTestSupport.setPasswordLock("1234", R.string.KEY_REQ_PASS_THEN_APP_START);
        // recreate() destroys and rebuilds the activity as a rotation does. The restored dialog
        // fragment is then fetched as the first fragment, not by its tag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        idle();

        ((DialogFragment) main.getSupportFragmentManager().getFragments().get(0)).getDialog().cancel();
        idle();

        // Cancelling the restored dialog must finish the app without starting any screen.
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Pre-order search that returns the first match, the root itself included, or null when no
     * TextView has that text.
     */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void assertShows(View root, String text) {
        assertTrue("shows " + text, findText(root, text) != null);
    }
}
