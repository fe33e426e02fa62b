/*
 * Binds each recording to a cell showing the recording's first stored image, its product name and
 * its start date. The image file is read on a background AsyncTask, and each cell's ImageView is
 * tagged with the task meant to fill it, so only the newest load for a recycled cell is shown.
 * Clicking a cell hands the recording to the hosting MainActivity.
 */
package com.draverio.iCelsius2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.datamodel.RecordingDataModel;
import com.draverio.iCelsius2.datamodel.RecordingImageModel;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.LoadSaveBitmap;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * The constructor replaces this with the caller's own list, so changes the caller makes to it
	 * appear after notifyDataSetChanged.
	 */
	private List<RecordingDataModel> models = new ArrayList<>();

	public HistoryAdapter(Context context, List<RecordingDataModel> recordingDataModels)
	{
		this.context = context;
		this.models = recordingDataModels;
	}

	@Override
	public int getCount()
	{
		return models.size();
	}

	@Override
	public Object getItem(int i)
	{
		return models.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup)
	{
		if (view == null) {
			view = View.inflate(context, R.layout.griditem_history, null);
		}
		final RecordingDataModel model = models.get(i);
		ImageView imageView = (ImageView) view.findViewById(R.id.gridView_itemImage);
		TextView textView = (TextView) view.findViewById(R.id.gridView_itemNameText);
		TextView dateTextView = (TextView) view.findViewById(R.id.gridView_itemDateText);

		// The image records are queried on every bind, and only the first record is used for the
		// cell.
		List<RecordingImageModel> imageModels = Constants.db.getAllImageRecords(model.getId());

		if (imageModels.size() > 0) {
			String fileName = imageModels.get(0).getFileName();
			// Cleared first so a recycled cell does not keep showing another recording's image
			// until the new load finishes.
			imageView.setImageBitmap(null);
			// The cell is tagged with its latest load, so an earlier load that ends later is dropped.
			ImageGridHandler handler = new ImageGridHandler(imageView, fileName);
			imageView.setTag(handler);
			handler.execute();
		}
		else{
			// Clearing the tag makes any load still running for this cell fail its tag check, so
			// that load cannot replace the add icon.
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.add);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		textView.setText(model.getProductName());

		String pattern = "d MMM, yyyy";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());

		// The start time is stored as a string of seconds and Date needs milliseconds, so "120"
		// becomes 120000; a non-numeric value makes parseLong throw NumberFormatException.
		long millisecond = Long.parseLong(model.getStartTime()) * 1000;
		String dateString = simpleDateFormat.format(new Date(millisecond));
		dateTextView.setText(dateString);

		// The cast needs the adapter's context to be a MainActivity, or the click throws
		// ClassCastException.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((MainActivity)context).openHistoryDetailFragment(model);
			}
		});
		return view;
	}

	public class ImageGridHandler extends AsyncTask<String, Void, Bitmap>{
		private String fileName;
		/**
		 * Held weakly so a pending load does not keep a discarded cell alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public ImageGridHandler(ImageView imageView, String name){
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.fileName = name;
		}

		@Override
		protected Bitmap doInBackground(String... strings)
		{
			// Runs off the main thread and ignores its arguments; the file name comes from the
			// constructor, and the file is read from the internal SnapShotRecords directory.
			return new LoadSaveBitmap(context).setExternal(false).setDirectory("SnapShotRecords").setFileName(fileName).loadBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap bmp)
		{
			final ImageView imageView = imageViewReference.get();
			// The view may have been collected, or rebound to another recording, while the image was loading
			if (imageView == null || imageView.getTag() != this) {
				return;
			}
			imageView.setImageBitmap(bmp);
			// FIT_XY replaces the CENTER_INSIDE that was set while this view showed a recording
			// with no image.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
}
