/*
 * Binds the display settings screen to the values held in Helper: temperature unit, seasonal
 * background theme and graph autoscale. Each control first shows the stored value and only then
 * gets its listener, so restoring the screen writes nothing back. Unit and autoscale changes ask
 * the host MainActivity to rebuild its graph data. Theme rows and their check marks are driven by
 * setThemeSelection, which turns a row index into a background drawable id, with -1 meaning no
 * theme.
 */
package com.draverio.iCelsius2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SettingsDisplayFragment extends Fragment {


    /**
     * Each theme has a clickable row and a check-mark image; setThemeSelection keeps at most one
     * mark visible.
     */
    private ImageView thanksGivingImage;
    private View thanksGivingLayout ;
    private View christmasLayout ;
    private View halloweenLayout ;
    private View winterLayout ;
    private ImageView christmasImage;
    private ImageView halloweenImage;
    private ImageView winterImage;

    public SettingsDisplayFragment() {
        // Required empty public constructor
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_display, container, false);


        SegmentedGroup segmentedGroup = view.findViewById(R.id.segmented2);
        // The stored unit is applied before the listener exists, so this initial check does not
        // rewrite the preference.
        segmentedGroup.check(Helper.TEMP_IN_CELSIUS ? R.id.radio1 : R.id.radio2);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkItem) {
                if (checkItem == R.id.radio1) {
                    Helper.updateTempInCelsius(getActivity(), true);
                }
                else if (checkItem == R.id.radio2) {
                    Helper.updateTempInCelsius(getActivity(), false);
                }

                // The host must be MainActivity; the graph data is converted to the newly chosen
                // unit.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.updateGraphDataToUnit(Helper.TEMP_IN_CELSIUS);
            }
        });

        final View  themeMenuView =  view.findViewById(R.id.settingsDisplay_themeMenu);
        thanksGivingLayout = view.findViewById(R.id.settingsDisplay_thanksGivingLayout);
        christmasLayout = view.findViewById(R.id.settingsDisplay_christmasLayout);
        halloweenLayout = view.findViewById(R.id.settingsDisplay_halloweenLayout);
        winterLayout = view.findViewById(R.id.settingsDisplay_winterLayout);

        thanksGivingImage = view.findViewById(R.id.settingsDisplay_thanksGivingCheckImage);
        christmasImage = view.findViewById(R.id.settingsDisplay_christmasCheckImage);
        halloweenImage = view.findViewById(R.id.settingsDisplay_halloweenCheckImage);
        winterImage = view.findViewById(R.id.settingsDisplay_winterCheckImage);

        SwitchCompat themeSwitch = view.findViewById(R.id.settings_themeSwitch);

        // -1 means no background theme, which leaves the switch off and the menu in its layout
        // state.
        if (Helper.BACKGROUNDID != -1)
        {
            themeMenuView.setVisibility(View.VISIBLE);
            themeSwitch.setChecked(true);

            switch (Helper.BACKGROUNDID)
            {
                case R.drawable.winter:
                    winterImage.setVisibility(View.VISIBLE);
                    break;

                case R.drawable.halloween:
                    halloweenImage.setVisibility(View.VISIBLE);
                    break;

                case R.drawable.christmas:
                    christmasImage.setVisibility(View.VISIBLE);
                    break;

                case R.drawable.thanksgiving:
                    thanksGivingImage.setVisibility(View.VISIBLE);
                    break;

                // A stored id that is none of the four drawables is treated as no theme: the
                // switch goes off and the preference is reset to -1.
                default:
                    themeMenuView.setVisibility(View.GONE);
                    themeSwitch.setChecked(false);
                    Helper.updateBackgroundId(getActivity(), -1);
                    break;
            }
        }

        // Attached after the initial setChecked, so restoring the state does not fire it. Turning
        // the switch on only reveals the menu; a background is stored only when a row is tapped.
        themeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (!checked)
                    {
                        themeMenuView.setVisibility(View.GONE);
                        Helper.updateBackgroundId(getActivity(), -1);
                        // -1 matches no case, so this hides every mark and stores nothing more.
                        setThemeSelection(-1);
                    }
                    else {
                        themeMenuView.setVisibility(View.VISIBLE);
                    }
            }
        });

        SwitchCompat graphAutoscaleSwitch = view.findViewById(R.id.settings_graphAutoscaleSwitch);
        graphAutoscaleSwitch.setChecked(Helper.GRAPH_AUTOSCALE);
        graphAutoscaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
               Helper.updateGraphAutoScale(getActivity(), checked);

                MainActivity mainActivity = (MainActivity) getActivity();
                // Unlike the unit listener, this stores the rebuilt data in Constants.data.
                Constants.data = mainActivity.updateGraphDataToUnit(Helper.TEMP_IN_CELSIUS);
            }
        });

        thanksGivingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               setThemeSelection(0);
            }
        });

        christmasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setThemeSelection(1);
            }
        });

        halloweenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setThemeSelection(2);
            }
        });

        winterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setThemeSelection(3);
            }
        });

        return view;
    }


    /**
     * Hides all four marks, then for 0 to 3 shows one mark and stores its drawable: 0
     * thanksgiving, 1 christmas, 2 halloween, 3 winter. Any other value, such as -1, leaves every
     * mark hidden and the stored id unchanged.
     */
    private void setThemeSelection(int selection)
    {
        christmasImage.setVisibility(View.INVISIBLE);
        halloweenImage.setVisibility(View.INVISIBLE);
        thanksGivingImage.setVisibility(View.INVISIBLE);
        winterImage.setVisibility(View.INVISIBLE);
        switch (selection)
        {
            case 0:
                thanksGivingImage.setVisibility(View.VISIBLE);
                Helper.updateBackgroundId(getActivity(), R.drawable.thanksgiving);
                break;

            case 1:
                christmasImage.setVisibility(View.VISIBLE);
                Helper.updateBackgroundId(getActivity(), R.drawable.christmas);
                break;

            case 2:
                halloweenImage.setVisibility(View.VISIBLE);
                Helper.updateBackgroundId(getActivity(), R.drawable.halloween);
                break;

            case 3:
                winterImage.setVisibility(View.VISIBLE);
                Helper.updateBackgroundId(getActivity(), R.drawable.winter);
                break;

        }
    }


}
