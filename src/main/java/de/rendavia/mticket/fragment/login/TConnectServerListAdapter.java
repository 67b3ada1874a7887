/*
 * Feeds a RecyclerView with one row per TConnect server, each showing a logo looked up by
 * identifier and a label. Row clicks travel from the holder's view listener through
 * ItemClickCallback to this adapter and on to the OnTConnectServerClickListener given at
 * construction. The adapter registers itself with the library for resource download events in its
 * constructor and rebinds every row when a download batch finishes, so logos that arrive later
 * appear; destroy must be called to end that registration.
 */
package de.rendavia.mticket.fragment.login;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.TickeosLibraryResourceDownloadListener;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.util.List;

public class TConnectServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TickeosLibraryResourceDownloadListener, ItemClickCallback {

    private static final String TAG = "TConnectServerListAdapter";

    public interface OnTConnectServerClickListener {
        void onTConnectServerClick(final TConnectServer tConnectServer);
    }

    private final List<TConnectServer> mTConnectServerList;
    private final OnTConnectServerClickListener mListener;

    public TConnectServerListAdapter(final List<TConnectServer> items, final OnTConnectServerClickListener listener) {
        mTConnectServerList = items;
        mListener = listener;

        // Registration happens here, so every adapter instance must be paired with a destroy call.
        TickeosLibraryInternal.addResourceDownloadListener(this);
    }

    /**
     * Undoes the constructor's registration; without it the adapter keeps receiving download
     * callbacks after its list is gone.
     */
    public void destroy() {
        TickeosLibraryInternal.removeResourceDownloadListener(this);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView asks for no rows and onBindViewHolder
        // is never reached with it.
        return mTConnectServerList != null ? mTConnectServerList.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final TConnectServer tConnectServer = mTConnectServerList.get(position);
        // Only holders implementing the bind interface are filled; the adapter passes itself as
        // the callback so row clicks reach onClick below.
        if (holder instanceof TConnectServerViewHolderInterface) {
            ((TConnectServerViewHolderInterface) holder).bind(this, tConnectServer);
        }
    }

    /**
     * Forwards the clicked server unchanged to the listener supplied at construction.
     */
    @Override
    public void onClick(TConnectServer tConnectServer) {
        mListener.onTConnectServerClick(tConnectServer);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tickeos_row_tconnect_server, parent, false);
        return new TConnectServerViewHolder(view);
    }

    /**
     * Rebinds all rows whether or not the download succeeded, so each bind repeats the logo lookup
     * and picks up any newly available drawable.
     */
    @Override
    public void onResourceDownloadFinished(boolean success) {
        notifyDataSetChanged();
    }

    /**
     * Single-resource events need no action; refresh happens once per finished download batch.
     */
    @Override
    public void onResourceDownloaded(Resource resource, File file) {
    }

    /**
     * Lets onBindViewHolder fill any holder type that implements it, not just
     * TConnectServerViewHolder.
     */
    interface TConnectServerViewHolderInterface {
        void bind(final ItemClickCallback itemClickCallback, final TConnectServer tConnectServer);
    }

    /**
     * Caches the icon and label views once per inflated row so binding only sets their content.
     */
    public static class TConnectServerViewHolder extends RecyclerView.ViewHolder implements TConnectServerViewHolderInterface {

        private View mTConnectServerLayout;
        private ImageView mImgIcon;
        private TextView mTvLabel;

        TConnectServerViewHolder(@NonNull View itemView) {
            super(itemView);
            mTConnectServerLayout = itemView;

            mImgIcon = mTConnectServerLayout.findViewById(R.id.img_icon);
            mTvLabel = mTConnectServerLayout.findViewById(R.id.tv_label);
        }

        @Override
        public void bind(final ItemClickCallback itemClickCallback, final TConnectServer tConnectServer) {
            final String tConnectServerLogoIdentifier = tConnectServer.getLogoResourceIdentifier();

            // The drawable may be null when no resource matches the identifier, in which case the
            // icon is cleared rather than keeping a recycled row's old logo.
            @Nullable final Drawable imgLogoDrawable = TickeosLibraryInternal.getDrawableByIdentifier(mTConnectServerLayout.getContext(), tConnectServerLogoIdentifier);
            mImgIcon.setImageDrawable(imgLogoDrawable);
            mTvLabel.setText(tConnectServer.getLabel());

            // A new listener is set on every bind because holders are recycled; capturing
            // tConnectServer makes a click report the server currently shown, not one bound
            // earlier.
            mTConnectServerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickCallback.onClick(tConnectServer);
                }
            });
        }
    }

}
