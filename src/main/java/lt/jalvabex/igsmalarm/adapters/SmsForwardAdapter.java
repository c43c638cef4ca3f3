/*
 * Fills the rows of a list of SMS forwarding entries, each showing a phone number, a name and a
 * summary of the forward options chosen for it. getView reuses a row's holder through the row's
 * tag and reads the entry at the given position from the backing collection. It writes that
 * position as a tag onto the contact-search, config and delete controls, so their click handlers
 * can tell which entry was used. The config control is enabled only while a phone number is shown,
 * and the delete control only while more than one entry exists.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collection;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.holders.ListItemSmsForwardHolder;
import lt.jalvabex.igsmalarm.dialogs.SmsForwardCfgDialog;
import lt.jalvabex.igsmalarm.domain.SelectedSmsForwards;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;

public class SmsForwardAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater mInflater;
    /**
     * Not copied, so changes the caller makes appear once the list redraws; row n shows the n-th
     * element in this collection's iteration order.
     */
    private final Collection<SmsForwardCfg> smsForwardCfgs;

    public SmsForwardAdapter(Context context, Collection<SmsForwardCfg> smsForwardCfgs) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.smsForwardCfgs = smsForwardCfgs;
    }

    @Override
    public int getCount() {
        return smsForwardCfgs.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the configuration object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemSmsForwardHolder holder;
        // A new row is inflated and given its holder once; recycled rows get their holder back
        // from the tag, which skips the view lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_sms_forwarding, null);
            holder = new ListItemSmsForwardHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ListItemSmsForwardHolder) convertView.getTag();
        }

        // Builds a fresh array for every row, so each getView costs time proportional to the
        // collection size; position must be below getCount().
        SmsForwardCfg smsForwardCfg = (SmsForwardCfg) smsForwardCfgs.toArray()[position];
        holder.getPhone().setText(smsForwardCfg.getPhone());
        holder.getName().setText(smsForwardCfg.getName());

        // Label text is the dialog title string, a space, then the options summary, e.g. "<title>
        // A, B".
        holder.getSelectedOptions().setText(context.getString(R.string.sms_forward_dialog_title) + " " + getSelectedSmsForwardAsString(smsForwardCfg));

        // All three controls use the same string-resource key for the position, so one lookup
        // style works in every handler.
        holder.getContactSearch().setTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION, position);
        holder.getConfig().setTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION, position);
        // The config control also carries the phone number, so its handler can use it without
        // reading the row's text view.
        holder.getConfig().setTag(R.string.KEY_PHONE_NUMBER, holder.getPhone().getText());
        // The config control stays disabled while the phone field is empty.
        holder.getConfig().setEnabled(!TextUtils.isEmpty(holder.getPhone().getText()));
        holder.getDelete().setTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION, position);
        // Delete is disabled when only one entry exists, so this control never removes the last
        // entry.
        holder.getDelete().setEnabled(getCount() > 1);
        return convertView;
    }

    /**
     * When the dialog's check finds the ALL option selected, only the ALL label is returned;
     * otherwise every selected option's label is joined with ", ".
     */
    private String getSelectedSmsForwardAsString(SmsForwardCfg smsForwardCfg) {
        String selectedOptionsAsString;
        if (SmsForwardCfgDialog.hasSelectedSmsFowardAll(smsForwardCfg.getSelectedSmsForwardOptions())) {
            selectedOptionsAsString = SmsForwardOption.ALL.getLabel(context);
        } else {
            selectedOptionsAsString = "";
            for (SelectedSmsForwards selectedSmsForwards : smsForwardCfg.getSelectedSmsForwardOptions()) {
                selectedOptionsAsString = selectedOptionsAsString + selectedSmsForwards.getSmsForwardOption().getLabel(context) + ", ";
            }
            // Cuts the trailing ", ": labels A and B give "A, B, " and then "A, B"; with no
            // selections the loop adds nothing and the result stays "".
            selectedOptionsAsString = TextUtils.isEmpty(selectedOptionsAsString) ? "" : selectedOptionsAsString.substring(0, selectedOptionsAsString.length() - 2);
        }
        return selectedOptionsAsString;
    }
}
