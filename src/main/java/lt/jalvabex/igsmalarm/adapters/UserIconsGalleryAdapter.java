/*
 * Backs an icon picker grid inside an Activity, which the constructor casts the context to.
 * Position 0 is a button that starts the system image picker with
 * IconsGalleryActivity.REQ_CODE_PICK_IMAGE, so the result returns to the hosting activity. Each
 * other position shows the image file at that path in the list. A tap on an image returns its path
 * as the "imagePath" extra with RESULT_OK and finishes the activity, and a long press opens
 * IconActionsDialog for that path. getItem builds a new view on each call and getView returns it,
 * so no views are reused.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.dialogs.IconActionsDialog;
import lt.jalvabex.igsmalarm.screens.IconsGalleryActivity;

public class UserIconsGalleryAdapter extends BaseAdapter {

    private final Context mContext;
    private final Activity activity;
    private final List<String> imagesNames;

    public UserIconsGalleryAdapter(Context c, List<String> imagesNames) {
        mContext = c;
        // A context that is not an Activity throws ClassCastException here.
        this.activity = ((Activity) mContext);
        this.imagesNames = imagesNames;
    }

    @Override
    public int getCount() {
        return imagesNames.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a newly built View rather than a data item, and getView relies on that.
        View view = null;
        switch (position) {
            case 0:
                Button button = new Button(mContext);
                view = button;
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        ((Activity) mContext).startActivityForResult(photoPickerIntent,
                                IconsGalleryActivity.REQ_CODE_PICK_IMAGE);
                    }
                });
                // Places the platform gallery icon at the button's left edge, next to the text.
                button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(android.R.drawable.ic_menu_gallery), null, null, null);
                button.setBackgroundResource(R.drawable.images_selector);
                button.setText(mContext.getString(R.string.gallery_phone_gallery));
                break;
            // The list's first element is never read, because position 0 is always the button, yet
            // it still counts toward getCount.
            default:
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // setPadding takes raw pixels, so the 8-pixel border does not scale with screen
                // density.
                imageView.setPadding(8, 8, 8, 8);
                String imagePath = imagesNames.get(position);
                // The whole file is decoded again each time the row is built;
                // Drawable.createFromPath returns null for a file it cannot decode, which leaves
                // the view empty.
                imageView.setImageDrawable(Drawable.createFromPath(imagePath));
                // The path is stored on the view so both listeners read it from the view they
                // receive.
                imageView.setTag(imagePath);
                imageView.setBackgroundResource(R.drawable.images_selector);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent returnIntent = new Intent();
                        // "imagePath" is the extra key under which the chosen path is sent back to
                        // the caller.
                        returnIntent.putExtra("imagePath", v.getTag().toString());
                        activity.setResult(Activity.RESULT_OK, returnIntent);
                        activity.finish();
                    }
                });

                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        new IconActionsDialog().showDialog(mContext, view.getTag().toString());
                        // Returning true consumes the long press, so the tap handler does not also
                        // fire and close the activity.
                        return true;
                    }
                });
                view = imageView;
                break;
        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call builds a new view, including a new bitmap decode.
        return (View) getItem(position);
    }
}
