/*
 * Fills a checkable list with one row per SmsForwardOption constant, in declaration order,
 * whatever the selection collection holds. The selection collection decides each row's checked
 * state through the dialog's helper checks. While ALL is selected, every row is shown checked and
 * disabled except the ALL row itself, which stays enabled so it can still be toggled.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collection;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.holders.ListItemSelectedSmsForwardHolder;
import lt.jalvabex.igsmalarm.dialogs.SmsForwardCfgDialog;
import lt.jalvabex.igsmalarm.domain.SelectedSmsForwards;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;

public class SmsForwardSelectedOptionsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater mInflater;
    /**
     * The current selections, read again on each getView and not copied, so the caller's changes
     * show up on the next redraw.
     */
    private final Collection<SelectedSmsForwards> selectedSmsForwards;

    public SmsForwardSelectedOptionsAdapter(Context context, Collection<SelectedSmsForwards> selectedSmsForwards) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.selectedSmsForwards = selectedSmsForwards;
    }

    @Override
    public int getCount() {
        // One row per enum constant, not per selected entry.
        return SmsForwardOption.values().length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemSelectedSmsForwardHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_select_sms_forward, null);
            holder = new ListItemSelectedSmsForwardHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ListItemSelectedSmsForwardHolder) convertView.getTag();
        }

        // Position indexes straight into values(), so row order matches the enum's declaration
        // order.
        SmsForwardOption smsForwardOption = SmsForwardOption.values()[position];
        holder.getCheckedTextView().setText(smsForwardOption.getLabel(context));
        // ALL being selected overrides each option's own state: the row is forced checked and
        // greyed out.
        if (SmsForwardCfgDialog.hasSelectedSmsFowardAll(selectedSmsForwards)) {
            holder.getCheckedTextView().setEnabled(false);
            holder.getCheckedTextView().setChecked(true);
        } else {
            holder.getCheckedTextView().setEnabled(true);
            // Otherwise the row is enabled and checked only if this option appears among the
            // selections.
            holder.getCheckedTextView().setChecked(SmsForwardCfgDialog.isOptionSelected(smsForwardOption, selectedSmsForwards));
        }

        // Must run after the branch above, which may have disabled the row; the ALL row is always
        // enabled so the user can clear it.
        if(smsForwardOption == SmsForwardOption.ALL) {
            holder.getCheckedTextView().setEnabled(true);
        }

        return convertView;
    }
}
