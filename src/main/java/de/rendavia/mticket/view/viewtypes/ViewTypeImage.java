/*
 * Shows an image loaded from a library resource named by an identifier. A top-level instance
 * registers for field events and resource downloads on resume; an instance under a sub-field
 * handler loads no image itself and instead sends IMAGE_CHANGED with its identifier on resume and
 * IMAGE_REMOVED on pause. The top-level instance keeps the received identifiers in two parallel
 * lists and shows the newest one, or else its own content identifier. If the resource is not
 * stored yet, the download callbacks load it later. The lists are created in onResume, so events
 * must arrive after that.
 */
package de.rendavia.mticket.view.viewtypes;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.TickeosLibraryResourceDownloadListener;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldEventListener;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DumbViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ViewTypeImage extends ViewType implements TickeosLibraryResourceDownloadListener, FieldEventListener
{

	private static final String              TAG                    = "ViewTypeImage";

	/**
	 * The action names are prefixed with the class name, and EXTRA_IDENT carries the resource
	 * identifier.
	 */
	public static final String               ACTION_IMAGE_CHANGED   = ViewTypeImage.class.getName() + ".IMAGE_CHANGED";
	public static final String               ACTION_IMAGE_REMOVED   = ViewTypeImage.class.getName() + ".IMAGE_REMOVED";
	public static final String               EXTRA_IDENT            = ViewTypeImage.class.getName() + ".IDENT";

	private ImageView                        mImageView;

	/**
	 * mResourceIdentifier is the identifier currently wanted; mLoadedIdentifier is the last one
	 * actually drawn and is null until the first load.
	 */
	private String                           mResourceIdentifier;
	private String                           mLoadedIdentifier;
	/**
	 * Entry i of both lists belongs to the same source. onFieldEvent removes a source before
	 * adding it again, so each source appears at most once.
	 */
	private ArrayList<ViewType>              mImageChangeSources;
	private ArrayList<String>                mImageChangeIdents;

	public ViewTypeImage(LayoutFieldView fieldView)
	{
		super(fieldView, false);
	}

	private void addImageChange(FieldEvent fieldEvent)
	{
		mImageChangeIdents.add(fieldEvent.getExtras().getString(EXTRA_IDENT));
		mImageChangeSources.add(fieldEvent.getSource());
	}

	@Nullable
	private String getContentResourceIdent()
	{
		// A missing key or a value that is not a primitive gives null.
		JsonElement element = getModel().getContent().get("resource_identifier");
		return element instanceof JsonPrimitive ? element.getAsString() : null;
	}

	/**
	 * For example, with [A from s1, B from s2] the result is B; after s2 sends IMAGE_REMOVED it is
	 * A; with empty lists it is the content identifier.
	 */
	private String getWantedResourceIdent()
	{
		String resourceIdent;
		if (mImageChangeIdents.size() > 0)
		{
			resourceIdent = mImageChangeIdents.get(mImageChangeIdents.size() - 1);
		}
		else
		{
			resourceIdent = getContentResourceIdent();
		}
		return resourceIdent;
	}

	/**
	 * On an IOException the trace is printed and the image stays unchanged.
	 */
	private void loadImageFromFile(String resIdent, File file)
	{
		try
		{
			FileInputStream fis = new FileInputStream(file);
			loadImageFromStream(resIdent, fis);
			fis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void loadImageFromStream(String resIdent, InputStream inputStream)
	{
		LogCat.v(TAG, "loadImageFromStream ident=" + resIdent + " stream=" + inputStream);
		TypedValue value = new TypedValue();
		// The stream is decoded as if it came from a default-density resource.
		value.density = TypedValue.DENSITY_DEFAULT;
		Drawable drawable = Drawable.createFromResourceStream(null, value, inputStream, null);
		LogCat.v(TAG, "drawable.getIntrinsicHeight()=" + drawable.getIntrinsicHeight());
		mImageView.setImageDrawable(drawable);
		mImageView.setVisibility(View.VISIBLE);
		mLoadedIdentifier = resIdent;
	}
	private void removeImageChange(ViewType source)
	{
		// Matching uses equals on the source; an unknown source is ignored.
		int indexOfSource = mImageChangeSources.indexOf(source);
		if (indexOfSource >= 0)
		{
			mImageChangeSources.remove(indexOfSource);
			mImageChangeIdents.remove(indexOfSource);
		}
	}

	/**
	 * With no wanted identifier, the image is cleared and hidden only if one was loaded before. If
	 * the resource cannot be opened yet, the old image stays until a download callback loads the
	 * new one.
	 */
	private void updateImage()
	{
		mResourceIdentifier = getWantedResourceIdent();
		if (mResourceIdentifier == null)
		{
			if (mLoadedIdentifier != null)
			{
				// remove image
				mImageView.setImageDrawable(null);
				mImageView.setVisibility(View.GONE);
			}
		}
		else
		{
			InputStream inputStream = TickeosLibraryInternal.openResourceByKey(getContext(), mResourceIdentifier);
			if (inputStream != null)
			{
				loadImageFromStream(mResourceIdentifier, inputStream);
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					LogCat.e(TAG, "IOException: " + e.getMessage());
				}
			}
		}
	}

	@Override
	protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField componentInfo)
	{
		View view = inflater.inflate(R.layout.tickeos_layoutfield_image, getFieldView(), false);

		mImageView = (ImageView) view.findViewById(R.id.imageview);

		return new DumbViewHolder((ViewGroup) view);
	}

	@Override
	public void onFieldEvent(FieldEvent fieldEvent)
	{
		if (ACTION_IMAGE_CHANGED.equals(fieldEvent.getAction()))
		{
			ViewType source = fieldEvent.getSource();
			// Removing before adding moves a source that changes again to the end, so its new
			// identifier becomes the one shown.
			removeImageChange(source);
			addImageChange(fieldEvent);

			// While not resumed, only the lists are updated.
			if (isResumed())
			{
				updateImage();
			}
		}
		else if (ACTION_IMAGE_REMOVED.equals(fieldEvent.getAction()))
		{
			ViewType source = fieldEvent.getSource();
			removeImageChange(source);

			if (isResumed())
			{
				updateImage();
			}
		}
	}

	@Override
	public void onPause()
	{
		// A sub-field instance tells the top-level instance to drop its identifier; a top-level
		// instance unregisters both listeners.
		if (getContainerFieldHandler().isSubFieldHandler())
		{
			FieldEvent fieldEvent = new FieldEvent(ACTION_IMAGE_REMOVED);
			fieldEvent.initExtras().putString(EXTRA_IDENT, mResourceIdentifier);
			notifyEvent(fieldEvent);
		}
		else
		{
			TickeosLibraryInternal.removeResourceDownloadListener(this);
			getContainerFieldHandler().removeEventListener(this);
		}
		super.onPause();
	}
	
	@Override
	public void onResourceDownloadFinished(boolean success)
	{
		LogCat.v(TAG, "onResourceDownloadFinished success=" + success);
		// Retries only while nothing has been drawn yet; once an image is shown, later download
		// rounds do not reload it.
		if (success && mLoadedIdentifier == null)
		{
			updateImage();
		}
	}

	@Override
	public void onResourceDownloaded(Resource resource, File file)
	{
		LogCat.v(TAG, "onResourceDownloaded resource=" + resource + " file=" + file);
		// Only a file for the identifier currently wanted is loaded; other resources and a null
		// file are ignored.
		if (mResourceIdentifier != null && mResourceIdentifier.equals(resource.getIdentifier()))
		{
			if (file != null)
			{
				loadImageFromFile(mResourceIdentifier, file);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The identifier is read again from the content on each resume.
		mResourceIdentifier = getContentResourceIdent();
		if (getContainerFieldHandler().isSubFieldHandler())
		{
			FieldEvent fieldEvent = new FieldEvent(ACTION_IMAGE_CHANGED);
			fieldEvent.initExtras().putString(EXTRA_IDENT, mResourceIdentifier);
			notifyEvent(fieldEvent);
		}
		else
		{
			getContainerFieldHandler().addEventListener(this);
			TickeosLibraryInternal.addResourceDownloadListener(this);

			// The lists start empty on each resume, which drops any entries collected before.
			mImageChangeSources = new ArrayList<>();
			mImageChangeIdents = new ArrayList<>();

			updateImage();
		}
	}

	@Override
	protected void onViewClick(ViewHolder viewHolder)
	{
		// do nothing
	}

	@Override
	public void putJsonValue(JsonObject values, boolean ignoreLocalErrors, boolean saveFavourites)
	{
		// do nothing
	}
}
