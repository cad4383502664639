/*
 * Binds room items to tile views. Each tile gets the room's localized label, a click that is
 * passed to the room listener, and a thumbnail that an AsyncTask loads off the UI thread at the
 * size of the tile's image view. View lookups are cached in the view's tag, so recycled views skip
 * findViewById.
 */
package com.dalrovia.droidcontrol.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.activity.RoomItem;
import com.dalrovia.droidcontrol.activity.RoomListFragment;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.widget.ItemAdapter;

public class RoomTileAdapter extends ItemAdapter<RoomItem> {

    private final RoomListFragment.OnRoomClickListener listener;
    private final ProfileResources provider;

    public RoomTileAdapter(Context context, RoomListFragment.OnRoomClickListener listener, RoomItem[] rooms,
            ProfileResources provider) {
        super(context, R.layout.room_tile, rooms);
        this.listener = listener;
        this.provider = provider;
    }

    @Override
    protected void bindView(int position, View view, final RoomItem item) {
        final Room room = item.config;
        ViewHolder holder = ViewHolder.from(view);
        holder.label.setText(room.getLabel().getLocalized());
        bindThumbnail(room, holder);
        // The listener is set again on every bind, so a recycled view reports the item it
        // currently shows.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onRoomClicked(item);
            }
        });
    }

    private void bindThumbnail(Room room, ViewHolder holder) {
        new ThumbnailLoader(holder.image).execute(room);
    }

    private class ThumbnailLoader extends AsyncTask<Room, Void, BitmapDrawable> {

        private final ImageView imageView;

        private final int width;
        private final int height;

        /**
         * The size is read here, on the thread that binds the view, so doInBackground never
         * touches the view; an image view that has not been laid out yet reports 0 for both.
         */
        public ThumbnailLoader(ImageView imageView) {
            this.imageView = imageView;
            width = imageView.getWidth();
            height = imageView.getHeight();
        }

        @Override
        protected BitmapDrawable doInBackground(Room... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(BitmapDrawable bitmap) {
            showDrawable(bitmap);
        }

        protected BitmapDrawable loadBitmap(Room... params) {
            // Anything other than exactly one room yields null, and onPostExecute then clears the
            // image.
            if (params.length != 1) {
                return null;
            }

            Room room = params[0];
            return (BitmapDrawable) provider.getRoomTileSized(room, width, height);
        }

        protected void showDrawable(BitmapDrawable drawable) {
            imageView.setImageDrawable(drawable);
        }
    }

    private static final class ViewHolder {

        public TextView label;
        public ImageView image;

        public static ViewHolder from(View item) {
            // The holder is created once per view and stored as its tag, and later binds of the
            // same view reuse it.
            ViewHolder holder = (ViewHolder) item.getTag();
            if (holder == null) {
                holder = new ViewHolder(item);
                item.setTag(holder);
            }
            return holder;
        }

        private ViewHolder(View item) {
            this.label = (TextView) item.findViewById(R.id.tile_label);
            this.image = (ImageView) item.findViewById(R.id.tile_image);
        }
    }
}
