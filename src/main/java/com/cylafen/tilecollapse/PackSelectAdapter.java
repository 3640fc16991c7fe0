/*
 * Builds the rows of the pack list from a Pack array. Each getView call inflates a fresh row,
 * shows the upper-cased name and the description, decodes the pack's Base64 picture over a default
 * image, and picks lock and progress icons from the locked flag and the completion percentage.
 * getCount counts only non-null entries and getItemId returns the position. PackSelectActivity
 * creates a new adapter whenever it rebuilds its list.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PackSelectAdapter extends ArrayAdapter<Pack>
{

    int layoutResourceId;
    Context mContext;
    /**
     * Kept next to the ArrayAdapter's own data because getView and getCount index this array
     * directly.
     */
    Pack data[] = null;

    public PackSelectAdapter(Context context, int resource, Pack[] data)
    {
        super(context, resource, data);

        this.layoutResourceId = resource;
        this.mContext = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        //inflate the row layout
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // A new row is inflated on every call; convertView is never reused.
        View row = inflater.inflate(layoutResourceId, parent, false);

        Singleton singleton = Singleton.getInstance();
        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        TextView txtExtra = (TextView) row.findViewById(R.id.txtExtra);
        ImageView imgPicture = (ImageView)row.findViewById(R.id.imgPicture);

        ImageView imgLocked = (ImageView)row.findViewById(R.id.imgLocked);
        ImageView imgProgress = (ImageView)row.findViewById(R.id.imgProgress);

        Typeface typeface = singleton.getTypeface(2);

        txtName.setTypeface(typeface);
        txtExtra.setTypeface(typeface);


        Pack Pack = data[position];

        if(Pack != null)
        {
            String name = Pack.name.toUpperCase();
            txtName.setText(name);

            String description = Pack.description;

            // The default picture goes in first so it remains when the pack has no picture or
            // decoding fails.
            imgPicture.setImageResource(R.drawable.nopicture);

            try {
                try {
                if(!Pack.picture.equals("")) {

                    byte[] encodeByte = Base64.decode(Pack.picture, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);

                    imgPicture.setImageBitmap(bitmap);
                }
                } catch (Exception | OutOfMemoryError e) {
                    // the default picture stays; the description and icons are still set below
                }
                // A locked pack hides the progress image; an unlocked one hides the lock icon with
                // INVISIBLE, which keeps its space, and the completion checks below may show that
                // icon again.
                if(Pack.locked) {
                    imgProgress.setVisibility(View.GONE);
                } else {
                    imgLocked.setVisibility(View.INVISIBLE);
                }

                // Each bucket shows the image one step above its lower bound: completion 75 shows
                // progress80, 85 shows progress90, 5 shows progress10. Exactly 100 also shows the
                // green check, and 0 shows the new-pack icon when unlocked. Values above 100 fall
                // into the 80 branch and negative values match none, leaving the layout's image.
                if(Pack.completion==100)
                {
                    imgProgress.setImageResource(R.drawable.progress100);
                    imgLocked.setImageResource(R.drawable.checkgreen);
                    imgLocked.setVisibility(View.VISIBLE);
                } else if(Pack.completion>=80)
                {
                    imgProgress.setImageResource(R.drawable.progress90);
                } else if(Pack.completion>=70 && Pack.completion<80)
                {
                    imgProgress.setImageResource(R.drawable.progress80);
                } else if(Pack.completion>=60 && Pack.completion<70)
                {
                    imgProgress.setImageResource(R.drawable.progress70);
                } else if(Pack.completion>=50 && Pack.completion<60)
                {
                    imgProgress.setImageResource(R.drawable.progress60);
                } else if(Pack.completion>=40 && Pack.completion<50)
                {
                    imgProgress.setImageResource(R.drawable.progress50);
                } else if(Pack.completion>=30 && Pack.completion<40)
                {
                    imgProgress.setImageResource(R.drawable.progress40);
                } else if(Pack.completion>=20 && Pack.completion<30)
                {
                    imgProgress.setImageResource(R.drawable.progress30);
                } else if(Pack.completion>=10 && Pack.completion<20)
                {
                    imgProgress.setImageResource(R.drawable.progress20);
                } else if(Pack.completion>0 && Pack.completion<10)
                {
                    imgProgress.setImageResource(R.drawable.progress10);
                } else if(Pack.completion==0)
                {
                    imgProgress.setImageResource(R.drawable.progress0);
                    if(!Pack.locked) {
                        imgLocked.setImageResource(R.drawable.newright);
                        imgLocked.setVisibility(View.VISIBLE);
                    }
                }



                txtExtra.setText(description);

            } catch (OutOfMemoryError e) {

            }catch (Exception e) {
            }
        }
        return row;
    }

    /**
     * Row ids are simply the positions.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount(){

        // Only non-null slots are counted, so an array {A, B, null} gives a list of two rows.
        int count = 0;
        for(int i = 0; i < data.length; i++){
            if(data[i] != null){
                count++;
            }
        }
        return count;
    }
}
