/*
 * Reads a storage response in one of three shapes: an object with a "storages" array, an object
 * with an "errors" array, or a single storage object. Each shape becomes a StorageResponse with
 * one of its two lists set and the other null.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageError;
import de.rendavia.mticket.model.storage.StorageResponse;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;

public class StorageResponseDeserializer implements JsonDeserializer<StorageResponse> {

	private static final String STORAGE_KEY = "storages";
	private static final String ERROR_KEY = "errors";

	@Override
	public StorageResponse deserialize(final JsonElement json, Type typeOfT,
	                                   JsonDeserializationContext context) {
		// getAsJsonObject throws if the root is not a JSON object.
		final JsonObject jsonObject = json.getAsJsonObject();

		// If both keys are present, "storages" is checked first and the errors are ignored.
		if (jsonObject.has(STORAGE_KEY)) {
			final Storage[] storages = context.deserialize(jsonObject.getAsJsonArray(STORAGE_KEY), Storage[].class);
			return new StorageResponse(Arrays.asList(storages), null);
		} else if (jsonObject.has(ERROR_KEY)) {
			final StorageError[] errors = context.deserialize(jsonObject.getAsJsonArray(ERROR_KEY), StorageError[].class);
			// Only reached when there is no "storages" key, so the storage list is null here.
			return new StorageResponse(null, Arrays.asList(errors));
		} else {
			// Otherwise the whole object is read as one Storage and wrapped in a one-element list.
			final Storage storage = context.deserialize(jsonObject, Storage.class);
			return new StorageResponse(Collections.singletonList(storage), null);
		}
	}
}
