/*
 * Keeps one process-wide CartContext, which is loaded lazily as JSON from shared preferences on
 * first access and written back when onPause is called. The instance registers itself as a login
 * listener when created. On logout it clears the in-memory context and deletes the stored context
 * and last-change date. Only the application context is held, through a weak reference.
 */
package de.rendavia.mticket.fragment.context;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.ref.WeakReference;

public final class CartContextStorage implements CartContextProvider, TickeosLibraryLoginEventListener {

    private static final String TAG = "CartContextStorage";

    private static CartContextStorage sInstance;

    private WeakReference<Context> mWeakContext;

    private CartContext mCartContext;

    private CartContextStorage(Context context) {
        // The application context is taken so the singleton does not keep an activity. Because the
        // reference is weak, getContext can return null.
        mWeakContext = new WeakReference<>(context.getApplicationContext());
        TickeosLibrary.addLoginEventListener(this);
    }

    private void deleteCartContextInSharedPrefs(Context context) {
        SharedPrefs.removeValue(context, MobileShopPrefKey.CART_CONTEXT);
        SharedPrefs.removeValue(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE);
    }

    private Context getContext() {
        return mWeakContext.get();
    }

    public static CartContextStorage getInstance(Context context) {
        // Only the first caller's context is used. Contexts passed on later calls are ignored.
        if (sInstance == null) {
            sInstance = new CartContextStorage(context);
        }
        return sInstance;
    }

    private CartContext loadCartContextFromSharedPrefs(Context context) {
        if (SharedPrefs.contains(context, MobileShopPrefKey.CART_CONTEXT)) {
            String cartContextString = SharedPrefs.readString(context, MobileShopPrefKey.CART_CONTEXT, null);
            try {
                // JSON that fails to parse is logged and replaced by an empty context, so the
                // exception does not reach getCartContext.
                return GsonUtils.getGson().fromJson(cartContextString, CartContext.class);
            } catch (JsonSyntaxException e) {
                LogCat.e(TAG, "loadCartContextFromSharedPrefs: read CartContext from Prefs failed after update. Exception: " + e.toString());
                return new CartContext();
            }

        } else {
            return new CartContext();
        }
    }

    private void saveCartContextToSharedPrefs(Context context, CartContext cartContext) {
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        String cartContextString = gson.toJson(cartContext);
        SharedPrefs.saveString(context, MobileShopPrefKey.CART_CONTEXT, cartContextString);
    }


    @Override
    public void clearCartContext() {
        // the cart context is loaded lazily, so it may not exist yet
        if (mCartContext != null) {
            mCartContext.clearData();
        }
        // The stored preferences are deleted even when the context was never loaded into memory.
        deleteCartContextInSharedPrefs(getContext());
    }

    @Override
    public CartContext getCartContext() {
        if (mCartContext == null) {
            // Only the first call reads preferences. Later calls return the same instance, and
            // changes made to it persist only through onPause.
            mCartContext = loadCartContextFromSharedPrefs(getContext());
        }
        return mCartContext;
    }

    public void onPause() {
        // If the context was never accessed, nothing is written and the stored JSON stays as it
        // is.
        if (mCartContext != null) {
            saveCartContextToSharedPrefs(getContext(), mCartContext);
        }
    }

    @Override
    public void onUserLoggedOut() {
        // Logging out wipes the cart both in memory and in preferences.
        clearCartContext();
    }

    @Override
    public void onUserLoggedIn() {

    }

    @Override
    public boolean isGlobal() {
        return true;
    }
}
