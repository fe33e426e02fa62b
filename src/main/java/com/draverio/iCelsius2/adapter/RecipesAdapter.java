/*
 * Shows recipes from the database as grid tiles and opens a dialog for each one. Default recipes
 * use bundled drawables chosen by image name, while user recipes load their picture from internal
 * storage during binding. The first tile opens the fragment's add-recipe dialog. The other tiles
 * open a detail dialog: its start button replaces the global alarm list with a single upper-limit
 * alarm, and its delete button removes the recipe row and its image file. After a delete, and
 * whenever update is called, the list is re-read from the database and redrawn.
 */
package com.draverio.iCelsius2.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.datamodel.AlarmDataModel;
import com.draverio.iCelsius2.datamodel.RecipeDataModel;
import com.draverio.iCelsius2.fragments.RecipesFragment;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.LoadSaveBitmap;

import java.util.ArrayList;
import java.util.List;

public class RecipesAdapter extends BaseAdapter
{
	private Context context;
	private List<RecipeDataModel> recipeDataModels;
	private RecipesFragment fragment;

	public RecipesAdapter(Context context, RecipesFragment recipesFragment)
	{
		this.context = context;
		// The list is read once here and re-read only by update and by the delete button.
		recipeDataModels = Constants.db.getAllRecipes();
		this.fragment = recipesFragment;
	}

	@Override
	public int getCount()
	{
		return recipeDataModels.size();
	}

	@Override
	public Object getItem(int i)
	{
		return recipeDataModels.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup)
	{
		if (view == null) {
			view = View.inflate(context, R.layout.griditem_recipes, null);
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.gridItem_Image);
		TextView textView = (TextView) view.findViewById(R.id.gridItem_title);

		final RecipeDataModel model = recipeDataModels.get(i);
		if (model.isDefaultRecipe()) {
			// Stored default names may contain "&amp;", which is shown as "&".
			textView.setText(model.getRecipeName().replace("&amp;", "&"));
			imageView.setImageResource(getResourceId(model.getRecipeImage()));
			// The add tile gets black text and every other default tile white; an unrecognised
			// image name maps to chicken, so it also gets white text.
			if (getResourceId(model.getRecipeImage()) == R.drawable.add) {
				textView.setTextColor(Color.BLACK);
			}
			else {
				textView.setTextColor(Color.WHITE);
			}
		}
		else {
			textView.setText(model.getRecipeName());
			// The bitmap is read synchronously while binding, from the same SnapShotRecords
			// directory the delete button removes files from.
			imageView.setImageBitmap(new LoadSaveBitmap(context).setExternal(false).setFileName(model.getRecipeImage()).setDirectory("SnapShotRecords").loadBitmap());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		// The click action depends only on position, not on the model, so the first tile opens the
		// add dialog whatever recipe the database returns first.
		if (i == 0){
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					fragment.showAddRecipeDialog();
				}
			});
		}
		else {
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showRecipeDialog(model);
				}
			});
		}

		return view;
	}

	private void showRecipeDialog(final RecipeDataModel model)
	{

		final Dialog alertDialog = new Dialog(context);
		// The back key can still close the dialog, but touches outside it cannot.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(true);

		if (alertDialog.getWindow() != null) {
			// A transparent window background leaves only the inflated layout's own background
			// visible.
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}

		View view = View.inflate(context, R.layout.dialog_recipepopup, null);
		TextView recipeName = (TextView) view.findViewById(R.id.recipeDialog_title);
		TextView recipeDate = (TextView) view.findViewById(R.id.recipeDialog_date);
		TextView recipeTemp = (TextView) view.findViewById(R.id.recipeDialog_temperatureText);
		ImageView recipeImage = (ImageView) view.findViewById(R.id.recipeDialog_image);
		Button recipeStart = (Button) view.findViewById(R.id.recipeDialog_startBtn);
		Button recipeDelete = (Button) view.findViewById(R.id.recipeDialog_deleteBtn);

		recipeName.setText(model.getRecipeName());
		recipeDate.setText("Added on " + model.getRecipeDate());
		recipeTemp.setText("reaches " + model.getRecipeUpperLimit() + context.getString(R.string.centigrade));


		if (model.isDefaultRecipe()) {
			recipeImage.setImageResource(getResourceId(model.getRecipeImage()));
			// Default recipes cannot be deleted from the dialog; the button is hidden here and
			// shown again for user recipes.
			recipeDelete.setVisibility(View.GONE);
		}
		else{
			// An empty file name shows no picture instead of asking the loader for one.
			if (model.getRecipeImage().length() > 0) {
				recipeImage.setImageBitmap(getImageBitmap(model.getRecipeImage()));
			}
			else {
				recipeImage.setImageBitmap(null);
			}
			recipeDelete.setVisibility(View.VISIBLE);
		}

		recipeStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				alertDialog.dismiss();
				((MainActivity) context).getSupportFragmentManager().popBackStack();
				// A new list replaces the old one, so alarms set earlier are dropped and only this
				// recipe's upper limit stays active, under alarm id 1.
				Constants.alarmDataModels = new ArrayList<>();
				AlarmDataModel alarmDataModel = new AlarmDataModel(1);
				alarmDataModel.setUpperLimitActive(true);
				alarmDataModel.setUpperLimit(model.getRecipeUpperLimit());
				Constants.alarmDataModels.add(alarmDataModel);
			}
		});

		recipeDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Removes both the database row and the image file, then re-queries the list
				// instead of editing it locally, so the list matches the database.
				String fileName = model.getRecipeImage();
				Constants.db.deleteRecipe(model.getRecipeId());
				new LoadSaveBitmap(context).setExternal(false).setDirectory("SnapShotRecords").setFileName(fileName).deleteFile();
				recipeDataModels = Constants.db.getAllRecipes();
				notifyDataSetChanged();
				alertDialog.dismiss();
			}
		});

		alertDialog.setContentView(view);
		alertDialog.getWindow().setWindowAnimations(android.R.style.Animation);
		alertDialog.show();
	}

	public void update(){
		recipeDataModels = Constants.db.getAllRecipes();
		notifyDataSetChanged();
	}

	private Bitmap getImageBitmap(String fileName){
		return new LoadSaveBitmap(context).setExternal(false).setDirectory("SnapShotRecords").setFileName(fileName).loadBitmap();
	}

	/**
	 * Maps a stored image name to a bundled drawable: "fish.jpg" gives R.drawable.fish, and any
	 * unlisted name, such as "beef.jpg", falls back to R.drawable.chicken. A null name makes the
	 * switch throw NullPointerException.
	 */
	private int getResourceId(String resourceName){
		switch (resourceName){
			case "chicken.jpg":
				return R.drawable.chicken;
			case "steak.jpg":
				return R.drawable.steak;
			case "pork.jpg":
				return R.drawable.pork;
			case "sausage.jpg":
				return R.drawable.sausage;
			case "ham.jpg":
				return R.drawable.ham;
			case "fish.jpg":
				return R.drawable.fish;
			case "add":
				return R.drawable.add;
			default:
				return R.drawable.chicken;
		}
	}
}
