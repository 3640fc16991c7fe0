/*
 * Builds one tile per ObjectItem for a level grid. Each call inflates a new view, decodes the
 * item's Base64 picture into a 100x100 bitmap, picks a star image from its status, and adds a lock
 * or difficulty label. Pictures of newly solved levels and the stars fade in through
 * getFadeInAnimation. getCount counts the non-null entries while getView indexes the array by
 * position, so items must come before any nulls.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LevelGridAdapter extends ArrayAdapter<ObjectItem> {
	Context mContext;
	int layoutResourceId;
	ObjectItem data[] = null;

	public LevelGridAdapter(Context context, int layoutResourceId, ObjectItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context must be an Activity for this cast; convertView is not reused, so every call
		// inflates a fresh tile.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View child = inflater.inflate(layoutResourceId, parent, false);

		Singleton single = Singleton.getInstance();
		
		LinearLayout llTop = (LinearLayout) child.findViewById(R.id.widget44);
		TextView txtExtra = (TextView) child.findViewById(R.id.txtExtra);
		ImageView imgPicture = (ImageView) child.findViewById(R.id.imgPicture);
		ImageView imgStars = (ImageView) child.findViewById(R.id.imgStars);
		ImageView imgLocked = (ImageView) child.findViewById(R.id.imgLocked);
		
		// Hidden by default and shown again only for locked items.
		imgLocked.setVisibility(View.GONE);

		txtExtra.setTypeface(single.getTypeface(2));

		ObjectItem item = data[position];

		if (item != null)
		{
			String name = item.name;
			String difficulty = item.difficulty;

			// This placeholder stays when the picture string is empty or its bytes do not decode.
			imgPicture.setImageResource(R.drawable.nopicture);

			try
			{
				try {
				if (!item.picture.equals("")) {
					byte[] decodedString = Base64.decode(item.picture, Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

					// The decoded bitmap is scaled to a fixed 100x100 tile. If the bytes do not
					// decode, the call fails and this catch keeps the default; the tile's lock,
					// stars and difficulty are still set below.
					Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
					imgPicture.setImageBitmap(newbitmap);
				}
				} catch (Exception | OutOfMemoryError e) {
				}

				// A newly solved picture fades in from 250 ms to 1250 ms.
				if (item.newSolved == true)
					imgPicture.startAnimation(getFadeInAnimation(250, 1000));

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
					imgLocked.setVisibility(View.VISIBLE);
					txtExtra.setVisibility(View.GONE);
					imgStars.setVisibility(View.GONE);
				}

				// The text is set even when hidden; a locked item's label stays hidden because
				// nothing shows it again.
				if (item.difficulty.equals("unknown"))
					txtExtra.setVisibility(View.GONE);
				
				txtExtra.setText(difficulty);
				
				// Stars start fading at 1100 ms and are opaque at 1600 ms, after the picture's
				// fade ends at 1250 ms.
				imgStars.startAnimation(getFadeInAnimation(1100, 500));
			}
			catch (Exception e)
			{
			} 
			catch (OutOfMemoryError e) 
			{
			}
		}

		return child;
	}

	@Override
	public int getCount()
	{
		// For [a, b, null] this returns 2, so positions 0 and 1 map to a and b.
		int count = 0;

		for (int i = 0; i < data.length; i++)
		{
			if (data[i] != null)
				count++;
		}

		return count;
	}

	public static Animation getFadeInAnimation(int offset, int duration) {

		// setFillAfter keeps the view opaque once the animation ends; with offset 250 and duration
		// 1000 it stays transparent until 250 ms and is opaque from 1250 ms.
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
