/*
 * Lists GallerySnap items in rows of my_gallary_list_item, with ArrayAdapter filling titleView
 * from toString() and getView loading the snap's image URL into imgFrame.
 */
package com.dalmevik.android.vampirediaries.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalmevik.android.vampirediaries.R;
import com.talbetec.android.core.image.ImageDrawable;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.model.GallerySnap;

import java.util.ArrayList;

public class MyGalleryAdapter extends ArrayAdapter<GallerySnap>{

	public MyGalleryAdapter(Activity context,
			ArrayList<GallerySnap> objects) {
		// titleView must be a TextView in the layout; ArrayAdapter writes each item's toString()
		// into it when super.getView builds the row.
		super(context, R.layout.my_gallary_list_item, R.id.titleView, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = super.getView(position, convertView, parent);

		
		// Read after super.getView, which has already reused convertView or inflated a new row.
		final String imagePath = getItem(position).getImageUrl();
		
		// With an empty URL, imgFrame is cleared, so a reused row shows no earlier item's image.
		final ImageView imgView = (ImageView) view.findViewById(R.id.imgFrame);
		if (!TextUtils.isEmpty(imagePath)) {
			final ImageDrawable drawable = new ImageDrawable(ImageRef.parse(imagePath));
			imgView.setImageDrawable(drawable);
		} else {
			imgView.setImageDrawable(null);
		}
		
		return view;
	}
}
