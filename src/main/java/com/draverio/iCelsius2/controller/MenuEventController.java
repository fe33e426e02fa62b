package com.draverio.iCelsius2.controller;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.draverio.iCelsius2.R;

import java.util.ArrayList;
import java.util.HashMap;

/************************************************************************************************************
 * <p/>
 * This class is a controller for opening/closing menu.
 * It also contains the function for creating menuArray
 *
 *************************************************************************************************************/
public class MenuEventController {
	//Array for menu icons and title
	public static ArrayList<HashMap<String, Object>> menuArray = new ArrayList<>();
	//display size
	public static Display display;


	/**
	 * 
	 * @param context
	 * @param relativeLayout => the layout need to apply the margin
	 */
	public static void open(final Context context, final RelativeLayout relativeLayout) {

		Animation animation;
		animation = AnimationUtils.loadAnimation(context, R.anim.push_right_out_80);
		relativeLayout.startAnimation(animation);

		// The listener is set after startAnimation, but the end callback still arrives because the
		// animation only runs on later frames.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// The margin change waits until the slide has finished, so the layout does not jump
			// before the animation is seen.
			@Override
			public void onAnimationEnd(Animation animation) {
				//after anim is finished, change the layout margin
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
				anim.setDuration(1);
				relativeLayout.startAnimation(anim);

				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// Kept in a static field, so it is only set once a menu has been opened.
				display = wm.getDefaultDisplay();
				// Shift the layout by 30% of the screen width, e.g. 324 px on a 1080 px wide
				// display.
				int sparePart = (int) (display.getWidth() * 0.3);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams) relativeLayout.getLayoutParams());
				// set margin for the layout
				params.setMargins(sparePart, 0, -sparePart, 0);
				// Setting the right margin to the negative of the left keeps the layout's width,
				// so it slides right instead of shrinking.
				relativeLayout.setLayoutParams(params);
			}
		});
	}

	/**
	 * close the menu and reset the margin
	 * @param context
	 * @param relativeLayout => the layout need to apply the margin
	 */
	public static void close(Context context, RelativeLayout relativeLayout) {
		// Unlike open, the margins are reset at once while the slide back runs.
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.push_left_in_80);
		relativeLayout.startAnimation(anim);
		// reset all margins
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		relativeLayout.setLayoutParams(params);
	}

	/**
	 * v only supplies the window token. The keyboard of the window it belongs to is hidden.
	 */
	public static void closeKeyboard(Context context, View v) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}


	public static ArrayList<HashMap<String, Object>> getMenuArray() {
		//Create ArrayList for menu items
		int[] menuIcons = {R.drawable.menu_live_icon, R.drawable.menu_graph_icon, R.drawable.menu_list_icon, R.drawable.menu_view_icon, R.drawable.menu_settings_icon,
				R.drawable.menu_reports_icon, R.drawable.menu_info_icon, R.drawable.menu_message_icon};

		String[] menuText = {"Live", "Graph", "List", "Views", "Settings", "Reports", "Info", "Support"};

		// The list is built once and rebuilt only when it is null or empty. Every caller gets the
		// same shared instance.
		if (menuArray == null || menuArray.size() == 0) {
			//create the list
			menuArray = new ArrayList<HashMap<String, Object>>();

			HashMap<String, Object> menuRow;
			// menuIcons and menuText must have the same length and order, because the loop walks
			// menuIcons and indexes menuText with the same i.
			for (int i = 0; i < menuIcons.length; i++) {
				menuRow = new HashMap<>();
				// The id is the item's position, 0 to 7.
				menuRow.put("id", i);
				menuRow.put("icon", menuIcons[i]);
				menuRow.put("title", menuText[i]);
				menuArray.add(menuRow);
			}
		}
		return menuArray;
	}

}
