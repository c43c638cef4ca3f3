/*
 * Fills an AbsListView with drawable icons and, on a tap, returns the chosen icon's resource path
 * from the hosting Activity and closes it. Each cell resolves a "drawable/name" string from
 * mThumbStr to a resource id at bind time, shows that drawable and keeps the string in the view's
 * tag. The click listener sends that tag back as the "imagePath" extra with RESULT_OK. The cell
 * count comes from mThumbIds, while images are looked up in mThumbStr at the same index.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.utils.L;

public class IconsGalleryAdapter extends BaseAdapter {
	
	private static final String TAG = IconsGalleryAdapter.class.getSimpleName();
    private final Context mContext;
    /**
     * The constructor casts the Context, so the adapter can only be built with an Activity, which
     * the click listener later sets a result on and finishes.
     */
    private final Activity activity;

    public IconsGalleryAdapter(Context c) {
        mContext = c;
        activity = ((Activity) mContext);
    }

    @Override
    public int getCount() {
        // Only the length of mThumbIds is used; position i shows mThumbStr[i], so this count must
        // not exceed mThumbStr's length or getView would index past its end.
        return mThumbIds.length;
    } 

    @Override
    public Object getItem(int position) {
        // No item objects or ids are provided; a choice is reported only through the click
        // listener, using each view's tag.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            // AbsListView.LayoutParams means the parent is expected to be an AbsListView such as a
            // GridView.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The padding of 8 is in raw pixels, not scaled by density.
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (ImageView) convertView;
        }
        
        // With a null type argument, getIdentifier reads the type from the "drawable/" prefix of
        // the string; an unknown name gives 0, and getDrawable(0) then throws the
        // NotFoundException caught below.
        try {
        	// Get id from String path
            int drawableResId = mContext.getResources().getIdentifier(mThumbStr[position], null, mContext.getPackageName());
            // Load the drawable
            Drawable image = mContext.getResources().getDrawable(drawableResId);
            imageView.setImageDrawable(image);
			// The path string, not the resource id, goes in the tag because it is what the picker
			// hands back.
			imageView.setTag(mThumbStr[position]);
        } catch(Resources.NotFoundException e) {
        	// On failure the view keeps whatever image and tag it had before: none for a new view,
        	// or those of an earlier cell for a recycled one.
        	L.e(TAG, "Resource nout found!");
        }
        
        // Applied on every bind, for new and recycled views alike.
        imageView.setBackgroundResource(R.drawable.images_selector);
        
        // A new listener per bind; it reads the tag from the clicked view, so it returns the path
        // that view currently holds.
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            Intent returnIntent = new Intent();
	            // Example: tapping the first cell returns "drawable/gallery_house", which can be
	            // resolved again with getIdentifier in the same way as above.
	            returnIntent.putExtra("imagePath", v.getTag().toString());
	            activity.setResult(Activity.RESULT_OK, returnIntent);
				// Finishing right after setResult delivers the result as the picker closes.
				activity.finish();
			}
		});
        
        return imageView;
    }
        
    // references to our images
    private final String[] mThumbStr = {
			"drawable/gallery_house",
			"drawable/gallery_house_five",
			"drawable/gallery_house_six",
			"drawable/gallery_home",
			"drawable/gallery_home_one",
			"drawable/gallery_home_small",
			"drawable/gallery_home_two",
			"drawable/gallery_car_audi",
			"drawable/gallery_car_big",
			"drawable/gallery_car_bmw",
			"drawable/gallery_car_five",
			"drawable/gallery_car_four",
			"drawable/gallery_car_fun",
			"drawable/gallery_car_vintage",
			"drawable/gallery_car",
			"drawable/gallery_car_three",
			"drawable/gallery_car_two",
			"drawable/gallery_bus",
			"drawable/gallery_truck",
			"drawable/gallery_lock_one_locked",
			"drawable/gallery_lock_two_locked",
			"drawable/gallery_lock_three_locked",
			"drawable/gallery_air",
			"drawable/gallery_air_conditioning",
			"drawable/gallery_air_conditioning_three",
			"drawable/gallery_air_conditioning_two",
			"drawable/gallery_battery",
			"drawable/gallery_battery_power",
			"drawable/gallery_bullhor",
			"drawable/gallery_button_power",
			"drawable/gallery_button_power_off",
			"drawable/gallery_camera_security",
			"drawable/gallery_delivery",
			"drawable/gallery_door",
			"drawable/gallery_door_two",
			"drawable/gallery_engine",
			"drawable/gallery_engine_two",
			"drawable/gallery_fire",
			"drawable/gallery_fan",
			"drawable/gallery_flashlight",
			"drawable/gallery_flashlight_two",
			"drawable/gallery_folder_remote",
			"drawable/gallery_getimage",
			"drawable/gallery_garage",
			"drawable/gallery_gate",
			"drawable/gallery_gate_eight",
			"drawable/gallery_gate_five",
			"drawable/gallery_gate_four",
			"drawable/gallery_gate_seven",
			"drawable/gallery_gate_six",
			"drawable/gallery_gate_three",
			"drawable/gallery_gate_two",
			"drawable/gallery_heater",
			"drawable/gallery_heater_two",
			"drawable/gallery_heater_eight",
			"drawable/gallery_heater_five",
			"drawable/gallery_heater_four",
			"drawable/gallery_heater_nine",
			"drawable/gallery_heater_seven",
			"drawable/gallery_heater_six",
			"drawable/gallery_heater_ten",
			"drawable/gallery_heater_three",
			"drawable/gallery_home_four",
			"drawable/gallery_home_three",
			"drawable/gallery_incursion",
			"drawable/gallery_horne_two",
			"drawable/gallery_lamp",
			"drawable/gallery_lamp_two",
			"drawable/gallery_lightning",
			"drawable/gallery_mic",
			"drawable/gallery_mic_hot",
			"drawable/gallery_mic_sh",
			"drawable/gallery_mic_two",
			"drawable/gallery_office",
			"drawable/gallery_parked",
			"drawable/gallery_parking",
			"drawable/gallery_parking_three",
			"drawable/gallery_parking_two",
			"drawable/gallery_pipe",
			"drawable/gallery_safe_box",
			"drawable/gallery_server",
			"drawable/gallery_switch_electric",
			"drawable/gallery_switch_one",
			"drawable/gallery_switch_three",
			"drawable/gallery_switch_two",
			"drawable/gallery_siren",
			"drawable/gallery_siren_two",
			"drawable/gallery_torch",
			"drawable/gallery_warning"
	};
    
    /**
     * Only its length is read, in getCount; the drawables shown are resolved from mThumbStr by
     * name instead.
     */
    private final Integer[] mThumbIds = {
            R.drawable.gallery_house,
            R.drawable.gallery_house_five,
            R.drawable.gallery_house_six,
            R.drawable.gallery_home,
            R.drawable.gallery_home_one,
            R.drawable.gallery_home_small,
            R.drawable.gallery_home_two,
            R.drawable.gallery_car_audi,
            R.drawable.gallery_car_big,
            R.drawable.gallery_car_bmw,
            R.drawable.gallery_car_five,
            R.drawable.gallery_car_four,
            R.drawable.gallery_car_fun,
            R.drawable.gallery_car_vintage,
            R.drawable.gallery_bus,
            R.drawable.gallery_truck,
            R.drawable.gallery_lock_one_locked,
            R.drawable.gallery_lock_two_locked,
            R.drawable.gallery_lock_three_locked,
            R.drawable.gallery_air,
            R.drawable.gallery_battery,
            R.drawable.gallery_battery_power,
            R.drawable.gallery_bullhor,
            R.drawable.gallery_button_power,
            R.drawable.gallery_button_power_off,
            R.drawable.gallery_camera_security,
            R.drawable.gallery_delivery,
            R.drawable.gallery_door,
            R.drawable.gallery_door_two,
            R.drawable.gallery_engine,
            R.drawable.gallery_engine_two,
            R.drawable.gallery_fan,
            R.drawable.gallery_flashlight,
            R.drawable.gallery_flashlight_two,
            R.drawable.gallery_folder_remote,
            R.drawable.gallery_getimage,
            R.drawable.gallery_heater,
            R.drawable.gallery_heater_two,
            R.drawable.gallery_horne_two,
            R.drawable.gallery_lamp,
            R.drawable.gallery_lightning,
            R.drawable.gallery_mic,
            R.drawable.gallery_mic_hot,
            R.drawable.gallery_mic_sh,
            R.drawable.gallery_office,
            R.drawable.gallery_parked,
            R.drawable.gallery_parking,
            R.drawable.gallery_parking_three,
            R.drawable.gallery_parking_two,
            R.drawable.gallery_pipe,
            R.drawable.gallery_safe_box,
            R.drawable.gallery_server,
            R.drawable.gallery_switch_electric,
            R.drawable.gallery_switch_one,
            R.drawable.gallery_switch_three,
            R.drawable.gallery_switch_two,
            R.drawable.gallery_warning
    };

}
