/*
 * Fills rehash_list_item rows from VideoInfo objects, setting the image from imageUri and the
 * label from title, and inflating rows itself instead of going through ArrayAdapter's getView.
 */
package com.dalmevik.android.vampirediaries.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.model.VideoInfo;
import com.talbetec.android.core.image.ImageDrawable;
import com.talbetec.android.core.image.ImageRef;

import java.util.List;

public class RehashVideoListAdapter extends ArrayAdapter<VideoInfo> {
	
	private LayoutInflater mInflater;
	
	public RehashVideoListAdapter(Context context, List<VideoInfo> objects) {
		super(context, R.layout.rehash_list_item, android.R.id.text1, objects);
		// Kept for getView, which inflates rows without calling super.getView.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final VideoInfo rehashVideo = getItem(position);
		
		// convertView is reused when given; the image and the label are both set on every call, so
		// a reused row shows only the current item's data.
		View view = convertView;
		if (view == null) {
            // attachToRoot is false because the list adds the returned view itself, while parent
            // still supplies the layout params.
            view = mInflater.inflate(R.layout.rehash_list_item, parent, false);
        }

		final ImageView imgView = (ImageView) view.findViewById(R.id.imgFrame);
		
		ImageRef imageRef = ImageRef.parse(rehashVideo.imageUri);
		imgView.setImageDrawable(new ImageDrawable(imageRef, true));
		
		final TextView txtView = (TextView) view.findViewById(R.id.labelTxtView);
		txtView.setText(rehashVideo.title);
		
		return view;
	}

}
