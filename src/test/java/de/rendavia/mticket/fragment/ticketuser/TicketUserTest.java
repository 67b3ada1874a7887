/*
 * Adds a ticket user through the ticket-user list. The add menu item opens the form, and the first
 * two visible text fields take the names. A missing last name is refused with the required-field
 * message. The photo comes from a pick intent that is answered with a small PNG file. The main
 * looper is idled after each UI step so that posted work runs before the next one, and the stored
 * record is finally read from the database through its peer.
 */
package de.rendavia.mticket.fragment.ticketuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticketuser.TicketUser;
import de.rendavia.mticket.peer.ticketuser.TicketUserPeer;
import de.rendavia.mticket.testutil.AccountMenuFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 32: a ticket user added from the ticket-user list, with names and a picked photo, is stored in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class TicketUserTest extends ShopTestCase {

    @Test
    public void addsATicketUserWithPhoto() throws Exception {
        licensed("mobileShop.ProductUserProfiles");
        TickeosActivity activity = AccountMenuFlow.start();
        // as the ticket-user field of a product opens it (ViewTypeTicketUser.showTicketUserListFragment)
        activity.getEosFragmentManager().startFragment(new TicketUserListFragment(-1), "ticketusers");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_add_ticketuser);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        List<EditText> fields = new java.util.ArrayList<>();
        // Fields are collected in view order, so index 0 is typed into as the first name and index
        // 1 as the last name.
        editTexts(screen, fields);
        type(fields.get(0), "Clara");
        // Applying with only the first name filled in must leave the form open, showing the
        // required-field message.
        activity.findViewById(R.id.btn_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AccountMenuFlow.findText(screen, app.getString(R.string.field_required)));
        type(fields.get(1), "Weber");

        AccountMenuFlow.tap(AccountMenuFlow.findText(screen, "Photo"));
        // Tapping Photo opens a choice dialog, and its neutral button leads to the pick intent
        // checked below.
        Dialog choice = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) choice).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 40 by 40 blue PNG is written to the cache directory, and its file URI is handed back
        // as the data of the pick result.
        File photo = new File(app.getCacheDir(), "clara.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.btn_apply).performClick();
        TicketUserPeer peer = new TicketUserPeer(app, DatabaseProvider.getInstance(app));
        // The save completes asynchronously, so the query is repeated until a row exists.
        waitFor(() -> !peer.queryAll(null, true, null).isEmpty());
        TicketUser stored = peer.queryAll(null, true, null).get(0);
        assertEquals("Clara", stored.getFirstName());
        assertEquals("Weber", stored.getLastName());
        // A non-null icon shows that the picked image was stored with the user.
        assertNotNull(stored.getIcon());
    }

    /**
     * The field is focused, set and then left, the sequence typing produces, so any handling tied
     * to leaving the field runs with the text in place.
     */
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /**
     * A depth-first walk that appends visible EditTexts in layout order. An EditText is not
     * searched further, and views that isShown reports as hidden, including those under a hidden
     * parent, are left out.
     */
    private static void editTexts(View view, List<EditText> out) {
        if (view instanceof EditText && view.isShown()) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
