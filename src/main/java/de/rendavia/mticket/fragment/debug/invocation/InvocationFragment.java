/*
 * Shows one recorded invocation event as pretty-formatted text and lets the user send that same
 * text through an ACTION_SEND chooser. The event travels in the fragment's arguments bundle as a
 * Parcelable and is read back in onCreate. Both onCreateView and onClick format it again with
 * FORMAT_PRETTY, so onCreate must have run before either of them.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.helper.Helper;
import de.rendavia.mticket.peer.invocation.InvocationEvent;
import de.tickeos.mobile.android.R;

public class InvocationFragment extends BaseFragment implements View.OnClickListener {

    private static final String ARG_INVOCATION = InvocationFragment.class.getName() + ".INVOCATION";

    private InvocationEvent mEvent;

    /**
     * Empty constructor lets the platform re-create the fragment; the arguments bundle set earlier
     * is restored along with it.
     */
    public InvocationFragment() {
    }

    /**
     * The event is kept in arguments rather than only in a field, so it survives when the fragment
     * is re-created.
     */
    public InvocationFragment(InvocationEvent invocation) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_INVOCATION, invocation);
        setArguments(args);
    }

    @Override
    protected void setupNavigation() {
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEvent = getArguments().getParcelable(ARG_INVOCATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tickeos_fragment_invocation, container, false);

        TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
        v.findViewById(R.id.btn_send).setOnClickListener(this);

        StringBuilder sb = new StringBuilder();
        mEvent.appendFullInfo(sb, InvocationEvent.FORMAT_PRETTY);

        tvContent.setText(sb);

        return v;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_SUBJECT, Helper.getMobileShopAppName(getActivity()) + " log");

        StringBuilder sb = new StringBuilder();
        mEvent.appendFullInfo(sb, InvocationEvent.FORMAT_PRETTY);
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        // The message/rfc822 type asks for apps that handle e-mail style messages, and the chooser
        // title reuses the send button's string.
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, getString(R.string.btn_send)));
    }
}
