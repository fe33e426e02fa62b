/*
 * Builds a fixed list of question-and-answer entries from one string in the code and shows it as
 * an expandable list. There is one group per question, with a single child holding its answer. The
 * constructor fills the list once, and getGroupCount and both row views then read that same
 * unchanging list. Each entry is a FaqDataModel made from a whole segment of the string, and the
 * adapter reads back only its question and answer.
 */
package com.draverio.iCelsius2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.datamodel.FaqDataModel;

import java.util.ArrayList;
import java.util.List;

public class FaqAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Filled once by initDataList in the constructor; its order is the order of the segments in
     * the string.
     */
    private List<FaqDataModel> dataList;

    public FaqAdapter(Context context) {
        this.context = context;
        // Must run in the constructor because getGroupCount reads dataList and would throw
        // NullPointerException while it is unset.
        initDataList();
    }

    @Override
    public int getGroupCount() {
        return dataList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each question has exactly one child, its answer.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // getGroup and getChild hand back the text strings rather than the FaqDataModel.
        return dataList.get(groupPosition).getQuestion();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return dataList.get(groupPosition).getAnswer();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; the list never changes after construction, so they stay the
        // same.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null){
            // A recycled group row is reused as it is; only its question text is replaced.
            convertView = View.inflate(context, R.layout.listitem_groupview, null);
        }

        TextView questionText = (TextView) convertView.findViewById(R.id.questionText);
        questionText.setText(dataList.get(groupPosition).getQuestion());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null){
            // Same reuse for answer rows: only the answer text is replaced.
            convertView = View.inflate(context, R.layout.listitem_childview, null);
        }
        TextView answerText = (TextView) convertView.findViewById(R.id.answerText);
        answerText.setText(dataList.get(groupPosition).getAnswer());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers can be expanded and read but not selected.
        return false;
    }


    /**
     * Each segment between '!' characters becomes one entry, so no question or answer may contain
     * '!' itself, or that entry would be split in two.
     */
    private void initDataList() {
        // Within a segment the question runs straight into its answer with nothing between them
        // but the question's closing '?', and the whole segment goes to FaqDataModel, which
        // supplies getQuestion and getAnswer. To add an entry, append "!" and then the question
        // and answer written the same way.
        String question = "" +
                "What do I do first?" +
                "First thing is you need to connect to the iCelsius Wireless in Direct Mode. There is a good information in the Getting Started video here. http://youtube/kQrxhOK13pY" +
                "!" +
                "Can the app run in the background?" +
                "Yes the app does run in the background." +
                "!" +
                "What probes are available for the iCelsius Wireless?" +
                "We are constantly developing new sensors for iCelsius Wireless. For a current list of supported probes go here. http://www.product-site.example/wireless-summary-page.php" +
                "!" +
                "Will I get an alarm if the app isnt running?" +
                "In Direct mode and Local Wi-Fi modes you can get an alarm while the app is running in the background, but not if the app is completely closed. In Remote mode you can get a push notification alert if the app is completely closed." +
                "!" +
                "Can I use the internet from my smart phone or tablet while getting data from my icelsius wireless?" +
                "Yes. If you use Local Wi-Fi mode or Remote mode you can have normal internet connectivity on your smart device while getting data from the iCelsius Wireless. The Direct Mode connection is the only mode where internet connectivity is interrupted." +
                "!" +
                "What does the LED under the battery icon mean?" +
                "This represents various battery charging stages. When micro USB charger is plugged in, Solid Green means fully charged. Solid Red means the unit is charging, but has a partial charge. Blinking Red means battery is completely depleted and needs to charge at least 10 minutes before the iCelsius Wireless can be powered on." +
                "!" +
                "I cannot connect to the iCelsius Wireless in Direct Mode with my Galaxy Note 3. Every time I try to connect to the iCelsius SSID the phone immediately disconnects from the iCelsius Wireless and connects to another network?" +
                "Disable Auto network switch in Settings \\ Connections \\ Wi-Fi \\ Advanced. the Galaxy Note 3 user guide is available here | click here." +
                "!" +
                "I can connect to the iCelsius SSID on my iOS device, but I do not see the sensor when I open the iCelsius 1.x app?" +
                "iCelsius 1.x app is not compatible with the iCelsius Wireless. You need to download the iCelsius app found here. | click here." +
                "!" +
                "I plan to always use the product in Local Wi-Fi mode. Do I need to configure it to use this mode every time I turn it on to use it?" +
                "No. The iCelsius Wireless will remember the last settings and when powered on defaults to the last known mode with last used Wi-Fi settings. If you do not change to a different network, there is no need to reconfigure the unit." +
                "!" +
                "I plan to always use the product in Remote mode. Do I need to configure it to use this mode every time I turn it on to use it?" +
                "No. The iCelsius Wireless will remember the last settings and when powered on defaults to the last known mode with last used Wi-Fi settings. If you do not change to a different network, there is no need to reconfigure the unit." +
                "!" +
                "What is the battery life in Direct mode?" +
                "~6 hrs from a full charge." +
                "!" +
                "What is the battery life in Infrastructure mode?" +
                "This will vary greatly depending on a variety of factors. You can refer to the battery strength indicator in the app to get a good idea of battery life based on your use case. For a general idea, we have tested ~5-6 days of battery life in this mode with a 1/min sample rate." +
                "!" +
                "What is the battery life in Remote mode?" +
                "This will vary greatly depending on a variety of factors. You can refer to the battery strength indicator in the app to get a good idea of battery life based on your use case. For a general idea, we have tested ~5-6 days of battery life in this mode with a 1/min sample rate." +
                "!" +
                "Can I access the data from a computer?" +
                "When running in remote mode, you can access the data from a computer web browser by going to http://remote.sensors.example/ and logging in with your Google account." +
                "!" +
                "Can I change the sample rate of the iCelsius Wireless to extend battery life?" +
                "You can change the sample rate when configuring the sensor to Local Wi-Fi mode or Remote mode. This setting is on the last page of the configuration wizard in the app as a drop-down menu." +
                "!" +
                "When configuring for Infrastructure mode on my Android device, it just gets stuck on scanning why?" +
                "The app is timing out before the device can process the data coming from iCelsius Wireless. We are working on an app update to help accomodate for this. You can try closing out of all apps and rebooting your Android device before trying again. This helps in some cases." +
                "!" +
                "Can I set alarms for each probe separately?" +
                "Yes. You can enable and set a high and low threshold alarm for each probe separately." +
                "!" +
                "I set up Remote mode on the iCelsius Wireless, but I do not see the sensor in the app or on remote.sensors.example?" +
                "Modify the sensor name so it has no special characters. Special characters such as apostrophes, comma, hyphens can keep the sensor from being displayed.";

        // String.split drops trailing empty strings, so a final "!" adds no entry, while two '!'
        // in a row would pass an empty segment to FaqDataModel.
        String[] split = question.split("!");

        // A new list on each call, so running initDataList again would replace the entries rather
        // than append to them.
        dataList = new ArrayList<>();
        FaqDataModel model;
        for (String aSplit : split) {
            // One model per segment, kept in string order.
            model = new FaqDataModel(aSplit);
            dataList.add(model);
        }
    }
}
