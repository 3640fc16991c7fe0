/*
 * Builds one list row per ObjectItem for level selection. Each call inflates a fresh row, shows
 * the name in upper case and decodes the item's Base64 picture into a 100x100 bitmap. It also
 * fills the details line, difficulty label and star image. Details are chosen in order, later
 * rules overriding earlier ones: locked items show the localized locked string, unlocked ones with
 * a positive high score show the score, and custom levels show their id instead. getCount counts
 * non-null entries while getView indexes by position, so items must precede any nulls.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LevelSelectAdapter extends ArrayAdapter<ObjectItem> {
	Context mContext;
	int layoutResourceId;
	ObjectItem data[] = null;

	public LevelSelectAdapter(Context context, int layoutResourceId, ObjectItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View child = inflater.inflate(layoutResourceId, parent, false);

		Singleton single = Singleton.getInstance();
		
		TextView txtName = (TextView) child.findViewById(R.id.txtName);
		TextView txtDetails = (TextView) child.findViewById(R.id.txtDetails);
		TextView txtExtra = (TextView) child.findViewById(R.id.txtExtra);
		TextView txtNew = (TextView) child.findViewById(R.id.txtNew);
		ImageView imgPicture = (ImageView) child.findViewById(R.id.imgPicture);
		ImageView imgStars = (ImageView) child.findViewById(R.id.imgStars);

		Typeface tf = single.getTypeface(2);

		txtName.setTypeface(tf);
		txtDetails.setTypeface(tf);
		txtExtra.setTypeface(tf);
		txtNew.setTypeface(tf);

		// Shown only for newly solved items.
		txtNew.setVisibility(View.GONE);

		ObjectItem item = data[position];

		if (item != null)
		{
			txtName.setText(item.name.toUpperCase());

			String details = "";
			String difficulty = item.difficulty;

			// Stays in place when the picture string is empty or fails to decode, since the catch
			// leaves it untouched.
			imgPicture.setImageResource(R.drawable.customlevel);

			try
			{
				if (!item.picture.equals("")) {
					byte[] decodedString = Base64.decode(item.picture, Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

					Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
					imgPicture.setImageBitmap(newbitmap);
				}
			}
			catch (Exception e)
			{
			}

			if (item.newSolved == true)
			{
				// The picture fades in from 500 ms to 1500 ms, while the NEW label appears at
				// once.
				imgPicture.startAnimation(getFadeInAnimation(500, 1000));
				txtNew.setVisibility(View.VISIBLE);
			}

			// Status values outside 0 to 3 keep whatever star image the layout sets.
			if (item.status == 0) // Unplayed
				imgStars.setVisibility(View.GONE);
			else if (item.status == 1) // 1 star
				imgStars.setImageResource(R.drawable.iconstars1);
			else if (item.status == 2) // 2 stars
				imgStars.setImageResource(R.drawable.iconstars2);
			else if (item.status == 3) // 3 stars
				imgStars.setImageResource(R.drawable.iconstars3);

			if (item.locked)
			{
				// Locked rows replace any decoded picture with the lock image and dim the text
				// with partly transparent white; the shadow color has zero alpha, so no shadow
				// shows.
				imgPicture.setImageResource(R.drawable.locked);
				details = single.getLocalManager().mStrLocked;
				txtExtra.setVisibility(View.GONE);
				imgStars.setVisibility(View.GONE);
				
				txtName.setTextColor(Color.parseColor("#66ffffff"));
				txtDetails.setTextColor(Color.parseColor("#88ffffff"));
				
				txtName.setShadowLayer(1, 0, 1, Color.parseColor("#00888888"));
			}
			else
			{
				// Unlocked rows get a half-transparent black shadow; a high score of 0 leaves the
				// details empty, while 1200 gives the localized score label followed by ": 1200".
				txtName.setShadowLayer(1, 0, 1, Color.parseColor("#88000000"));
				
				if (item.highscore > 0)
					details = single.getLocalManager().mStrScore + ": " + item.highscore;
			}

			if (item.type.equals("customlevel"))
			{
				// For a custom level with id 42 and high score 1200 this shows "LEVEL ID: 42"
				// instead of the score, and stars stay hidden.
				details = "LEVEL ID: " + item.id;
				imgStars.setVisibility(View.GONE);
			}

			// The text is set even when hidden; locked rows stay hidden because nothing shows the
			// label again.
			if (item.difficulty.equals("unknown"))
				txtExtra.setVisibility(View.GONE);
			
			txtDetails.setText(details);
			txtExtra.setText(difficulty);
		}

		return child;
	}

	@Override
	public int getCount()
	{
		int count = 0;

		// For [a, b, null] this returns 2, so positions 0 and 1 map to a and b.
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] != null)
				count++;
		}

		return count;
	}

	public static Animation getFadeInAnimation(int offset, int duration) {

		// With offset 500 and duration 1000 the view stays transparent until 500 ms and, because
		// of setFillAfter, stays opaque after 1500 ms.
		Animation fadeIn = new AlphaAnimation(0, 1);

		fadeIn.setDuration(duration);
		fadeIn.setStartOffset(offset);
		fadeIn.setFillAfter(true);

		return fadeIn;
	}

	/**
	 * Ids are positions, so they change whenever the array order changes.
	 */
	public long getItemId(int position) {return position; };
}
