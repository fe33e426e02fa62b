/*
 * Lists videos as rows that each hold a YouTube thumbnail and a caption. A new thumbnail view
 * stores its video id in its tag and starts initializing asynchronously. When initialization
 * succeeds, the listener records the view's loader in a shared map and loads the id held in the
 * tag. A recycled row either asks its known loader for the new video or, while initialization is
 * still pending, rewrites the tag so that the pending success loads the latest id. releaseLoaders
 * frees every loader collected this way.
 */
package com.draverio.iCelsius2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.datamodel.VideoEntry;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreVideosAdapter extends BaseAdapter
{
    private Context context;
    private List<VideoEntry> entries;
    private ThumbnailListener thumbnailListener;
    /**
     * Filled only from onInitializationSuccess, so a view with no entry has either not finished
     * initializing or failed to.
     */
    private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailLoaderMap;

    public MoreVideosAdapter(Context context, List<VideoEntry> videoEntries) {
        this.context = context;
        this.entries = videoEntries;
        thumbnailLoaderMap = new HashMap<>();
        thumbnailListener = new ThumbnailListener();
    }

    /**
     * Releases every loader collected so far; views that are still initializing have no loader
     * here yet.
     */
    public void releaseLoaders() {
        for (YouTubeThumbnailLoader loader : thumbnailLoaderMap.values()) {
            loader.release();
        }
    }

    @Override
    public int getCount()
    {
        return entries.size();
    }

    @Override
    public Object getItem(int index)
    {
        return entries.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup)
    {
        VideoEntry entry = entries.get(index);

        if (view == null) {
            view = View.inflate(context, R.layout.listitem_morevideos, null);
            YouTubeThumbnailView thumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.morevideos_thumbnailitem);
            thumbnailView.setTag(entry.videoId);
            // The result arrives later on thumbnailListener, which reads the video id from the tag
            // set just above.
            thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", thumbnailListener);
        }
        else {
            YouTubeThumbnailView thumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.morevideos_thumbnailitem);
            YouTubeThumbnailLoader loader = thumbnailLoaderMap.get(thumbnailView);
            if (loader == null) {
                // With no loader, initialization is pending or has failed; updating the tag makes
                // a pending success load this row's video instead of the old one.
                thumbnailView.setTag(entry.videoId);
            }
            else {
                // The loading image covers the previous video's thumbnail until the new one
                // arrives.
                thumbnailView.setImageResource(R.drawable.loading_thumbnail);
                loader.setVideo(entry.videoId);
            }
        }

        TextView textView = (TextView) view.findViewById(R.id.morevideos_nameText);
        textView.setText(entry.text);
        return view;
    }

    private final class ThumbnailListener implements
            YouTubeThumbnailView.OnInitializedListener,
            YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
            // A failed thumbnail fetch and a failed initialization both show the no_thumbnail
            // image.
            view.setImageResource(R.drawable.no_thumbnail);
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView thumbnailView, String videoId) {
        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView view,
                                            YouTubeInitializationResult result) {
            view.setImageResource(R.drawable.no_thumbnail);
        }

        @Override
        public void onInitializationSuccess(YouTubeThumbnailView view,
                                            YouTubeThumbnailLoader loader) {
            // The loader is kept so that later binds of this recycled view can switch video
            // without initializing again.
            loader.setOnThumbnailLoadedListener(this);
            thumbnailLoaderMap.put(view, loader);
            view.setImageResource(R.drawable.loading_thumbnail);
            loader.setVideo((String) view.getTag());
        }

    }
}
