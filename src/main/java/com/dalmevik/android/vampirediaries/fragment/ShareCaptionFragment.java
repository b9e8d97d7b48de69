/*
 * Shows a caption image with share, delete and caption-more buttons; the image, caption id and
 * button visibility come from arguments set in newInstance. Sharing shows a progress dialog tagged
 * "Progress" that the share callbacks dismiss, and for a positive caption id it also posts a share
 * activity whose response is ignored. Delete asks for confirmation in a dialog tagged
 * KEY_SHOW_DELETE. Once confirmed, the caption is deleted through TVDApp, ACTION_SNAP_DELETED is
 * broadcast with EXTRA_SNAP_ID (the action MyGalleryFragment listens for), and the back stack is
 * popped.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.dalmevik.android.vampirediaries.fragment.dialog.ProgressDialogFragment;
import com.dalmevik.android.vampirediaries.util.ShareUtils;
import com.dalmevik.android.vampirediaries.util.Utils;
import com.talbetec.android.core.image.ImageDrawable;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.model.OperationResult;
import com.talbetec.android.core.util.SnappyUtils;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.ConnectionException;

public class ShareCaptionFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener {
	
	private static final String KEY_IMAGE = "IMAGE";
	private static final String KEY_SHOW_LABEL = "SHOW_LABEL";
	private static final String KEY_SHOW_CAPTION_MOREL = "SHOW_CAPTION_MOREL";
	private static final String KEY_CAPTION_ID = "CAPTION_ID";
	
	/**
	 * The broadcast action and its long extra, sent only after a delete succeeds.
	 */
	public static final String ACTION_SNAP_DELETED = "SNAP_DELETED";
	public static final String EXTRA_SNAP_ID = "SNAP_ID";
	
	/**
	 * Serves both as the argument key for the delete button and as the tag of the confirmation
	 * dialog.
	 */
	private static final String KEY_SHOW_DELETE = "DELETE";  
	
	public static ShareCaptionFragment newInstance(ImageRef image, boolean showLabel, 
			boolean showCaptionMore, boolean showDelete) {
		// The caption id is 0 here, so passing showDelete true throws IllegalArgumentException.
		return newInstance(0, image, showLabel, showCaptionMore, showDelete);
	}
	
	public static ShareCaptionFragment newInstance(long captionId, ImageRef image, boolean showLabel, 
			boolean showCaptionMore, boolean showDelete) {
		// An id of 0 means no caption, and delete cannot work without one, so that pairing is
		// refused.
		if (showDelete && captionId == 0){
			throw new IllegalArgumentException();
		}
		
		ShareCaptionFragment fragment = new ShareCaptionFragment();
		Bundle args = new Bundle();
		args.putLong(KEY_CAPTION_ID, captionId);
		args.putParcelable(KEY_IMAGE, image);
		args.putBoolean(KEY_SHOW_LABEL, showLabel);
		args.putBoolean(KEY_SHOW_CAPTION_MOREL, showCaptionMore);
		args.putBoolean(KEY_SHOW_DELETE, showDelete);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// After recreation, the confirmation dialog still shown is found by its tag and given this
		// new instance as listener, so a confirm after rotation still reaches onClick.
		if (savedInstanceState != null) {
			AlertDialogFragment dialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(KEY_SHOW_DELETE);
			if (dialog != null) {
				dialog.setOnClickListener(this);
			}
		}
		
		Bundle args = getArguments();
		ImageRef image = args.getParcelable(KEY_IMAGE);
		
		View view = inflater.inflate(R.layout.fragment_share_caption, container, false);
		ImageView imgFrame = (ImageView) view.findViewById(R.id.imgFrame);
		imgFrame.setImageDrawable(new ImageDrawable(image, true));
		
		View lableTxt = view.findViewById(R.id.lableTxtView);
		lableTxt.setVisibility(args.getBoolean(KEY_SHOW_LABEL) ? View.VISIBLE : View.GONE);
		
		View shareBtn = view.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);
		
		View deleteCaption = view.findViewById(R.id.deleteBtn);
		if (args.getBoolean(KEY_SHOW_DELETE)) {
			deleteCaption.setOnClickListener(this);
			deleteCaption.setVisibility(View.VISIBLE);
		} else {
			deleteCaption.setVisibility(View.GONE);
		}
		
		View captionMore = view.findViewById(R.id.captionMoreBtn);
		if (args.getBoolean(KEY_SHOW_CAPTION_MOREL)) {
			captionMore.setOnClickListener(this);
			captionMore.setVisibility(View.VISIBLE);
		} else {
			captionMore.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareBtn:
			ImageRef image = getArguments().getParcelable(KEY_IMAGE);
			// The "Progress" tag is how both callbacks find this dialog to dismiss it.
			ProgressDialogFragment.newInstance().show(getFragmentManager(), "Progress");
			ShareUtils.shareImage(getActivity(), null, getString(R.string.shareMessage1), null, image, new ShareUtils.ShareImageCallback() {
				
				@Override
				public void onShare() {
					if (isActive()) {
						((DialogFragment)getFragmentManager().findFragmentByTag("Progress")).dismiss();
					}
				}
				
				@Override
				public void onError(boolean isKnownError) {
					if (isActive()) {
						((DialogFragment)getFragmentManager().findFragmentByTag("Progress")).dismiss();
						// An alert follows only when there is no network; other share errors just
						// close the progress dialog.
						if (!SnappyUtils.isNetworkAvailable(getActivity())) {
							AlertDialogFragment.newInstance(R.string.msgNoInternet).show(getFragmentManager(), "Alert");
						}
					}
				}
			});
			
			// Posted at once, whatever the outcome of the share; ids of 0 or less are skipped,
			// such as those from the four-argument newInstance.
			long captionId = getArguments().getLong(KEY_CAPTION_ID);
			if (captionId > 0) {
				postShareActivity(captionId);
			}
			
			break;
		case R.id.captionMoreBtn:
			FragmentManager manager = getActivity().getSupportFragmentManager();
			// Pops the two most recent back-stack transactions.
			manager.popBackStack();
			manager.popBackStack();
			break;
		case R.id.deleteBtn:
			AlertDialogFragment.newInstance(R.string.msgDeleteCaption, R.string.msgDeleteQuestion, R.string.yes,
					R.string.cancel).setOnClickListener(this).show(getFragmentManager(), KEY_SHOW_DELETE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts; cancel leaves everything as it is.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			final long captionId = getArguments().getLong(KEY_CAPTION_ID);
			ProgressDialogFragment.newInstance().show(getFragmentManager(), "Progress");
			TVDApp.getInstance().deleteCaption(captionId, new ResponseListener<OperationResult>() {
				
				@Override
				public void onResponseReceive(ExecutionContext context, Response<OperationResult> response) {
					if (isActive()) {
						((DialogFragment)getFragmentManager().findFragmentByTag("Progress")).dismiss();
						if (response.hasResult() && response.getResult().isOK()) {
							// The broadcast goes out before the pop, so the gallery list drops the
							// snap even as this screen closes.
							getActivity().sendBroadcast(new Intent(ACTION_SNAP_DELETED).putExtra(EXTRA_SNAP_ID, captionId));
							getFragmentManager().popBackStack();
						} else {
							// A ConnectionException gives the no-internet alert; any other
							// failure, or a result that is not OK, gives the no-service alert.
							if (response.withError() && response.getError() instanceof ConnectionException) {
								AlertDialogFragment.newInstance(R.string.msgNoInternet).show(getFragmentManager(), "Alert");
							} else {
								Utils.showNoServiceAlert(getFragmentManager());
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Shared, and static so it holds no reference to any fragment; responses to share-activity
	 * posts are discarded.
	 */
	private static final ResponseListener<OperationResult> SIMPLE_LISTENER = new ResponseListener<OperationResult>() {
		
		@Override
		public void onResponseReceive(ExecutionContext context, Response<OperationResult> response) {
			//nothing todo
		}
	};
	
	/**
	 * Static, so it can be called without a fragment instance; nothing reports whether the post
	 * succeeded.
	 */
	public static void postShareActivity(long id) {
		TVDApp.getInstance().postShareActivity(id, SIMPLE_LISTENER);
	}

}
