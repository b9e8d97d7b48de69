/*
 * Fills home_list_item rows from ImageFrameItem objects: title text through ArrayAdapter, then an
 * image, an optional play icon and a label.
 */
package com.dalmevik.android.vampirediaries.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.model.ImageFrameItem;
import com.talbetec.android.core.image.ImageDrawable;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.image.ResourceDrawableLoader;

import java.util.List;

public class HomeListAdapter extends ArrayAdapter<ImageFrameItem> {
	
	/**
	 * One resource-image loader obtained once and shared by all instances of this adapter.
	 */
	private static final ResourceDrawableLoader RES_LOADER = ResourceDrawableLoader.getInstance();
	
	public HomeListAdapter(Context context, List<ImageFrameItem> objects) {
		super(context, R.layout.home_list_item, R.id.titleView, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageFrameItem imgFrame = getItem(position);
		
		View view = super.getView(position, convertView, parent);

		final ImageView imgView = (ImageView) view.findViewById(R.id.imgFrame);
		
		
		final ImageRef imageRef = imgFrame.getImageRef();
		
		// Resource images are loaded by id through RES_LOADER with this adapter's Resources; any
		// other ref is wrapped in an ImageDrawable. getImageRef must not return null, since
		// isResImage is called on it directly.
		imgView.setImageDrawable((imageRef.isResImage() ?
				RES_LOADER.load(getContext().getResources(), imageRef.getResId())
				: new ImageDrawable(imageRef))
				);
		
		final View playView = view.findViewById(R.id.playImgView);
		// Visibility is set in both cases so a reused row does not keep the previous item's icon
		// state.
		playView.setVisibility(imgFrame.isPlayIconVisible() ? View.VISIBLE : View.GONE);
		
		final TextView labelView = (TextView) view.findViewById(R.id.labelTxtView);
		labelView.setText(imgFrame.getLabel());
		
		return view;
	}

}
