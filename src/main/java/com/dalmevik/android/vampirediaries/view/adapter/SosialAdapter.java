/*
 * Binds a list of social posts to list rows, showing avatar, names, network icon, post text or
 * posted image, and publish time for each entry. getView reuses recycled rows and tags each one
 * with its position, and tags the share button with its entry. onClick reads those tags back, so
 * both must be set in getView before a click can arrive. A share click passes the entry to
 * ShareUtils, and a row click opens WebSocialFragment for the entry's permalink.
 */
package com.dalmevik.android.vampirediaries.view.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.fragment.WebSocialFragment;
import com.dalmevik.android.vampirediaries.model.SocialEntry;
import com.dalmevik.android.vampirediaries.util.ShareUtils;
import com.talbetec.android.core.image.ImageDrawable;
import com.talbetec.android.core.image.ImageRef;

import java.util.List;
import java.util.Locale;

public class SosialAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Read in place, never copied, so changes to the caller's list show up at the next getCount or
	 * getView.
	 */
	private List<SocialEntry> mSocialEntries;
	private FragmentActivity mContext;
	private LayoutInflater mLayoutInflater;

	/**
	 * The activity is kept as a FragmentActivity because onClick needs its support fragment
	 * manager and getView needs its resources.
	 */
	public SosialAdapter(FragmentActivity context, List<SocialEntry> socialEntryList) {
		super();
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.mSocialEntries = socialEntryList;
	}

	@Override
	public int getCount() {
		return mSocialEntries.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row keeps the colors, visibilities and drawables it last had, so every
		// per-entry field below is set again on each call.
		View view = convertView;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.social_list_item, null);
		}

		ImageView userAvatarImage = (ImageView) view.findViewById(R.id.imageViewUserAvatar);
		ImageRef imgRef = ImageRef.parse(mSocialEntries.get(position).getProfileImageUrl());
		Drawable avatar = new ImageDrawable(imgRef, true);
		userAvatarImage.setImageDrawable(avatar);
		userAvatarImage.setTag(mSocialEntries.get(position).getPermalink());

		String socialName = mSocialEntries.get(position).getSocialName();

		TextView userDisplayName = (TextView) view.findViewById(R.id.textViewDisplayName);
		userDisplayName.setText(mSocialEntries.get(position).getDisplayname());

		TextView userName = (TextView) view.findViewById(R.id.textViewUserName);
		userName.setText("@" + mSocialEntries.get(position).getUsername());

		ImageView socialImgView = (ImageView) view.findViewById(R.id.socialImgView);
		// Cleared first, so an unknown network shows no icon from a recycled row.
		socialImgView.setImageDrawable(null);

		// Matching is a case-insensitive substring test, so a name such as "Twitter_Feed"
		// lowercases to "twitter_feed" and selects the Twitter branch. Only that branch also
		// recolors the name texts. A name matching none of the four leaves the icon empty.
		if (!TextUtils.isEmpty(socialName)) {
			String socialType = socialName.toLowerCase(Locale.US);
			if (socialType.contains("twitter")) {
				userDisplayName.setTextColor(mContext.getResources().getColor(R.color.txtColorTwiterBlue));
				userName.setTextColor(mContext.getResources().getColor(R.color.txtColorTwiterBlue));
				socialImgView.setImageResource(R.drawable.twittergrey);
				socialImgView.setVisibility(View.VISIBLE);
			} else if (socialType.contains("facebook")) {
				socialImgView.setImageResource(R.drawable.facebookgrey);
				socialImgView.setVisibility(View.VISIBLE);
			} else if (socialType.contains("tumblr")) {
				socialImgView.setImageResource(R.drawable.tumblrgrey);
				socialImgView.setVisibility(View.VISIBLE);
			} else if (socialType.contains("instagram")) {
				socialImgView.setImageResource(R.drawable.instagramgrey);
				socialImgView.setVisibility(View.VISIBLE);
			}
		}

		TextView content = (TextView) view.findViewById(R.id.textViewContent);
		ImageView postedImage = (ImageView) view.findViewById(R.id.imageViewPostedImage);

		ImageButton shareButton = (ImageButton) view.findViewById(R.id.imageButtonShare);

		String mediaUrl = mSocialEntries.get(position).getMedia();

		// An empty media URL means a text post: the text shows and the image is hidden. Any other
		// value hides the text and loads that URL into the posted image.
		if (mediaUrl.equals("")) {
			content.setText(mSocialEntries.get(position).getContent());
			postedImage.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		} else {
			content.setVisibility(View.GONE);
			postedImage.setVisibility(View.VISIBLE);

			ImageRef postedRef = ImageRef.parse(mediaUrl);
			Drawable postedImg = new ImageDrawable(postedRef, true);
			postedImage.setImageDrawable(postedImg);
		}

		// The share button's tag holds the whole entry, while the row's tag holds its position;
		// onClick tells the two apart by view id.
		shareButton.setTag(mSocialEntries.get(position));
		shareButton.setOnClickListener(this);
		view.setOnClickListener(this);

		TextView published = (TextView) view.findViewById(R.id.textViewPublished);
		published.setText(mSocialEntries.get(position).getPublished());

		view.setTag(position);

		return view;
	}

	@Override
	public void onClick(View v) {
		// A share click shares either the post text or, when a media URL exists, that URL with
		// null text.
		if (v.getId() == R.id.imageButtonShare) {
			SocialEntry entry = (SocialEntry) v.getTag();
			String mediaUrl = entry.getMedia();
			if (TextUtils.isEmpty(mediaUrl)) {
				ShareUtils.shareText(mContext, entry.getDisplayname(), entry.getContent(), null);
			} else {
				ShareUtils.shareText(mContext, entry.getDisplayname(), null, mediaUrl);
			}
		} else {
			// The tag is the Integer set by getView, which is then used to look up the entry again
			// in the current list.
			int position = (Integer) v.getTag();
			SocialEntry entry = mSocialEntries.get(position);
			// The fragment is added over the sliding-menu container and put on the back stack, so
			// Back removes it.
			mContext.getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.slidingmenumain, WebSocialFragment.newInstance(entry.getPermalink()),
							WebSocialFragment.class.getSimpleName())
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).addToBackStack(null).commit();

		}
	}
}
