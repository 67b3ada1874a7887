/*
 * Checks a profile image's height, width or data length in bytes against a limit read from JSON.
 * The type string is packed into one int, with the kind (min or max) in bits 2 and 3 and the
 * dimension in bits 0 and 1. onValidate picks each part out with its mask. When there is no bitmap
 * the check passes.
 */
package de.rendavia.mticket.view.validator;

import com.google.gson.JsonObject;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeProfileImage;

/**
 * Validates dimension attributes of images like max width, max height, min width, min height, min size or max size.
 * To indicate if the value should be width, height or size of the image bytes the input string the methods
 * constructors needs the type String to be at least min_width, max_width, min_height, max_height, min_size or max_size.
 *
 */
public class ImageDimensionValidator extends Validator {
    public static final int KIND_MIN = 4;
    public static final int KIND_MAX = 8;
    public static final int DIMEN_HEIGHT = 1;
    public static final int DIMEN_WIDTH = 2;
    public static final int DIMEN_SIZE = 3;
    /**
     * MASK_KIND (12) keeps bits 2 and 3 and MASK_DIMEN (3) keeps bits 0 and 1; since DIMEN_SIZE is
     * 3, the dimension is read as one value, not as separate flags.
     */
    public static final int MASK_KIND = 12;
    public static final int MASK_DIMEN = 3;
    private static final String TAG = "ImageDimensionValidator";
    private static final int INVALID_TYPE = -1;

    private final int mValue;
    private final int mSpec;
    private final ViewTypeProfileImage mViewType;

    public ImageDimensionValidator(ViewTypeProfileImage viewType, String type, JsonObject jsonObject) {
        // The type string becomes the validator's name, so getValidatorByName can find it, and the
        // limit is read from the JSON member named by that same string, such as "max_width".
        super( type, viewType, jsonObject.get("message").getAsString());
        mViewType = viewType;
        mSpec = getSpec(type);
        if (mSpec == INVALID_TYPE) {
            throw new IllegalArgumentException("type == " + type);
        }
        mValue = jsonObject.get(type).getAsInt();
    }

    public static boolean isValidType(String type) {
        return getSpec(type) != INVALID_TYPE;
    }

    private static int getSpec(String type) {
        // Example: "max_width" gives 8 | 2 = 10 and "min_size" gives 4 | 3 = 7; any other prefix
        // or suffix, such as "max_depth", gives INVALID_TYPE.
        int bit0 = 0;
        if (type.startsWith("min_")) {
            bit0 = KIND_MIN;
        } else if (type.startsWith("max_")) {
            bit0 = KIND_MAX;
        } else {
            return INVALID_TYPE;
        }
        if (type.endsWith("_width")) {
            return bit0 | DIMEN_WIDTH;
        } else if (type.endsWith("_height")) {
            return bit0 | DIMEN_HEIGHT;
        } else if (type.endsWith("_size")) {
            return bit0 | DIMEN_SIZE;
        } else {
            return INVALID_TYPE;
        }
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        if (!mViewType.hasBitmap()) {
            return true;
        }
        int imageProperty;
        switch (mSpec & MASK_DIMEN) {
            case DIMEN_HEIGHT:
                imageProperty = mViewType.getBitmap().getHeight();
                break;
            case DIMEN_WIDTH:
                imageProperty = mViewType.getBitmap().getWidth();
                break;
            case DIMEN_SIZE:
                imageProperty = mViewType.getData().length;
                break;
            default:
                throw new IllegalStateException("spec == 0x" + Integer.toHexString(mSpec));
        }
        // For spec 10, 10 & 3 = 2 selects the width and 10 & 12 = 8 passes it when it is at most
        // the limit; both bounds are inclusive.
        switch (mSpec & MASK_KIND) {
            case KIND_MIN:
                return imageProperty >= mValue;
            case KIND_MAX:
                return imageProperty <= mValue;
            default:
                throw new IllegalStateException("spec == 0x" + Integer.toHexString(mSpec));
        }
    }
}
