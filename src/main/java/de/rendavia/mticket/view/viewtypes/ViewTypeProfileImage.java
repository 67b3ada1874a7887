/*
 * Lets the user pick, photograph or delete a profile picture for a form field, and sends it to the
 * server as Base64 JPEG. A picked or captured image is decoded, rotated by its EXIF orientation
 * and scaled down by setNormalizeBitmap into mActualBitmap. A server value arrives through
 * forceSetValue as encoded bytes in mActualData. getBitmap and getData each derive the missing
 * form lazily and cache it, while mDataIsSource records which form is authoritative and
 * mValueIsModified decides whether putJsonValue sends new data or the keep placeholder. Across
 * recreation the image is parked in SharedPreferences under its SHA-1 hash, and a URI waiting on
 * storage permission is retried in onResume.
 */
package de.rendavia.mticket.view.viewtypes;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.crypto.HashAlgorithms;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.validator.ImageDimensionValidator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.rendavia.mticket.view.viewholder.DumbViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * ViewType for profile images.
 */
public class ViewTypeProfileImage extends ViewType {

    private static final String TAG = "ViewTypeProfileImage";

    /**
     * Sent instead of image data when the user has not changed the server's value, and ignored
     * when it comes back through forceSetValue, so an unchanged image is not uploaded again.
     */
    private static final String VALUE_PLACEHOLDER_KEEP = "keep";

    @SuppressLint("InlinedApi")
    private static final String PERM_READ_EXTERNAL_STORAGE = READ_EXTERNAL_STORAGE;

    /**
     * Name of the private SharedPreferences file that holds the image between saveInstanceState
     * and restoreInstanceState; the Bundle itself only stores the hash key.
     */
    private static final String SHARED_PREF_FILE_FOR_PARCEL = "viewTypeProfileImage";

    /**
     * Bundle keys; each one is passed through getStateTag before use.
     */
    private static final String KEY_SELECTED_URI = "SELECTED_URI";
    private static final String TAG_TEMP_URI = "TEMP_URI";
    private static final String TAG_TEMP_FILE = "TEMP_FILE";
    private static final String TAG_HAS_BITMAP = "HAS_BITMAP";
    private static final String TAG_DATA_IS_SOURCE = "DATA_IS_SOURCE";
    private static final String TAG_BITMAP = "BITMAP";
    private static final String TAG_IMAGE_DATA = "IMAGE_DATA";
    private static final String TAG_USER_SET_VALUE = "USER_SET_VALUE";
    private static final String TAG_VALUE_IS_MODIFIED = "VALUE_IS_MODIFIED";

    /**
     * Request codes dispatched in onActivityResult; REQUEST_CAPTURE_PERMISSION is passed to
     * requestPermissions and is also handled there.
     */
    private static final int REQUEST_CAPTURE = 10;
    private static final int REQUEST_PICK = 11;
    /**
     * Read and write access given to the camera app for the temp file URI and taken back with
     * revokeUriPermission using the same flags.
     */
    private static final int URI_GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private static final int REQUEST_CAPTURE_PERMISSION = 12;

    private ImageView mImgIcon;
    private TextView mTvHint;

    /**
     * Content URI of the temp capture file; non-null while a grant may be outstanding, and cleared
     * by revokeGrantedUri.
     */
    private Uri mGrantedUri = null;

    /**
     * Absolute path of the temp JPEG the camera writes to; deleted after the capture result is
     * loaded or when a new temp file is generated.
     */
    private String mTempFileName = null;


    /**
     * EXIF orientation of the image being loaded; it must be set before loadImage because
     * setNormalizeBitmap rotates by it.
     */
    private int mOrientation;


    /**
     * Decoded image; may be null while mActualData holds the encoded form, and is recycled when
     * another image replaces it.
     */
    private Bitmap mActualBitmap;

    /**
     * Encoded image bytes, either received as the value or produced from mActualBitmap by getData
     * as JPEG quality 80.
     */
    private byte[] mActualData = null;

    /**
     * If set to false image was not modified by user and current data are loaded from the value that was received from client.
     */
    private boolean mValueIsModified;

    /**
     * If set to true the current image is held as encoded data (the value received from client or set via setData).
     * If set to false it is held as bitmap (picked/captured image or set via setBitmap).
     */
    private boolean mDataIsSource;


    /**
     * Flag for indicating if new image was selected and the view should be updated.
     */
    private boolean mNeedsUpdate = true;

    /**
     * Flag for indicating if new image was picked/captured by the user.
     */
    private boolean mUserSetValue = false;


    /**
     * When false, putJsonValue adds nothing to the request even if an image is set.
     */
    private boolean mPutJsonValue = true;

    /**
     * URI picked while read permission was missing; kept across recreation and retried once in
     * onResume after the permission flow returns.
     */
    private Uri mSelectedImageUri = null;

    /**
     * creates the viewtype
     *
     * @param fieldView view for this viewtype
     */
    public ViewTypeProfileImage(LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * Runtime check only; startImageCapture combines it with whether the manifest declares CAMERA
     * at all.
     */
    private boolean checkCameraPermission() {
        return (ContextCompat.checkSelfPermission(getContext(), CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Revokes the grant before deleting so the camera app loses access to a path that is about to
     * disappear; a false result from delete is ignored.
     */
    private void deleteTempFile() {
        revokeGrantedUri();
        if (mTempFileName != null) {
            new File(mTempFileName).delete();
            mTempFileName = null;
        }
    }

    /**
     * Deletes any previous temp file first, so at most one capture file is tracked; the
     * millisecond timestamp gives each capture a fresh name such as profile_<millis>.jpg under
     * cache/tickeos_cache.
     */
    private void genTempImageUri() {
        deleteTempFile();
        File cachePath = new File(getContext().getCacheDir(), "tickeos_cache");
        if (!cachePath.exists()) cachePath.mkdirs();
        File imageFile = new File(cachePath, "profile_" + System.currentTimeMillis() + ".jpg");

        mTempFileName = imageFile.getAbsolutePath();
        // FileProvider looks this authority up in the manifest; it must match a declared provider
        // whose paths cover the cache directory, or getUriForFile throws.
        mGrantedUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".tickeos_fileprovider", imageFile);
    }

    /**
     * Qualifies Bundle keys with this class so they do not clash with keys saved by the base class
     * or by other view types.
     */
    private String getStateTag(String tag) {
        return super.getStateTag(ViewTypeProfileImage.class, tag);
    }

    /**
     * A FileNotFoundException from openInputStream reaches the caller; the stream is closed here
     * whether or not decoding succeeded.
     */
    private void loadImage(Uri uri) throws FileNotFoundException {
        InputStream is = null;
        try {
            is = getContext().getContentResolver().openInputStream(uri);
            loadImage(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }

    }

    /**
     * Does nothing when no grant is recorded, so both deleteTempFile and the capture result can
     * call it.
     */
    private void revokeGrantedUri() {
        if (mGrantedUri != null) {
            getContext().revokeUriPermission(mGrantedUri,
                    URI_GRANT_FLAGS);

            mGrantedUri = null;
        }
    }

    /**
     * Produces a new rotated bitmap and recycles the source, so callers must use only the returned
     * bitmap afterwards.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap b = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return b;
    }

    /**
     * Only the three pure rotation EXIF values are handled; normal, undefined and mirrored
     * orientations return the source unchanged. For example, ORIENTATION_ROTATE_90 yields a bitmap
     * turned by 90 degrees with width and height swapped.
     */
    private static Bitmap rotateImageIfRequired(Bitmap source, int orientation) throws IOException {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(source, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(source, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(source, 270);
            default:
                return source;
        }
    }

    /**
     * Draws the source into a new ARGB_8888 bitmap, scaled by one factor for both axes. The factor
     * is the larger of the two ratios, so the result covers the limits rather than fitting inside
     * them: a 1024x768 source with limits 512x512 gives ratios 0.5 and 0.667, factor 0.667, and a
     * 682x512 result. With scaleUp false the factor is capped at 1, so a smaller source keeps its
     * size.
     */
    private static Bitmap scaleBitmap(Bitmap source, int maxWidth, int maxHeight, boolean scaleUp) {
        maxWidth = Math.min(maxWidth, source.getWidth());
        maxHeight = Math.min(maxHeight, source.getWidth());
        float scaleFactor = Math.max(maxWidth / (float) source.getWidth(), maxHeight / (float) source.getHeight());
        if (!scaleUp && scaleFactor > 1) scaleFactor = 1;
        Bitmap bitmap = Bitmap.createBitmap((int) (source.getWidth() * scaleFactor), (int) (source.getHeight() * scaleFactor), Bitmap.Config.ARGB_8888);
        // Keeps the source density so the result is drawn at the same display scale.
        bitmap.setDensity(source.getDensity());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.scale(scaleFactor, scaleFactor);
        canvas.drawBitmap(source, 0, 0, null);
        return bitmap;
    }

    /**
     * Reads the width and height limits from the field content, then replaces the current image
     * with a rotated and scaled copy of source.
     */
    private void setNormalizeBitmap(Bitmap source) {
        JsonElement prop;
        prop = getModel().getContent().get("width");
        final int maxWidth = !GsonUtils.isNull(prop) ? prop.getAsInt() : 0;

        prop = getModel().getContent().get("height");
        final int maxHeight = !GsonUtils.isNull(prop) ? prop.getAsInt() : 0;

        final int width;
        final int height;
        // A missing limit copies the other one, and both missing give 512x512; for example, only
        // width 300 gives a 300x300 box.
        if (maxWidth == 0 && maxHeight == 0) {
            width = 512;
            height = 512;
        } else if (maxWidth == 0) {
            width = height = maxHeight;
        } else if (maxHeight == 0) {
            width = height = maxWidth;
        } else {
            width = maxWidth;
            height = maxHeight;
        }

        // The previous bitmap is recycled and the encoded data cleared, so getData re-encodes the
        // new image on demand.
        mDataIsSource = false;
        if (mActualBitmap != null) mActualBitmap.recycle();
        mActualData = null;

        // normalizing orientation and resolution
        try {
            // Rotation comes before scaling so the limits apply to the upright width and height; a
            // failure only leaves the image unrotated.
            source = rotateImageIfRequired(source, mOrientation);
        } catch (IOException e) {
            LogCat.stackTrace(TAG, e);
        }

        // The scaled copy is a new bitmap, which lets loadImage recycle the decoded one after this
        // returns.
        mActualBitmap = scaleBitmap(source, width, height, false);

        // The redraw flag is set before updateView so the new bitmap replaces the old one on
        // screen; marking the value modified makes the next request carry the new data.
        mNeedsUpdate = true;
        mValueIsModified = true;
        resetError();
        updateView();
        getFieldView().onValueChanged();
    }

    /**
     * Clears the pending URI first so Cancel leaves nothing for onResume to retry; only the
     * positive button stores it and asks the fragment for the permission.
     */
    private void showReadStorageDialog(final Uri uri) {
        mSelectedImageUri = null;
        new AlertDialog.Builder(getContext()).setTitle(R.string.tickeos_title_need_permission_storage)
                .setMessage(R.string.tickeos_msg_permission_required_profilepicture)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedImageUri = uri;
                        getFragment().notifyFieldPermissionRequired(PERM_READ_EXTERNAL_STORAGE);
                    }
                }).show();
    }

    /**
     * Loads a picked image. On a SecurityException it decides whether asking for storage
     * permission can help; if so, it stores the URI for onResume and asks the fragment to request
     * the permission.
     */
    private void tryLoadExternalImage(Uri uri, boolean requestPermission) {
        try {
            loadImage(uri);
        } catch (FileNotFoundException e) {
            LogCat.stackTrace(TAG, e);
        } catch (SecurityException e) {
            LogCat.w(TAG, "tryLoadExternalImage: SecurityException");
            // need permission
            if (!PermissionUtils.hasManifestPermission(getContext(), PERM_READ_EXTERNAL_STORAGE)) {
                LogCat.e(TAG, "tryLoadExternalImage: permission READ_EXTERNAL_STORAGE is not enabled");
                return;
            }

            // If the permission is already granted, asking again cannot help, so the user gets a
            // toast instead.
            if (ContextCompat.checkSelfPermission(getContext(), PERM_READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                LogCat.e(TAG, "tryLoadExternalImage: permission is enabled but load failed");
                Toast.makeText(getContext(), R.string.tickeos_msg_image_pick_permission_denied, Toast.LENGTH_LONG).show();
                return;
            }

            // The onResume retry passes false here, so a permission that is still denied does not
            // prompt again on every resume.
            if (!requestPermission) return;

            // A rationale dialog comes first when the platform says one should be shown; otherwise
            // the permission is requested directly.
            if (getFragment().shouldShowRequestPermissionRationale(PERM_READ_EXTERNAL_STORAGE)) {
                showReadStorageDialog(uri);
            } else {
                mSelectedImageUri = uri;
                getFragment().notifyFieldPermissionRequired(PERM_READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * removes the current image
     */
    public void clearBitmap() {
        // Marks the value modified, but putJsonValue sends nothing while no image is set, so a
        // cleared image leaves the property out of the request.
        if (mActualBitmap != null) mActualBitmap.recycle();
        mActualData = null;
        mActualBitmap = null;

        mNeedsUpdate = true;
        mValueIsModified = true;
        resetError();
        updateView();
        getFieldView().onValueChanged();
    }

    /**
     * Decodes a base64 encoded image and sets it as bitmap
     */
    @Override
    public void forceSetValue(String value) {
        resetCorrectionMessage();
        resetError();

        // Null and the keep placeholder leave the current image as it is; the view is still
        // refreshed below.
        if (value != null && !VALUE_PLACEHOLDER_KEEP.equals(value)) {
            final byte[] data = Base64.decode(value, Base64.DEFAULT);
            // dont update if bitmap is identical, avoids looping if the server returns a different bitmap
            if (mActualData == null || !Arrays.equals(data, mActualData)) {
                JsonElement defaultValue = getDefaultValueFromContent();
                // The value counts as unmodified only when it equals the default from the field
                // content; a non-primitive default is compared with an empty string, so any
                // non-empty value is then treated as modified. An unmodified value makes
                // putJsonValue send the keep placeholder.
                mValueIsModified = !value.equals(defaultValue instanceof JsonPrimitive ? defaultValue.getAsString() : "");
                mDataIsSource = true;
                mActualData = data;
                // The bitmap reference is cleared so getBitmap decodes the new bytes on the next
                // redraw.
                mActualBitmap = null;
                mNeedsUpdate = true;
                getFieldView().onValueChanged();
            }
        }

        updateView();
    }

    /**
     * Decodes mActualData on first use and caches the result, so later calls return the same
     * instance; returns null when no image is set or the bytes cannot be decoded.
     */
    public Bitmap getBitmap() {
        if (mActualBitmap == null && mActualData != null)
            mActualBitmap = BitmapFactory.decodeByteArray(mActualData, 0, mActualData.length);
        return mActualBitmap;
    }

    /**
     * returns the image bitmap data as byte array
     *
     * @return byte array from image bitmap data
     */
    public byte[] getData() {
        // Encodes lazily as JPEG quality 80 and caches the bytes; mDataIsSource stays false, so
        // saving state still uses the bitmap.
        if (mActualData == null && mActualBitmap != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            mActualBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            mActualData = os.toByteArray();
        }
        return mActualData;
    }

    /**
     * @return returns true if an bitmap is set, otherwise false
     */
    public boolean hasBitmap() {
        // Either representation counts, since after a set only one of them may be filled.
        return mActualData != null || mActualBitmap != null;
    }

    @Override
    public boolean isEmpty(boolean isValidateValue) {
        // Emptiness depends only on whether an image is set; isValidateValue makes no difference
        // here.
        return !hasBitmap();
    }

    /**
     * Opens the contact photo, preferring the high-resolution version; a contact without a photo
     * yields a null stream, which is reported as FileNotFoundException. mOrientation is not
     * changed here, so the last value set in onActivityResult is applied.
     */
    public void loadContactImage(Uri uri) throws FileNotFoundException {
        InputStream photoStream = null;
        try {
            photoStream = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(), uri, true);
            if (photoStream == null) throw new FileNotFoundException();
            loadImage(photoStream);
        } finally {
            if (photoStream != null) {
                try {
                    photoStream.close();
                } catch (IOException e1) {
                    LogCat.stackTrace(TAG, e1);
                }

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enters capture once the camera permission request returns; startImageCapture checks
        // the permission again and requests it anew if it is still missing.
        if (requestCode == REQUEST_CAPTURE_PERMISSION) {
            startImageCapture();
        } else if (requestCode == REQUEST_CAPTURE) {
            // The camera app is done with the file, so its grant is revoked whatever the result.
            revokeGrantedUri();
            if (resultCode == Activity.RESULT_OK) {
                mUserSetValue = true;
                try {
                    // EXIF is read from the temp file before decoding so setNormalizeBitmap can
                    // rotate the image; a read failure leaves the previous mOrientation in place.
                    ExifInterface exif = new ExifInterface(mTempFileName);
                    // ORIENTATION_NORMAL is the EXIF default for an upright image and is used when
                    // the tag is absent.
                    mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    LogCat.v(TAG, "mOrientation: " + mOrientation);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The temp file is deleted only after the image has been decoded from it; after a
                // cancelled capture it stays until the next genTempImageUri.
                loadImage(mTempFileName);
                deleteTempFile();
            }
        } else if (requestCode == REQUEST_PICK) {
            if (resultCode == Activity.RESULT_OK){
                mUserSetValue = true;
                Uri resultUri = data.getData();
                // A null URI is ignored, leaving the current image unchanged.
                if (resultUri != null) {

                    mOrientation = ExifInterface.ORIENTATION_NORMAL;
                    try {
                        // The EXIF data is read from the URI path as a file path; on failure
                        // mOrientation stays at the upright default.
                        ExifInterface exif = new ExifInterface(resultUri.getPath());
                        mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        LogCat.v(TAG, "mOrientation: " + mOrientation);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // requestPermission true lets a storage permission failure start the
                    // permission flow.
                    tryLoadExternalImage(resultUri, true);
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField baseLayoutField) {
        // The inflated child views are kept in fields because updateView writes to them directly,
        // outside the holder.
        final View view = inflater.inflate(R.layout.tickeos_layoutfield_icon, getFieldView(), false);

        mImgIcon = (ImageView) view.findViewById(R.id.img_icon);
        mTvHint = (TextView) view.findViewById(R.id.tv_hint);

        return new DumbViewHolder((ViewGroup) view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // checking if there was photo pick action before restart/recreation
        Uri uri = mSelectedImageUri;
        // Cleared before retrying, so the URI is tried only once.
        mSelectedImageUri = null;
        if (uri != null) tryLoadExternalImage(uri, false);

    }

    @Override
    protected void onViewClick(ViewHolder holder) {
        // Pick uses the neutral button and capture the positive one.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(R.string.tickeos_msg_pick_or_capture_profileimage)
                .setNeutralButton(R.string.tickeos_btn_profileimage_pick, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startImagePicker();
                    }
                })
                .setPositiveButton(R.string.tickeos_btn_profileimage_capture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startImageCapture();
                    }
                });

        // Delete is offered only when there is an image to remove.
        if (hasBitmap()) {
            builder.setNegativeButton(R.string.tickeos_btn_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearBitmap();
                }
            });
        }

        builder.show();
    }

    @Override
    protected ValidatorList parseValidators() {
        // Builds image dimension validators from the field content's validators array, skipping
        // null entries and types ImageDimensionValidator does not accept; the base class
        // validators are appended after them.
        JsonElement prop = getModel().getContent().get("validators");
        ValidatorList vallist = new ValidatorList();

        if (!GsonUtils.isNull(prop)) {
            for (JsonElement propval : prop.getAsJsonArray()) {
                if (GsonUtils.isNull(propval)) continue;
                JsonObject validatorJson = propval.getAsJsonObject();
                String type = validatorJson.get("type").getAsString();

                ImageDimensionValidator val = null;
                if (ImageDimensionValidator.isValidType(type))
                    val = new ImageDimensionValidator(this, type, validatorJson);

                if (val != null) vallist.add(val);
            }
        }

        vallist.addAll(super.parseValidators());
        return vallist;
    }

    @Override
    public void putJsonValue(JsonObject request, boolean ignoreLocalErrors, boolean forFavourite) {
        // Nothing is added when sending is switched off or no image is set; new data are sent as
        // Base64 of getData's JPEG, without line breaks.
        if (mPutJsonValue && hasBitmap()) {
            if (!mValueIsModified) {
                // keep original value
                addPropertyToRequestBlock(request, VALUE_PLACEHOLDER_KEEP);
            } else {
                // add the new data
                addPropertyToRequestBlock(request, Base64.encodeToString(getData(), Base64.NO_WRAP));
            }
        }
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // Restores the temp URI and path so a capture result delivered after recreation still
        // finds its file and grant.
        mGrantedUri = savedInstanceState.getParcelable(getStateTag(TAG_TEMP_URI));
        mTempFileName = savedInstanceState.getString(getStateTag(TAG_TEMP_FILE));

        // The image is read back from SharedPreferences under the hash stored in the Bundle, and
        // the entry is removed right after so old images do not accumulate there; without a
        // context the image is not restored.
        if (savedInstanceState.getBoolean(getStateTag(TAG_HAS_BITMAP)) && getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences(SHARED_PREF_FILE_FOR_PARCEL, Context.MODE_PRIVATE);
            mDataIsSource = savedInstanceState.getBoolean(getStateTag(TAG_DATA_IS_SOURCE));
            if (mDataIsSource) {
                final String hashData = savedInstanceState.getString(getStateTag(TAG_IMAGE_DATA));
                final String base64data = prefs.getString(hashData, null);
                if (base64data != null) mActualData = Base64.decode(base64data, Base64.NO_WRAP);
                prefs.edit().remove(hashData).apply();
            } else {
                final String hashData = savedInstanceState.getString(getStateTag(TAG_BITMAP));
                final String base64bitmap = prefs.getString(hashData, null);
                if (base64bitmap != null) {
                    final byte[] bitmapData = Base64.decode(base64bitmap, Base64.NO_WRAP);
                    mActualBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                }
                prefs.edit().remove(hashData).apply();
            }
        }

        mUserSetValue = savedInstanceState.getBoolean(getStateTag(TAG_USER_SET_VALUE));
        mValueIsModified = savedInstanceState.getBoolean(getStateTag(TAG_VALUE_IS_MODIFIED));
        mSelectedImageUri = savedInstanceState.getParcelable(getStateTag(KEY_SELECTED_URI));
        // Forces the restored image onto the freshly created view.
        mNeedsUpdate = true;
        updateView();
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        outState.putParcelable(getStateTag(TAG_TEMP_URI), mGrantedUri);
        outState.putString(getStateTag(TAG_TEMP_FILE), mTempFileName);
        outState.putBoolean(getStateTag(TAG_HAS_BITMAP), hasBitmap());
        // The Bundle gets only the SHA-1 hash of the Base64 text as a key, while the image itself
        // goes to SharedPreferences, keeping the saved state small; identical images map to the
        // same key.
        if (hasBitmap() && getContext() != null) {
            outState.putBoolean(getStateTag(TAG_DATA_IS_SOURCE), mDataIsSource);
            SharedPreferences prefs = getContext().getSharedPreferences(SHARED_PREF_FILE_FOR_PARCEL, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (mDataIsSource) {
                // mDataIsSource promises that the matching representation exists; a mismatch
                // throws instead of saving an empty image.
                if (mActualData == null) throw new IllegalStateException("data == null");
                final String base64data = Base64.encodeToString(mActualData, Base64.NO_WRAP);
                final String hashData = HashAlgorithms.getSha1(base64data);
                editor.putString(hashData, base64data);
                outState.putString(getStateTag(TAG_IMAGE_DATA), hashData);
            } else {
                if (mActualBitmap == null) throw new IllegalStateException("bitmap == null");
                ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                // Quality 100 keeps the re-encoded bitmap as close to the shown image as JPEG
                // allows, unlike the quality 80 used for upload.
                mActualBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
                final String base64bitmap = Base64.encodeToString(bitmapStream.toByteArray(), Base64.NO_WRAP);
                final String hashBitmap = HashAlgorithms.getSha1(base64bitmap);
                editor.putString(hashBitmap, base64bitmap);
                outState.putString(getStateTag(TAG_BITMAP), hashBitmap);
            }

            // apply writes asynchronously; the in-memory preferences already hold the entry for
            // restoreInstanceState.
            editor.apply();

        }
        outState.putBoolean(getStateTag(TAG_USER_SET_VALUE), mUserSetValue);
        outState.putBoolean(getStateTag(TAG_VALUE_IS_MODIFIED), mValueIsModified);
        outState.putParcelable(getStateTag(KEY_SELECTED_URI), mSelectedImageUri);
    }

    /**
     * set image via bitmap directly. the bitmap will not be scaled and normalized
     *
     * @param bitmap to display in the image view
     */
    public void setBitmap(Bitmap bitmap) {
        // Setting the same instance again does nothing, which also keeps the bitmap being set from
        // being recycled. Unlike setNormalizeBitmap, this does not call onValueChanged. The caller
        // hands over the bitmap, since a later replacement recycles it.
        if (bitmap == mActualBitmap) return;
        if (mActualBitmap != null) mActualBitmap.recycle();
        mDataIsSource = false;
        mActualData = null;

        mValueIsModified = true;
        resetError();

        mActualBitmap = bitmap;
        mNeedsUpdate = true;
        updateView();
    }

    public void setData(byte[] data) {
        // Only the same array is skipped; an equal but different array is taken again.
        // mValueIsModified and the error state are left as they are, so data set here are sent as
        // keep unless something else marked the value modified.
        if (data == mActualData) return;
        if (mActualBitmap != null) mActualBitmap.recycle();
        mDataIsSource = true;

        mActualData = data;
        mActualBitmap = null;
        mNeedsUpdate = true;
        updateView();
    }

    public void setPutJsonValue(boolean putJsonValue) {
        mPutJsonValue = putJsonValue;
    }

    public void startImageCapture() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The temp file and URI are generated first, so even a permission detour replaces any
        // earlier temp file.
        genTempImageUri();

        Uri uri = mGrantedUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        int flags = URI_GRANT_FLAGS;
        intent.addFlags(flags);

        // Resolving the camera activity first lets the URI grant go to that exact package and the
        // intent be made explicit, so the app that runs is the one that was granted access.
        ComponentName activity = intent.resolveActivity(getContext().getPackageManager());
        if (activity != null) {
            // The request is only made when the manifest declares CAMERA; its result comes back as
            // REQUEST_CAPTURE_PERMISSION in onActivityResult.
            if (PermissionUtils.hasManifestPermission(getContext(), CAMERA) && !checkCameraPermission()) {
                getFragment().requestPermissions(new String[]{CAMERA}, REQUEST_CAPTURE_PERMISSION);
                return;
            }
            getContext().grantUriPermission(activity.getPackageName(), uri, flags);
            mGrantedUri = uri;

            intent.setComponent(activity);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } else {
            // Without a camera app the user sees an error dialog, and the same message is tracked
            // as an error event.
            CustomErrorDialog.build(getContext()).setMessage(R.string.tickeos_msg_capture_activity_not_found).show();
            Tracking.getTracker().trackErrorEvent("global", getContext().getString(R.string.tickeos_msg_capture_activity_not_found));

        }
    }

    /**
     * Start image selection activity.
     */
    protected void startImagePicker() {
        // Its result is handled under REQUEST_PICK in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            CustomErrorDialog.build(getContext()).setMessage(R.string.tickeos_msg_image_pick_activity_not_found).show();
            Tracking.getTracker().trackErrorEvent("global", getContext().getString(R.string.tickeos_msg_image_pick_activity_not_found));
        }
    }

    @Override
    protected void updateView(ViewHolder holder, String property, int tag) {
        // ID_VALUE refreshes the image and hint before the base class handles the property.
        if (tag == ID_VALUE) updateView();
        super.updateView(holder, property, tag);
    }

    private void updateView() {
        // Without an image the default icon is always shown. An image is pushed to the ImageView
        // only when mNeedsUpdate is set, which avoids decoding and re-setting it on every refresh.
        if (!hasBitmap()) {
            mImgIcon.setImageResource(R.drawable.tickeos_default_user_image);
        } else if (mNeedsUpdate) {
            mImgIcon.setImageBitmap(getBitmap());
            mNeedsUpdate = false;
        }

        // The hint shows the field label, or a fixed edit hint when no label is available.
        if (getFieldView() == null || getFieldView().getModel() == null || getFieldView().getModel().getLabel() == null) {
            mTvHint.setText(R.string.tickeos_fieldhint_profileimage_edit);
        } else {
            mTvHint.setText(getFieldView().getModel().getLabel());
        }
    }

    /**
     * The decoded bitmap is recycled after normalization because setNormalizeBitmap keeps its own
     * scaled copy; input that cannot be decoded is only logged.
     */
    private void loadImage(InputStream is) {
        final Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (bitmap != null) {
            setNormalizeBitmap(bitmap);
            bitmap.recycle();
        } else {
            LogCat.e(TAG, "loadImage: failed to decode image");
        }
    }

    /**
     * Works like the stream overload but decodes from the temp capture file path.
     */
    private void loadImage(String fileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        if (bitmap != null) {
            setNormalizeBitmap(bitmap);
            bitmap.recycle();
        } else {
            LogCat.e(TAG, "loadImage: failed to decode image");
        }
    }
}
