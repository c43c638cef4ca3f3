/*
 * Exercises the history screen end to end: setup stores three activity rows for one device and one
 * for a second device, and each test opens the history screen through the main screen's menu and
 * checks what its list shows, copies, clears and colours. openHistory must run after setup so the
 * rows already exist, and it populates the ListView so that getChildAt returns real rows. Tests
 * that change data call idle so that the screen's queued reload has run before they assert.
 */
package lt.jalvabex.igsmalarm.screens;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.enums.ActivityType;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.SmsImportance;
import lt.jalvabex.igsmalarm.utils.SmsRequestUtils;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.follow;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryJobsTest extends AppTestCase {

    /**
     * Ids returned by addDevice. The row saved for other lets the tests check that showing and
     * clearing device's history leaves other's rows alone.
     */
    private int device;
    private int other;

    @Before
    public void addDeviceWithHistory() {
        // The rows are saved in this order, and the first test expects the list to show device's
        // rows in the same order.
        device = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        other = addDevice("Cottage", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // The %s placeholder is expected to appear masked as "[password]" both on screen and in
        // the copied text, never filled in.
        SmsRequestUtils.saveActivity(context(), device, ActivityType.SENT, "%s 01*", SmsImportance.REQUEST);
        SmsRequestUtils.saveActivity(context(), device, ActivityType.RECEIVED, "Alarm: zone 1", SmsImportance.ALARM);
        // The forward config supplies the name and number that the forwarded row's header shows:
        // "Forwarded to Guard (+37061111111)".
        SmsRequestUtils.saveActivity(context(), device, ActivityType.FORWARDED, "Alarm: zone 1", SmsImportance.ALARM,
                new SmsForwardCfg(device, "+37061111111", "Guard"));
        SmsRequestUtils.saveActivity(context(), other, ActivityType.RECEIVED, "Other device", SmsImportance.RESPONSE);
    }

    @Test
    public void theHistoryMenuListsTheDevicesMessages() {
        HistoryActivity_ history = openHistory();

        ListView list = (ListView) history.findViewById(R.id.historyHistoryListView);
        // Only device's three rows appear; other's "Other device" row is left out.
        assertEquals("[[password] 01*, Alarm: zone 1, Alarm: zone 1]", rowTexts(list));
        // Passing a null convertView makes the adapter build a fresh row, so the header is read
        // from position 2, the forwarded row.
        TextView forwardHeader = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.itemLogHeaderTextView);
        assertEquals("Forwarded to Guard (+37061111111)", forwardHeader.getText().toString());
    }

    @Test
    public void aLongPressCopiesTheRowTextWithThePasswordMasked() {
        ListView list = (ListView) openHistory().findViewById(R.id.historyHistoryListView);

        // The long press goes to the row's itemLog view rather than to the ListView, so no item
        // long-click listener is involved.
        list.getChildAt(0).findViewById(R.id.itemLog).performLongClick();

        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("[password] 01*", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context().getString(R.string.history_toast_text_has_been_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearHistoryEmptiesTheScreenAndANewRowReloadsIt() {
        HistoryActivity_ history = openHistory();

        shadowOf(history).clickMenuItem(R.id.menu_clear_history);
        idle();
        // With no rows left, the list view is gone from the layout. Only device's activities are
        // deleted, and other keeps its single row.
        assertNull(history.findViewById(R.id.historyHistoryListView));
        assertEquals(0, DB.instance(context()).getActivities(device).size());
        assertEquals(1, DB.instance(context()).getActivities(other).size());

        // A row saved while the screen is open must bring the list back without reopening it; idle
        // lets that reload run.
        SmsRequestUtils.saveActivity(context(), device, ActivityType.RECEIVED, "Security ON", SmsImportance.RESPONSE);
        idle();
        ListView list = (ListView) history.findViewById(R.id.historyHistoryListView);
        assertNotNull(list);
        assertEquals("[Security ON]", rowTexts(list));
    }

    @Test
    public void aNormalMessageInARowThatShowedAnAlarmGetsItsOwnColour() {
        ListView list = (ListView) openHistory().findViewById(R.id.historyHistoryListView);
        // Baseline colours of a freshly built plain row at position 0.
        int[] own = bubbleColors(list.getAdapter().getView(0, null, list));

        View alarmRow = list.getAdapter().getView(2, null, list);

        // Row 2 is an alarm row. Passing it as convertView makes the adapter reuse it for position
        // 0, and the colours must then equal the fresh row's, so the alarm colour must not carry
        // over when a view is recycled.
        assertArrayEquals(own, bubbleColors(list.getAdapter().getView(0, alarmRow, list)));
    }

    @Test
    public void theClearItemComesBackWhenTheEmptiedHistoryGetsARow() {
        HistoryActivity_ history = openHistory();
        shadowOf(history).clickMenuItem(R.id.menu_clear_history);
        idle();

        SmsRequestUtils.saveActivity(context(), device, ActivityType.RECEIVED, "Security ON", SmsImportance.RESPONSE);
        idle();

        // The menu item is read from a private field by reflection, so this string must match the
        // field's name in the activity.
        com.actionbarsherlock.view.MenuItem clear = ReflectionHelpers.getField(history, "clearHistoryMenuItem");
        assertTrue(clear.isVisible());
    }

    private static int[] bubbleColors(View row) {
        // The bubble background must be a GradientDrawable; getColors returns its colour array,
        // which assertArrayEquals compares element by element.
        return ((GradientDrawable) row.findViewById(R.id.itemLogTextLayout).getBackground()).getColors();
    }

    private static HistoryActivity_ openHistory() {
        // Starts the app on its main screen, then follows the activity that the history menu item
        // starts, and builds it.
        ControllersActivity_ screen = startApp().get();
        shadowOf(screen).clickMenuItem(R.id.menu_history);
        HistoryActivity_ history = follow(screen, HistoryActivity_.class).get();
        // Without populateItems the ListView has no child views under the test runner, and
        // getChildAt(0) would return null.
        shadowOf((ListView) history.findViewById(R.id.historyHistoryListView)).populateItems();
        return history;
    }

    /**
     * Joins every adapter row's text the way List.toString does, for example "[Security ON]". Each
     * row is built with getView(i, null, list), so the result does not depend on which children
     * the list has laid out.
     */
    private static String rowTexts(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = (TextView) adapter.getView(i, null, list).findViewById(R.id.itemLogTextTextView);
            texts.append(i == 0 ? "" : ", ").append(text.getText());
        }
        return "[" + texts + "]";
    }
}
