/*
 * Shows one inline message in an optional messages panel of the subclass's layout. The panel is
 * refreshed on resume, when a message download succeeds or reports no changes, and when the server
 * time offset changes while the fragment is resumed. A refresh asks MessagesChecker for messages
 * of the subclass's type. The list comes back in onMessageListLoaded, which filters it by history
 * and then either hides the panel or shows the first message through a MessagesHandler that
 * reports clicks back to this fragment. Download and time-offset listeners are added in onStart
 * and removed in onStop, so these events only arrive while the fragment is started.
 */
package de.rendavia.mticket;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.ServerTimeOffsetChangedListener;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.manifest.Message;
import de.tickeos.mobile.android.R;

import java.util.List;

public abstract class BaseInlineMessageFragment extends BaseCartFragment implements MessagesHandlerInterface, TickeosLibraryMessageDownloadEventListener, MessageListLoadedCallback, ServerTimeOffsetChangedListener {

    public static final String TAG = "BaseInlineMessageFragment";

    private ViewGroup mMessagePanel;

    private ViewGroup getMessagePanel() {
        return mMessagePanel;
    }

    /**
     * If the fragment wants to show getMessagesOfType than this method will return the message type
     *
     * @return inline message 'type' as string
     */
    protected abstract String getInlineMessageType();

    /**
     * No lookup is made when the layout has no panel; otherwise the result is delivered to
     * onMessageListLoaded with this fragment as callback.
     */
    private void upDateMessagesView() {
        if (getMessagePanel() != null) {
            MessagesChecker.getInstance().getMessagesOfType(this, getContext(), getInlineMessageType());
        }
    }

    @Override
    public void notifyMessageFullscreenDialogCancelClick() {
    }

    /**
     * Only hides the panel; a later refresh with a non-empty filtered list makes it visible again.
     */
    @Override
    public void notifyMessageInlineDialogCancelClick() {
        if (getMessagePanel() != null) {
            getMessagePanel().setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyMessageOpenStoreLinkClicked(final String uri) {
        if (uri != null) {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            startActivity(i);
        } else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void notifyMessageOpenWebLinkClicked(final String uri) {
        if (uri != null) {
            // Web links are opened through the activity's EosFragmentManager, so any other host
            // activity throws IllegalStateException.
            if (!(getActivity() instanceof TickeosActivity)) {
                throw new IllegalStateException("Couldn't perform Action without TickeosActivity");
            }
            final TickeosActivity context = (TickeosActivity) getActivity();
            final Resources resources = context.getResources();
            final String headline = resources.getString(R.string.headline_information);
            final ViewInformationFragment fragment = new ViewInformationFragment(uri, headline);
            context.getEosFragmentManager().performFragmentTransaction(fragment, null, true, "ViewInformationFragment");
        } else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMessageDownloadFailed() {
    }

    @Override
    public void onMessageDownloadNoChanges() {
        upDateMessagesView();
    }

    @Override
    public void onMessageDownloadSuccessful() {
        upDateMessagesView();
    }

    @Override
    public void onMessageListLoaded(final List<Message> messageList) {
        final MessagesChecker checker = MessagesChecker.getInstance();
        final List<Message> filtered = checker.filterMessagesByHistory(getContext(), messageList);

        if ((filtered == null) || filtered.isEmpty()) {
            // in case of 0 items, there will be no view updated
            //therefore we have to force to hide the dummy view in the XML file
            getMessagePanel().setVisibility(View.GONE);
            return;
        }

        getMessagePanel().setVisibility(View.VISIBLE);
        final MessagesHandler messagesHandler = new MessagesHandler();
        messagesHandler.setListener(this);
        // Only the first filtered message is rendered; its cancel and link clicks come back to
        // this fragment's notify methods through the listener set above.
        messagesHandler.createInlineMessage(getContext(), filtered.get(0), getMessagePanel());
    }

    @Override
    public void onResume() {
        super.onResume();
        upDateMessagesView();
    }

    @Override
    public void onServerTimeOffsetChanged(final long timeOffset) {
        // Offset changes can arrive while started but paused; those are ignored because onResume
        // refreshes anyway when the fragment returns.
        if (isResumed()) {
            upDateMessagesView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removals in onStop so the static registries never call a stopped
        // fragment.
        TickeosLibraryInternal.addMessageDownloadEventListener(this);
        ServiceUtils.addServerTimeOffsetListener(this);
    }

    @Override
    public void onStop() {
        TickeosLibraryInternal.removeMessageDownloadEventListener(this);
        ServiceUtils.removeServerTimeOffsetListener(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the layout may not contain a message panel, so this can be null
        mMessagePanel = view.findViewById(R.id.messages_panel);
        // Starts hidden and only becomes visible once a non-empty filtered list is loaded.
        if (mMessagePanel != null) {
            mMessagePanel.setVisibility(View.GONE);
        }
    }
}
