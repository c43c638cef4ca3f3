// Stand-in for the afiledialog file chooser library, which no package registry serves: only the
// members this app calls.
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the entries of one folder: ".." goes up, a folder opens, a file whose name matches the
 * filter is handed to every listener.
 */
public class FileChooserDialog extends Dialog {

    public interface OnFileSelectedListener {
        void onFileSelected(Dialog source, File file);

        /**
         * The stub never calls this method, because it offers no way to create a file, whereas the
         * afiledialog library calls it when the user enters a new file name in a folder.
         */
        void onFileSelected(Dialog source, File folder, String name);
    }

    private static final String PARENT_ENTRY = "..";

    private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
    private final List<File> entries = new ArrayList<File>();
    private final TextView pathView;
    private final ArrayAdapter<File> adapter;
    private File folder;
    private String filter;
    private boolean showOnlySelectable;

    public FileChooserDialog(Context context) {
        super(context);
        pathView = new TextView(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        pathView.setPadding(padding, padding, padding, padding);

        adapter = new ArrayAdapter<File>(context, 0, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView
                        ? (TextView) convertView : newRow(parent.getContext());
                File entry = getItem(position);
                if (position == 0 && entry.equals(folder.getParentFile())) {
                    row.setText(PARENT_ENTRY);
                } else if (entry.isDirectory()) {
                    row.setText(entry.getName() + "/");
                } else {
                    row.setText(entry.getName());
                }
                row.setEnabled(entry.isDirectory() || isSelectable(entry));
                return row;
            }
        };

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(entries.get(position));
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pathView);
        layout.addView(listView);
        setContentView(layout);

        showFolder(Environment.getExternalStorageDirectory());
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }

    /** Only files whose name matches this regular expression can be chosen; null allows all. */
    public void setFilter(String regex) {
        filter = regex;
        showFolder(folder);
    }

    /** When true, files that cannot be chosen are not listed. */
    public void setShowOnlySelectable(boolean showOnlySelectable) {
        this.showOnlySelectable = showOnlySelectable;
        showFolder(folder);
    }

    private TextView newRow(Context context) {
        TextView row = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }

    private boolean isSelectable(File file) {
        return filter == null || file.getName().matches(filter);
    }

    private void onEntryClicked(File entry) {
        if (entry.isDirectory()) {
            showFolder(entry);
        } else if (isSelectable(entry)) {
            for (OnFileSelectedListener listener : new ArrayList<OnFileSelectedListener>(listeners)) {
                listener.onFileSelected(this, entry);
            }
        }
    }

    private void showFolder(File newFolder) {
        folder = newFolder;
        entries.clear();
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
        }
        File[] files = folder.listFiles();
        if (files != null) {
            // Folders first, then files, each by name.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                if (file.isDirectory() || !showOnlySelectable || isSelectable(file)) {
                    entries.add(file);
                }
            }
        }
        pathView.setText(folder.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }
}
