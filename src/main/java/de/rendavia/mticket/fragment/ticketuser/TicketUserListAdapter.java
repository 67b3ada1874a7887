/*
 * Supplies a list of ticket users whose first row is always a fixed "me" entry, followed by the
 * stored users sorted by first name and then last name. asyncReload queries the database on a
 * thread-pool thread, decodes and squares each icon there, and replaces the whole list on the main
 * thread. Each row shows the user's name with an icon, an info button forwarded to the
 * AdapterCallback, and a check mark for the row whose id equals the selected id. Deleting removes
 * the user from the database and from the list.
 */
package de.rendavia.mticket.fragment.ticketuser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticketuser.TicketUser;
import de.rendavia.mticket.peer.ticketuser.TicketUserPeer;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TicketUserListAdapter extends ArrayAdapter<Object>
{

    private static final String TAG = "TicketUserListAdapter";
    /**
     * Sentinel entry compared by identity; it has no TicketUser, so getView treats its id as -1.
     */
    public static final Object ITEM_TICKETUSER_ME = new Object();
    private final TicketUserPeer mPeer;
    /**
     * Non-null while a load is running; isLoading reports this and stopReload clears it.
     */
    private AsyncTask<Void, Void, List<TicketUser>> mTask = null;
    /**
     * The same list that was handed to ArrayAdapter, so changes made here change what the adapter
     * shows once notifyDataSetChanged is called.
     */
    private final ArrayList<Object> mObjects;

    /**
     * Icon edge length in dp; at a density of 2.0 it becomes 100 px.
     */
    private static final int ICON_SIZE_DIP = 50;

    /**
     * Starts at -1, which is also the id given to the "me" row, so until another id is selected
     * the "me" row shows the check mark.
     */
    private long mSelectedId = -1;

    private AdapterCallback mAdapterCallback;

    public interface AdapterCallback
    {
        void onInfoIconClick(TicketUser ticketUser);
    }

    public TicketUserListAdapter(Context aContext, ArrayList<Object> aObjects)
    {
        super(aContext, 0, aObjects);
        mObjects = aObjects;

        Context appContext = aContext.getApplicationContext();
        mPeer = new TicketUserPeer(appContext, DatabaseProvider.getInstance(appContext));
    }

    private static Drawable combineDrawables(Drawable d1, Drawable d2)
    {
        LayerDrawable combinedDrawables = new LayerDrawable(new Drawable[]
                { d1, d2 });
        int d1w = d1.getBounds().width();
        int d2w = d2.getBounds().width();
        int d1h = d1.getBounds().height();
        int d2h = d2.getBounds().height();
        int width = d1w + d2w;
        int height = Math.max(d1h, d2h);
        int d1Top = (height - d1h) / 2;
        int d2Top = (height - d2h) / 2;
        combinedDrawables.setLayerInset(0, 0, d1Top, width - d1w, height - d1Top - d1h);
        combinedDrawables.setLayerInset(1, width - d2w, d2Top, 0, height - d2Top - d2h);
        combinedDrawables.setBounds(0, 0, width, height);

        return combinedDrawables;
    }

    public void asyncReload()
    {
        // Any running load is cancelled first, so only the most recent load can replace the list.
        stopReload();

        mTask = new AsyncTask<Void, Void, List<TicketUser>>()
        {
            @Override
            protected List<TicketUser> doInBackground(Void... params)
            {
                List<TicketUser> users = mPeer.queryAll(null, true, "first_name, last_name");
                decodeIcons(users);

                return users;
            }

            private void decodeIcons(List<TicketUser> users)
            {
                for (TicketUser user : users)
                {
                    byte[] iconBytes = user.getIcon();
                    if (iconBytes != null)
                    {
                        Bitmap bm = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                        // decodeByteArray returns null for bytes it cannot decode; such users keep
                        // no decoded icon and are shown with the default image.
                        if (bm != null)
                        {
                            bm = TicketUser.makeSquareBitmap(bm);
                            user.setDecodedIcon(bm);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(List<TicketUser> result)
            {
                if (isCancelled())
                {
                    return;
                }

                // The whole list is rebuilt with the "me" entry first, followed by the queried
                // users.
                mTask = null;
                mObjects.clear();
                mObjects.add(ITEM_TICKETUSER_ME);
                mObjects.addAll(result);
                notifyDataSetChanged();
            }
        };
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The delete runs synchronously on the caller's thread. A null user is rejected with a
     * NullPointerException before anything is deleted, and a user not found by indexOf is removed
     * from the database only.
     */
    public void deleteObject(TicketUser ticketUser)
    {
        Objects.requireNonNull(ticketUser, "user == null");

        mPeer.delete(ticketUser);

        int indexOfUser = mObjects.indexOf(ticketUser);
        if (indexOfUser >= 0)
        {
            mObjects.remove(indexOfUser);
            notifyDataSetChanged();
        }

    }

    /**
     * Returns null for the "me" row, so callers can tell it apart from a stored user.
     */
    public TicketUser getTicketUserAtPosition(int position)
    {
        Object item = getItem(position);
        if (item == ITEM_TICKETUSER_ME)
        {
            return null;
        }
        return (TicketUser) item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A recycled row is reused only if its tag holds a ViewHolder; otherwise a new row is
        // inflated and tagged.
        if (!(convertView != null && (convertView.getTag() instanceof ViewHolder)))
        {
            holder = null;
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tickeos_row_ticketuser, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        Object item = getItem(position);
        long id = -1;
        Drawable icon;

        if (item instanceof TicketUser)
        {
            final TicketUser ticketUser = ((TicketUser) item);
            id = ticketUser.getId();

            holder.tvContent.setText(ticketUser.getFullName());

            Bitmap bitmap = ticketUser.getDecodedIcon();
            if (bitmap != null)
            {
                icon = new BitmapDrawable(getContext().getResources(), bitmap);
            }
            else
            {
                icon = getContext().getResources().getDrawable(R.drawable.tickeos_default_user_image);
            }

            Drawable infoIcon = getContext().getResources().getDrawable(R.drawable.tickeos_ic_action_about_dark);
            holder.iconAbout.setImageDrawable(infoIcon);
            holder.iconAbout.setVisibility(View.VISIBLE);

            // The listener is set again on every bind so that it refers to this row's user;
            // setListener must have been called before the info icon is clicked.
            holder.iconAbout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mAdapterCallback.onInfoIconClick(ticketUser);
                }
            });

        }
        else if (item == ITEM_TICKETUSER_ME)
        {
            holder.tvContent.setText(R.string.tickeos_ticketuser_me);
            icon = getContext().getResources().getDrawable(R.drawable.tickeos_default_user_image);
            holder.iconAbout.setImageDrawable(null);
            holder.iconAbout.setVisibility(View.GONE);
            holder.iconAbout.setOnClickListener(null);
        }
        else
        {
            // The list may hold only TicketUser objects and the "me" sentinel; anything else fails
            // at once.
            throw new IllegalStateException("item == " + item);
        }

        int px = (int) (ICON_SIZE_DIP * getContext().getResources().getDisplayMetrics().density);
        // setCompoundDrawables draws using the drawable's own bounds, so the size must be set here
        // before the icon is attached.
        icon.setBounds(0, 0, px, px);

        if (id == mSelectedId)
        {
            Drawable selectionDrawable = getContext().getResources().getDrawable(R.drawable.tickeos_ic_action_check);

            // Both branches show the check mark. When the info icon has no drawable, as on the
            // "me" row, the info icon is also hidden.
            if (holder.iconAbout.getDrawable() != null)
            {
                holder.iconCheck.setImageDrawable(selectionDrawable);
                holder.iconCheck.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.iconCheck.setImageDrawable(selectionDrawable);
                holder.iconCheck.setVisibility(View.VISIBLE);
                holder.iconAbout.setVisibility(View.GONE);
            }
        }
        else
        {
            // recycled rows must not keep the check mark of a former selection
            holder.iconCheck.setVisibility(View.GONE);
        }

        holder.tvContent.setCompoundDrawables(icon, null, null, null);
        return convertView;
    }

    public boolean isLoading()
    {
        return mTask != null;
    }

    public void setListener(AdapterCallback adapterCallback)
    {
        mAdapterCallback = adapterCallback;
    }

    public void setSelectedId(long id)
    {
        mSelectedId = id;
        // Redraws all rows so the check mark moves to the newly selected id.
        notifyDataSetChanged();
    }

    public void stopReload()
    {
        if (mTask != null)
        {
            mTask.cancel(true);
            mTask = null;
        }
    }

    /**
     * Caches the row's three child views so that recycled rows skip repeated view lookups.
     */
    private class ViewHolder
    {

        final TextView tvContent;
        final ImageView iconAbout;
        final ImageView iconCheck;

        public ViewHolder(View view)
        {
            tvContent = (TextView) view.findViewById(R.id.tv_content);
            iconAbout = view.findViewById(R.id.ticket_user_icon_about);
            iconCheck = view.findViewById(R.id.ticket_user_icon_check);
        }
    }
}
