package lt.jalvabex.igsmalarm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.holders.ListItemAcceptSmsFromHolder;
import lt.jalvabex.igsmalarm.domain.AcceptSmsFromCfg;

/**
 * Lists the phones a device accepts SMS from. The list is the screen's own, so rows show its
 * current content after notifyDataSetChanged.
 */
public class AcceptSmsFromAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<AcceptSmsFromCfg> acceptSmsFromCfgs;

    public AcceptSmsFromAdapter(Context context, List<AcceptSmsFromCfg> acceptSmsFromCfgs) {
        this.mInflater = LayoutInflater.from(context);
        this.acceptSmsFromCfgs = acceptSmsFromCfgs;
    }

    @Override
    public int getCount() {
        return acceptSmsFromCfgs.size();
    }

    @Override
    public Object getItem(int position) {
        return acceptSmsFromCfgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemAcceptSmsFromHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_accept_sms_from, null);
            holder = new ListItemAcceptSmsFromHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ListItemAcceptSmsFromHolder) convertView.getTag();
        }

        AcceptSmsFromCfg acceptSmsFromCfg = acceptSmsFromCfgs.get(position);
        holder.getPhone().setText(acceptSmsFromCfg.getPhone());
        holder.getName().setText(acceptSmsFromCfg.getName());

        // The screen's contact-pick and delete handlers read the row position from these tags.
        holder.getContactSearch().setTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION, position);
        holder.getDelete().setTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION, position);
        // Delete is disabled when only one entry remains, so the list always keeps a row to fill.
        holder.getDelete().setEnabled(getCount() > 1);
        return convertView;
    }
}
