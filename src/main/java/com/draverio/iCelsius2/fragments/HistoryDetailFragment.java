/*
 * Shows one stored recording and lets the user rename it, annotate it, attach photos, export a PDF
 * report, share a screenshot or delete it. onCreateView loads the recording by the id in the
 * fragment arguments, binds the name and notes editors, lays out the stored photos and draws the
 * samples with updateGraph; model and recordingImages are the shared state that every later action
 * reads. A photo goes from takePhoto through a temporary file to the camera app, comes back
 * through onActivityResult to LoadBitmapFromCapturedImage, and lands in addImage, which stores a
 * scaled copy and a database record. GenerateDetailedReport writes a PDF summary and
 * ShareAsyncTask captures the screen for saving or sending. Photo capture and sharing wait on
 * runtime permission checks, and onRequestPermissionsResult resumes the action after a grant.
 */
package com.draverio.iCelsius2.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.dataModel.history.HistoryDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryRecordingModel;
import com.draverio.iCelsius2.datamodel.RecordingImageModel;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.LoadSaveBitmap;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryDetailFragment extends Fragment {

    /**
     * REQUEST_CAMERA tags the camera intent and is the only code onActivityResult acts on. The two
     * permission codes tell onRequestPermissionsResult whether to resume takePhoto or
     * openShareDialog after a grant, so the three values must stay distinct.
     */
    private static final int REQUEST_CAMERA = 353;
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 12435;
    private final int SHARE_PERMISSION_CODE = 234535;
    /**
     * The recording on screen, loaded once in onCreateView. The title and notes editors change it
     * in place and write the whole object back, and the report task reads it in its onPreExecute.
     */
    private HistoryRecordingModel model;
    private LineChart graphView;
    private LinearLayout imageLayout;
    private String mCurrentPhotoPath;
    /**
     * Image records of this recording, filled from the database in onCreateView and extended by
     * addImage(Bitmap). Its size sets the number in each new file name, and deleteRecordingModel
     * walks it to remove the image files.
     */
    private List<RecordingImageModel> recordingImages;

    /**
     * The steps run in a set order: the recording must be loaded first because the editors, the
     * image list and the chart all read model. imageLayout must be found before the loop that adds
     * stored images, and graphView must be found before updateGraph runs.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historydetail , container, false);
        // Requires the "recordingId" argument bundle, so getArguments() must be non-null.
        final int id = HistoryDetailFragmentArgs.fromBundle(getArguments()).getRecordingId();
        model = Helper.db.getRecordingModel(id);
        // Restores the temporary camera file path when the fragment is recreated, so the loader
        // started from onActivityResult still has a path to read.
        if(savedInstanceState != null) mCurrentPhotoPath = savedInstanceState.getString("photoPath");

        recordingImages = Helper.db.getAllImageRecords(model.getRecordingId());
        imageLayout     = (LinearLayout) view.findViewById(R.id.historyDetail_imageHolderLayout);
        view.findViewById(R.id.historyDetail_takePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        final EditText title = (EditText) view.findViewById(R.id.historyDetail_title);
        title.setText(model.getRecordingName());
        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The name is saved only on the keyboard's Done action. Leaving the field any
                // other way keeps the text on screen but does not put it in model or the database.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    model.setRecordingName(title.getText().toString());
                    Helper.db.updateRecordingModel(model);

                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });

        final EditText notes = (EditText) view.findViewById(R.id.historyDetail_notes);
        notes.setText(model.getNotes());
        // With horizontal scrolling off, long notes wrap onto new lines instead of running on in a
        // single line.
        notes.setHorizontallyScrolling(false);
        notes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done-only rule as the title. Both listeners write the whole model, so each
                // save also stores the other field's last saved value.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    model.setNotes(notes.getText().toString());
                    Helper.db.updateRecordingModel(model);

                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }

                return false;
            }
        });

        // Each stored record is loaded from disk and added in list order. A record whose file name
        // is shorter than five characters is skipped inside addImage.
        if(recordingImages.size()>0){
            for(RecordingImageModel i:recordingImages){
                i.getFileName();
                addImage(i);
            }
        }

        view.findViewById(R.id.historyDetail_liveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Everything above the dashboard, the start destination, is popped.
                NavHostFragment.findNavController(HistoryDetailFragment.this).popBackStack(R.id.bottomNavigation_dashboard, false);
            }
        });
        view.findViewById(R.id.historyDetail_deleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRecordPopup();
            }
        });

        view.findViewById(R.id.hhistoryDetail_reportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is built on the thread pool. Each tap starts a new task and writes a
                // new PDF file.
                new GenerateDetailedReport().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        view.findViewById(R.id.historyDetail_shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing writes to external storage. When that permission is missing, the request
                // is made and false is returned, and onRequestPermissionsResult opens the dialog
                // after a grant.
                if(checkForPermission(SHARE_PERMISSION_CODE)){
                    openShareDialog();
                }
            }
        });
        graphView   = (LineChart)view.findViewById(R.id.historyDetail_lineChart);

        updateGraph();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only grantResults[0] is read, since each request path asks for a single permission.
        if(requestCode == PERMISSION_REQUEST_CODE_CAMERA){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                takePhoto();
            }else{
                Toast.makeText(getContext(), "Permissions denied, The feature will not work", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == SHARE_PERMISSION_CODE){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openShareDialog();
            }else{
                Toast.makeText(getContext(), "This feature requires writing to external storage permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", mCurrentPhotoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a REQUEST_CAMERA result with RESULT_OK is acted on. A cancelled capture and the
        // share chooser's request code 1 fall through with no effect.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case REQUEST_CAMERA :
                    onCaptureImageResult();
                    break;
            }
        }
    }
    /**
     * Stores a newly captured photo as a PNG at quality 100. It uses the same directory and
     * external flag as the loader and deleteRecordingModel, so names resolve to the same files. It
     * then inserts an image record with empty notes and the recording id as its foreign id, and
     * shows a thumbnail whose tap opens the notes popup.
     */
    private void addImage(Bitmap bitmap){
        // Names follow "<recording id>_snapshotFile<n>.png", where n is the number of images the
        // recording has so far. Recording 7 with 3 stored images gives "7_snapshotFile3.png".
        final String fileName = model.getRecordingId()+"_"+"snapshotFile"+recordingImages.size()+".png";
        new LoadSaveBitmap(getContext())
                .setExternal(false)
                .setDirectory("SnapShotRecords")
                .setFileName(fileName)
                .save(bitmap, 100);

        // This local name hides the field, which is why the recording is reached through
        // this.model below.
        final RecordingImageModel model = new RecordingImageModel();
        model.setNotes("");
        model.setFileName(fileName);
        model.setForiegnId(this.model.getRecordingId());
        model.setDate();

        // The object returned by addImageRecord is what the list and the click handler keep, so
        // note edits made in showImagePopup go through that object.
        final RecordingImageModel savedModel = Helper.db.addImageRecord(model);
        // Adding to the list here also raises the count used in the next file name.
        recordingImages.add(savedModel);
        View child = View.inflate(getContext(), R.layout.view_imageview, null);
        ImageView img = (ImageView) child.findViewById(R.id.view_image);
        img.setImageBitmap(bitmap);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,10,0);
        child.setLayoutParams(params);

        final Bitmap b = bitmap;
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePopup(b, savedModel);
            }
        });
        // Inserting at childCount-1 puts each thumbnail just before the layout's last child, which
        // stays at the end. For an empty layout the index is -1, which addView treats as an
        // append.
        imageLayout.addView(child ,imageLayout.getChildCount()-1);
    }
    private void addImage(final RecordingImageModel imageModel){
        String fileName = imageModel.getFileName();
        // A stored name must have at least five characters, or no view is added for the record.
        if(fileName.length()<5)return;
        // The file is decoded on the UI thread, one per stored record. The click handler keeps the
        // same bitmap, so the popup shows the image already loaded.
        final Bitmap bitmap = new LoadSaveBitmap(getContext())
                .setExternal(false)
                .setDirectory("SnapShotRecords")
                .setFileName(fileName)
                .loadBitmap();
        View child = View.inflate(getContext(), R.layout.view_imageview, null);
        ImageView img = (ImageView) child.findViewById(R.id.view_image);
        img.setImageBitmap(bitmap);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePopup(bitmap, imageModel);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,10,0);
        child.setLayoutParams(params);
        imageLayout.addView(child ,imageLayout.getChildCount()-1);
    }

    /**
     * Opens a dialog for one image record, with the record's date as its header and its notes in
     * an editor that saves to the record on Done. Tapping outside does not close it, but the back
     * key and the close icon do.
     */
    private void showImagePopup(Bitmap bitmap, final RecordingImageModel model){
        View layout = View.inflate(getContext(), R.layout.dialog_imagenotespopup, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Swaps the default window background for a transparent one, so only the inflated layout
        // is drawn.
        if(dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView header = (TextView) layout.findViewById(R.id.dialogHistory_headerText);
        RoundedImageView img = (RoundedImageView) layout.findViewById(R.id.dialogHistory_image);
        final EditText notes = (EditText) layout.findViewById(R.id.dialogHistory_notes);
        ImageView closeBtn = (ImageView) layout.findViewById(R.id.dialogHistory_closeBtn);

        header.setText(model.getDate());
        notes.setText(model.getNotes());
        img.setImageBitmap(bitmap);

        notes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    model.setNotes(notes.getText().toString());
                    Helper.db.updateImageRecord(model);

                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Starts the camera flow. Storage permission comes first; when it is missing, the method
     * returns after asking, and onRequestPermissionsResult calls it again on a grant. A camera
     * activity must then exist and a temporary file must be created, or the method stops silently.
     * The camera writes its image to that file through a content URI, and the result arrives in
     * onActivityResult.
     */
    private void takePhoto(){
        if(!checkPermission())return;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must equal the one declared for the FileProvider, and the file
                // must lie in a path that provider exposes; otherwise getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getContext(),
                        "com.draverio.icelsius2.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                try {
                    startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                }catch(Exception e){
                    Toast.makeText(getContext(), "Failed to start the camera application. This feature may not work on this device!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned at once. From API
     * 23 on, a missing storage grant starts a request tagged with the camera code and returns
     * false.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_CAMERA);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Decoding runs on the thread pool, and the result is added back on the UI thread in the
     * task's onPostExecute.
     */
    private void onCaptureImageResult() {
        new LoadBitmapFromCapturedImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Reads the photo at mCurrentPhotoPath in two passes: the first reads only the bounds, the
     * second decodes a subsampled bitmap aimed near 250 by 320 pixels.
     */
    private class LoadBitmapFromCapturedImage extends AsyncTask<Void , Void, Bitmap>{
        int targetW = 250;
        int targetH = 320;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try{
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Integer division takes the smaller whole ratio, so neither side drops below its
                // target. A 4000 by 3000 photo gives min(16, 9) = 9. A photo narrower than 250 or
                // shorter than 320 gives 0, which the decoder treats as 1, a full-size decode.
                int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;

                return BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
            }catch(Exception e){
                e.getMessage();
                return null;
            }
        }

        /**
         * Runs on the UI thread. The scaled bitmap is stored through addImage, then the full-size
         * temporary file is deleted, so only the copy in SnapShotRecords remains.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            addImage(bitmap);
            File f = new File(mCurrentPhotoPath);
            f.delete();

        }
    }
    /**
     * Creates an empty .jpg with a unique name in the app's own external Pictures directory.
     * createTempFile adds generated characters after the timestamp prefix, so two captures in the
     * same second still get separate files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timeStamp = dateFormat.format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // This field is the only link between takePhoto and the camera result. It must be set
        // before startActivityForResult, and LoadBitmapFromCapturedImage reads it. The saved
        // state keeps it for a fragment recreated while the camera is open.
        mCurrentPhotoPath = image.getAbsolutePath();
        Log.e("Filepath", mCurrentPhotoPath);
        return image;
    }



    /**
     * The record is deleted only through the positive button; cancel and back just close the
     * dialog.
     */
    private void deleteRecordPopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Do you want to delete this record!");
        builder.setTitle(getString(R.string.app_name));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRecordingModel();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Removes the database rows first, then the image files, then calls the host. The host
     * activity must be MainActivity, or the cast at the end throws a ClassCastException.
     */
    private void deleteRecordingModel(){
        // Image records go first; deleteRecordingModel removes the samples before the recording.
        Helper.db.deleteAllImageRecords(model.getRecordingId());
        Helper.db.deleteRecordingModel(model.getRecordingId());

        // Image files are removed by the names in recordingImages, the list loaded in
        // onCreateView plus the photos taken since.
        for(RecordingImageModel m : recordingImages){
            new LoadSaveBitmap(getContext())
                    .setExternal(false)
                    .setDirectory("SnapShotRecords")
                    .setFileName(m.getFileName())
                    .deleteFile();
        }
        ((MainActivity)getActivity()).performDeleteAction();
    }

    /**
     * Rebuilds the chart from every stored sample of the recording. Styling comes first, then one
     * line for temperature 1 and, for dual recordings, a second line for temperature 2, both on
     * the left axis. Each entry carries its sample time as EntryTime data, so the x formatter can
     * label positions with clock times.
     */
    private void updateGraph(){
        List<HistoryDataModel> records = Helper.db.getAllRecordingData(model.getRecordingId());
        LineData data = new LineData();
        data.setDrawValues(false);
        // The empty data object is attached before the sets are filled. notifyDataSetChanged at
        // the end makes the chart recompute from the filled data.
        graphView.setData(data);
        Legend l = graphView.getLegend();
        l.setEnabled(false);
        graphView.setGridBackgroundColor(Color.DKGRAY);
        Description description = new Description();
        description.setText("");
        graphView.setDescription(description);
        // Only horizontal zoom is allowed; the y range is set by updateYAxisLabels.
        graphView.setScaleYEnabled(false);

        XAxis xl = graphView.getXAxis();
        xl.setTextColor(Color.BLACK);
        xl.setDrawGridLines(true);
        xl.setAvoidFirstLastClipping(false);
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawLabels(true);
        xl.setLabelCount(3);
        xl.setValueFormatter(new IAxisValueFormatter() {
            // One formatter serves every label, so the SimpleDateFormat is built only once.
            // HH:mm:ss shows the time of day in the default zone and leaves out the date.
            private final SimpleDateFormat dateFormat  = new SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault());
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The axis value is an x position from updateGraph, cast back to an entry index.
                // Set 0 is tried first, and set 1 only when set 0 has no entry at that
                // index. Any failed lookup or cast leaves the EntryTime default, so the label
                // shows the current time.
                int index = (int)value;
                EntryTime time = new EntryTime();
                try {
                    if(graphView.getData() != null && graphView.getData().getDataSetCount() > 0) {
                        if (graphView.getData().getDataSetByIndex(0).getEntryCount() > index) {
                            Entry entry =  graphView.getData().getDataSetByIndex(0).getEntryForIndex(index);
                            time = (EntryTime) entry.getData();
                        } else
                        if (graphView.getData().getDataSetCount() > 1 &&
                                graphView.getData().getDataSetByIndex(1).getEntryCount() > index) {
                            Entry entry =  graphView.getData().getDataSetByIndex(1).getEntryForIndex(index);
                            time = (EntryTime) entry.getData();
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
                return dateFormat.format(new Date(time.getTime()));
            }
        });

        YAxis leftAxis = graphView.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(true);
        // With force set to true, exactly six evenly spaced labels run from the axis minimum to
        // its maximum.
        leftAxis.setLabelCount(6, true);

        YAxis rightAxis = graphView.getAxisRight();
        rightAxis.setEnabled(false);

        // A newly built LineData has no sets, so this lookup returns null and createSet supplies
        // set 0. The same holds for set 1 below.
        ILineDataSet dataSet = data.getDataSetByIndex(0);
        if(dataSet == null){
            dataSet = createSet(0);
        }
        data.addDataSet(dataSet);
        for(int i=0;i<records.size(); i++){
            // Readings not above -320 are left out. Set 0 and set 1 can therefore hold different
            // counts, and an entry's x need not match its index in records.
            if(records.get(i).getTemperature1()>-320){
                // x is the set's current entry count, so it equals the entry's position in its own
                // set, and the axis formatter depends on that to map an x value back to an entry.
                // The sample time is already in ms.
                data.addEntry(new Entry(dataSet.getEntryCount(), records.get(i).getTemperature1(), null, new EntryTime(records.get(i).getTime())) , 0);
            }
        }

        // Only dual recordings get the second line, and set index 1 carries temperature 2.
        if(model.isDual()){
            dataSet = data.getDataSetByIndex(1);
            if(dataSet == null){
                dataSet = createSet(1);
            }
            data.addDataSet(dataSet);
            for(int i=0;i<records.size(); i++){
                if(records.get(i).getTemperature2()>-320){
                    data.addEntry(new Entry(dataSet.getEntryCount(), records.get(i).getTemperature2(), null, new EntryTime(records.get(i).getTime())) , 1);
                }
            }
        }
        // The y limits are set after all entries exist, because they depend on the overall minimum
        // and maximum of the data.
        updateYAxisLabels(data);
        graphView.setMaxVisibleValueCount(0);
        graphView.notifyDataSetChanged();
        // The cap is the entry count summed over both sets. That is never less than either set's x
        // span, so no line is cut off by the visible range limit.
        graphView.setVisibleXRangeMaximum(data.getEntryCount());
        graphView.setMaxVisibleValueCount(data.getEntryCount());
    }
    /**
     * Builds a plain line set on the left axis: set 0 in holo blue, any other index in the second
     * joyful color. It has no circles, fill or highlight lines, and its value text is transparent.
     * The label is "Probe" + index + "1", so index 0 gives Probe01 and index 1 gives Probe11; the
     * legend is disabled, so the label is not shown.
     */
    private LineDataSet createSet(int index){
        LineDataSet set = new LineDataSet(null, "Probe"+index+"1");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(index == 0 ? ColorTemplate.getHoloBlue() : ColorTemplate.JOYFUL_COLORS[1]);
        set.setDrawCircles(false);
        set.setDrawFilled(false);
        set.setMode(LineDataSet.Mode.LINEAR);
        set.setDrawHighlightIndicators(false);
        set.setValueTextColor(Color.TRANSPARENT);
        set.setLineWidth(2f);
        return set;
    }

    /**
     * Keeps the left axis at least 10 units tall by padding a narrower data range equally above
     * and below. For example, a minimum of 20 and a maximum of 24 give a spread of 4, padding of 6
     * and limits of 17 to 27. A spread of 10 or more resets both limits, so the chart takes them
     * from the data.
     */
    private void updateYAxisLabels(LineData data){
        if(data.getYMax() - data.getYMin() < 10){
            YAxis leftAxis = graphView.getAxisLeft();
            float minRangeDiff = 10 - (data.getYMax() - data.getYMin());
            float yAxisHigh = (data.getYMax() + (minRangeDiff/2));
            float yAxisLow  = (data.getYMin() - (minRangeDiff/2));
            leftAxis.setAxisMaximum(yAxisHigh);
            leftAxis.setAxisMinimum(yAxisLow);
        }else{
            YAxis leftAxis = graphView.getAxisLeft();
            leftAxis.resetAxisMaximum();
            leftAxis.resetAxisMinimum();
        }
    }

    /**
     * A sample time in epoch milliseconds, attached to each chart Entry. The no-argument form
     * stamps the current time and is the x formatter's fallback.
     */
    private class EntryTime{
        private long time;
        EntryTime(){
            time = new Date().getTime();
        }
        EntryTime(long millis){
            this.time = millis;
        }
        public long getTime(){
            return time;
        }
    }

    /**
     * Writes a one-table PDF summary of the recording. onPreExecute, on the UI thread, gathers the
     * headers, samples and statistics. doInBackground lays out the title, date, product name,
     * start, end, duration and each sensor's minimum, maximum, average and standard deviation,
     * then writes the file. onPostExecute reports the path, or a failure when fName was cleared.
     */
    private class GenerateDetailedReport extends AsyncTask<Void, Void, Void> {
        /**
         * Sizes in points: 28 bold for the title, 13 bold for headings and times, 9 bold for the
         * statistic lines, and 13 normal for the date and page numbers.
         */
        Font fontTitle = new Font(Font.FontFamily.TIMES_ROMAN, 28, Font.BOLD);
        Font fontH1 = new Font(Font.FontFamily.TIMES_ROMAN, 13, Font.BOLD);
        Font fonth2 = new Font(Font.FontFamily.TIMES_ROMAN, 9, Font.BOLD);
        Font fonth3 = new Font(Font.FontFamily.TIMES_ROMAN, 13, Font.NORMAL);
        private HistoryRecordingModel recordingDataModel;
        private Document myDocument;
        /**
         * Path of the written PDF, or null after any failure in doInBackground; onPostExecute
         * picks its toast text from this.
         */
        private String fName = "";
        private PdfPTable table;
        /**
         * Filled by calculateAverage. The second-sensor figures stay at 0 for recordings that are
         * not dual.
         */
        private float lowTemp1 = 0, highTemp1 = 0, lowTemp2 = 0, highTemp2 = 0;
        private float averageTemp1, averageTemp2, standardDeviation1, standardDeviation2;
        private List<HistoryDataModel> records;
        private String valueHeader1, valueHeader2, value1Unit, value2Unit;

        /**
         * Decoded once per report, then added again at each page start by MyFooter.
         */
        private Image companyLogo;

        @Override
        protected void onPreExecute() {
            recordingDataModel = model;
            updateValueHeaders();
            records = Helper.db.getAllRecordingData(recordingDataModel.getRecordingId());

            calculateAverage();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Create the folder.
            String root = Environment.getExternalStorageDirectory().toString();
            // Reports go to iCelsius/Reports/Records under the shared external storage root, and
            // mkdirs leaves an existing folder as it is.
            File folder = new File(root +"/"+"iCelsius/Reports/Records");
            folder.mkdirs();
            Calendar cal=Calendar.getInstance();

            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String timeStr=sdf.format(cal.getTime());
            long now = new Date().getTime();
            // The file name is a 12-hour hhmmss time, a space and a yyyy-MM-dd date, and hh has no
            // AM or PM marker. Reports made twelve hours apart on the same date therefore share a
            // name, and FileOutputStream overwrites the earlier file.
            String timeStamp = DateFormat.format("hhmmss", now).toString();

            File file = new File(folder.toString(), timeStamp + " " + timeStr + ".pdf");
            fName = file.toString();

            // The page is 750 by 1000 points. PDF y counts up from the bottom, so the logo's y of
            // 880 puts it near the top edge.
            myDocument = new Document(new Rectangle(750, 1000));
            myDocument.addAuthor("ExampleVendor");
            myDocument.addCreator("ExampleVendor");
            myDocument.addCreationDate();
            try {
                AssetManager assetManager = getActivity().getAssets();
                InputStream istr = assetManager.open("Draverio-logo.png");
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] bitmapData = stream.toByteArray();
                companyLogo = Image.getInstance(bitmapData);
                companyLogo.setAbsolutePosition(0, 880);
                companyLogo.scalePercent(50f);
                // The page event is registered before open(), so it is already in place when the
                // first page starts.
                PdfWriter writer = PdfWriter.getInstance(myDocument, new FileOutputStream(file));
                writer.setPageEvent(new MyFooter());
                myDocument.open();
                // Two columns of equal relative width. setTotalWidth gives the table's width in
                // points.
                table  = new PdfPTable(new float[]{25, 25});
                table.setTotalWidth(880f);

                // report title
                PdfPCell title = new PdfPCell(new Phrase("Record Report", fontTitle));
                title.setHorizontalAlignment(Element.ALIGN_LEFT);
                title.setBorderColor(BaseColor.BLACK);
                title.setColspan(1);
                title.setBorder(Rectangle.NO_BORDER);
                title.setPaddingTop(70f);
                title.setPaddingBottom(10f);
                table.addCell(title);

                //create date Cell
                String date = java.text.DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                PdfPCell dateCell = new PdfPCell(new Phrase(date, fonth3));
                dateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                dateCell.setColspan(1);
                dateCell.setPaddingTop(86f);
                dateCell.setPaddingBottom(4f);
                dateCell.setBorder(Rectangle.NO_BORDER);
                table.addCell(dateCell);

                //header end
                PdfPCell headerEnd = new PdfPCell();
                headerEnd.setBackgroundColor(BaseColor.BLACK);
                headerEnd.setColspan(2);
                headerEnd.setPaddingBottom(0.25f);
                headerEnd.setBorder(Rectangle.NO_BORDER);
                table.addCell(headerEnd);

                PdfPCell spacerCell = new PdfPCell();
                spacerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                spacerCell.setBorder(Rectangle.NO_BORDER);
                spacerCell.setPaddingBottom(30f);
                spacerCell.setColspan(2);
                table.addCell(spacerCell);

                //product name
                PdfPCell productName = new PdfPCell(new Phrase(recordingDataModel.getProductName(), fontH1));
                productName.setBorder(Rectangle.NO_BORDER);
                productName.setColspan(2);
                productName.setHorizontalAlignment(Element.ALIGN_LEFT);
                productName.setPaddingTop(10f);
                productName.setPaddingBottom(15f);
                table.addCell(productName);

                //recording start
                long start = recordingDataModel.getStartTime();

                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss MM-dd-yyyy", Locale.getDefault());
                String strStartTime = "Started : " + simpleDateFormat.format(new Date(start));
                PdfPCell startTime = new PdfPCell(new Phrase(strStartTime, fontH1));
                startTime.setBorder(Rectangle.NO_BORDER);
                startTime.setColspan(2);
                startTime.setHorizontalAlignment(Element.ALIGN_LEFT);
                startTime.setPaddingBottom(15f);
                table.addCell(startTime);

                //recording end
                long end = recordingDataModel.getEndTime();
                String strEndTime = "Ended  : " + simpleDateFormat.format(new Date(end));
                PdfPCell endTime = new PdfPCell(new Phrase(strEndTime, fontH1));
                endTime.setBorder(Rectangle.NO_BORDER);
                endTime.setColspan(2);
                endTime.setHorizontalAlignment(Element.ALIGN_LEFT);
                endTime.setPaddingBottom(15f);
                table.addCell(endTime);

                // Start and end are epoch milliseconds, so the difference is divided by 1000
                // before it is split. For 3,725,000 ms the duration is 3725 s, which gives hour 1,
                // minute 2 and second 5, shown as 01:02:05; an hour count of 100 or more keeps all
                // its digits.
                long duration   = (end - start)/1000;
                long second = (duration) % 60;
                long minute = (duration / 60) % 60;
                long hour = duration / (60 * 60);
                String strDuration = (String.valueOf(hour).length()>1 ? String.valueOf(hour) : "0" + String.valueOf(hour)) +
                        ":" + (String.valueOf(minute).length()>1 ? String.valueOf(minute) : "0" + String.valueOf(minute)) +
                        ":" + (String.valueOf(second).length()>1 ? String.valueOf(second) : "0" + String.valueOf(second));
                strDuration = "Duration : " + strDuration;
                PdfPCell durationCell = new PdfPCell(new Phrase(strDuration, fontH1));
                durationCell.setBorder(Rectangle.NO_BORDER);
                durationCell.setColspan(2);
                durationCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                durationCell.setPaddingBottom(15f);
                table.addCell(durationCell);

                //sensor1
                PdfPCell sensor1 = new PdfPCell(new Phrase(valueHeader1, fontH1));
                sensor1.setBorder(Rectangle.NO_BORDER);
                sensor1.setColspan(2);
                sensor1.setHorizontalAlignment(Element.ALIGN_LEFT);
                sensor1.setPaddingBottom(3f);
                table.addCell(sensor1);

                Log.e("Unit", value1Unit);
                // Runs of spaces inside the strings are the only gaps between the four figures on
                // the line.
                String strSensor1 =   "Min: " + lowTemp1 + " " + value1Unit +
                        "                           Max: " + highTemp1 + " " + value1Unit +
                        "                           Average: " + averageTemp1 + " " + value1Unit +
                        "                           Std dev: " + standardDeviation1 + " " + value1Unit;
                PdfPCell values1 = new PdfPCell(new Phrase(strSensor1, fonth2));
                values1.setBorder(Rectangle.NO_BORDER);
                values1.setColspan(2);
                values1.setHorizontalAlignment(Element.ALIGN_LEFT);
                values1.setPaddingBottom(15f);
                table.addCell(values1);

                //sensor2

                if(recordingDataModel.isDual()) {
                    PdfPCell sensor2 = new PdfPCell(new Phrase(valueHeader2, fontH1));
                    sensor2.setBorder(Rectangle.NO_BORDER);
                    sensor2.setColspan(2);
                    sensor2.setHorizontalAlignment(Element.ALIGN_LEFT);
                    sensor2.setPaddingBottom(3f);
                    table.addCell(sensor2);

                    Log.e("Unit", value2Unit);
                    String strSensor2 = "Min: " + lowTemp2 + " " + value2Unit +
                            "                           Max: " + highTemp2 + " " + value2Unit +
                            "                            Average: " + averageTemp2 + " " + value2Unit +
                            "                            Std dev: " + standardDeviation2 + " " + value2Unit;
                    PdfPCell values2 = new PdfPCell(new Phrase(strSensor2, fonth2));
                    values2.setBorder(Rectangle.NO_BORDER);
                    values2.setColspan(2);
                    values2.setHorizontalAlignment(Element.ALIGN_LEFT);
                    values2.setPaddingBottom(15f);
                    table.addCell(values2);
                }

                myDocument.add(table);
                myDocument.close();
                // Registers the new file with the media scanner so other apps can find it.
                MediaScannerConnection.scanFile(getContext(), new String[]{file.toString()}, new String[]{"text/plain"}, null);
            } catch (Exception e) {
                // Any failure, from a missing logo asset to a write error, clears fName, so the
                // user sees the failure toast.
                fName = null;
            }
            return null;
        }

        /**
         * Decorates each page as it starts: a large light gray watermark at 10% opacity under the
         * content, the logo, and a page number near the lower right corner.
         */
        class MyFooter extends PdfPageEventHelper {
            Phrase pageNumber, waterMark;
            private int pageCounter = 1;
            public MyFooter() {
                waterMark = new Phrase("iCelsius", new Font(Font.FontFamily.HELVETICA, 220f, Font.BOLD, BaseColor.LIGHT_GRAY));
            }

            @Override
            public void onStartPage(PdfWriter writer, Document document) {
                PdfContentByte under = writer.getDirectContentUnder();
                PdfGState gs1 = new PdfGState();
                gs1.setFillOpacity(0.10f);
                under.setGState(gs1);
                // Centered at (390, 500), near the middle of the 750 by 1000 page, and turned 50
                // degrees.
                ColumnText.showTextAligned(under, Element.ALIGN_CENTER, waterMark, 390f, 500f, 50);
                try {
                    // The logo has an absolute position, so adding it places it at (0, 880) on
                    // every page instead of in the text flow.
                    myDocument.add(companyLogo);
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
                // Opacity goes back to full before the page number is drawn, so the number is not
                // faded like the watermark.
                gs1.setFillOpacity(1.0f);
                under.setGState(gs1);
                // pageCounter counts pages from 1 and advances once per page start.
                pageNumber = new Phrase(String.valueOf(pageCounter++), fonth3);
                ColumnText.showTextAligned(under, Element.ALIGN_BOTTOM, pageNumber, 700, 40, 0);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A screen left while the report was built has no context to show the outcome in.
            if(!isAdded()) return;
            Toast.makeText(getContext(), fName != null ? "Report generated and saved in "+fName : "Report could not be generated", Toast.LENGTH_SHORT).show();
        }

        private float round(float value){
            // Rounds half up to one decimal: 23.456 becomes 234.56, which rounds to 235 and gives
            // 23.5.
            return (float)Math.round(value * 10) / 10;
        }

        /**
         * Runs in onPreExecute over all samples, and unlike the chart it filters out no reading.
         * Each value is rounded to one decimal before it enters the minimum, maximum, sum and
         * deviation arrays, and the average and deviation are rounded again at the end.
         */
        private void calculateAverage() {
            float totalTemp1 = 0;
            float totalTemp2 = 0;

            int i=0;
            float[] temps1 = new float[records.size()];
            float[] temps2 = new float[records.size()];

            // The minimum and maximum start from the first sample rather than the field defaults
            // of 0, so an all-positive or all-negative series gets its true extremes. With no
            // samples they stay 0.
            if(records.size() > 0){
                lowTemp1  = round(records.get(0).getTemperature1());
                highTemp1 = round(records.get(0).getTemperature1());
                if(recordingDataModel.isDual()){
                    lowTemp2 = round(records.get(0).getTemperature2());
                    highTemp2 = round(records.get(0).getTemperature2());
                }
            }

            for (HistoryDataModel g : records) {
                float temp = round(g.getTemperature1());
                lowTemp1 = (lowTemp1 > temp) ? temp : lowTemp1;
                highTemp1 = (highTemp1 < temp) ? temp : highTemp1;

                temps1[i] = temp;
                totalTemp1 += temp;
                if(recordingDataModel.isDual()) {
                    temp = round(g.getTemperature2());
                    lowTemp2 = (lowTemp2 > temp) ? temp : lowTemp2;
                    highTemp2 = (highTemp2 < temp) ? temp : highTemp2;

                    temps2[i] = temp;
                    totalTemp2 += temp;
                }
                i++;
            }

            // With no samples this is 0/0, which is NaN. Math.round turns NaN into 0, so the
            // report shows 0 for the average and the deviation.
            averageTemp1 = round(totalTemp1 / records.size());
            StdDeviation deviation1 = new StdDeviation(temps1);

            standardDeviation1 = round(deviation1.getStdDev());

            if(recordingDataModel.isDual()){
                averageTemp2 = round(totalTemp2 / records.size());
                StdDeviation deviation2 = new StdDeviation(temps2);
                standardDeviation2 = round(deviation2.getStdDev());
            }
        }

        /**
         * Sample standard deviation: the squared distances from the mean are summed, divided by
         * n-1, and square-rooted. For 20, 22 and 24 the mean is 22, the squares sum to 8, the
         * variance is 4 and the result is 2. A single sample divides 0 by 0 and gives NaN, which
         * round then reports as 0.
         */
        private class StdDeviation {
            float[] data;
            int size;

            public StdDeviation(float[] data) {
                this.data = data;
                size = data.length;
            }

            float getMean() {
                float sum = 0.0f;
                for (float a : data)
                    sum += a;
                return sum / size;
            }

            // sample variance
            float getVariance() {
                float mean = getMean();
                float temp = 0;
                for (float a : data)
                    temp += (mean - a) * (mean - a);
                return temp / (size - 1);
            }

            float getStdDev() {
                return (float) Math.sqrt(getVariance());
            }
        }

        /**
         * Both units start as the centigrade string. The probe id then clears the second sensor's
         * header and unit, renames the second sensor, or relabels the first, and any id not listed
         * labels both sensors Temperature.
         */
        private void updateValueHeaders(){
            value1Unit = getActivity().getString(R.string.centigrade);
            value2Unit = getActivity().getString(R.string.centigrade);
            switch (recordingDataModel.getProbeId()){
                case 100:
                case 101:
                case 103:
                case 104:
                case 106:
                case 107:
                case 111:
                case 112:
                case 116:
                    valueHeader2 = "";
                    value2Unit   = "";
                    break;
                case 102:
                    valueHeader2 = "Humidity";
                    value2Unit   = "%";
                    break;
                case 113:
                    valueHeader1 = "Wetness";
                    value1Unit   = "%";
                    value2Unit   = "";
                    break;
                default:
                    valueHeader1 = "Temperature";
                    valueHeader2 = "Temperature";
                    break;
            }
        }
    }

    /**
     * Returns true when writing to external storage is already allowed, or when the platform
     * predates runtime permissions. Otherwise it asks for the permission and returns false,
     * showing an explanation dialog first when the system says one is due. The answer arrives in
     * onRequestPermissionsResult under requestCode.
     */
    private boolean checkForPermission(final int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation before requesting the permission again
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                    alertBuilder.setTitle("Permission required");
                    alertBuilder.setMessage("This app needs the location permission, please allow to use Location functionality");
                    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request permission
                            requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                    });
                    final AlertDialog dialog = alertBuilder.create();
                    dialog.show();
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
                return false;
            }else{
                return true;
            }
        } else {
            // Runtime permissions are not needed below M
            return true;
        }
    }

    /**
     * Offers three actions, and each one closes the dialog and captures the current screen through
     * ShareAsyncTask. Saving writes a dated file to the iCelsius folder and shows a toast; the
     * other two write a fixed-name screenshot and pass it to share with a package filter.
     */
    private void openShareDialog(){
        View layout = View.inflate(getContext(), R.layout.dialog_share, null);
        TextView saveInLib   = (TextView) layout.findViewById(R.id.shareDialog_saveInLibrary);
        TextView sendByEmail = (TextView) layout.findViewById(R.id.shareDialog_sendByEmail);
        TextView facebook     = (TextView) layout.findViewById(R.id.shareDialog_facebook);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width of 100 is in pixels, so the dialog's physical width depends on screen
            // density.
            dialog.getWindow().setLayout(100,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCanceledOnTouchOutside(false);

        saveInLib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is dd-MM-yyyy, an underscore, then a 12-hour hhmmss. Saves in the same
                // second, or twelve hours apart on the same date, get the same name, and the later
                // file replaces the earlier.
                CharSequence date = DateFormat.format("hhmmss", new Date().getTime());
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                String formattedDate = sdf.format(cal.getTime());
                ShareAsyncTask task = new ShareAsyncTask();
                dialog.dismiss();
                // The second argument "true" tells the task to show a toast with the save outcome.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, formattedDate+"_"+ date + ".png", "true");
            }
        });

        sendByEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareAsyncTask task = new ShareAsyncTask();
                String filePath = "";
                try {
                    // get() blocks the UI thread until doInBackground has written the screenshot
                    // and returns the folder path.
                    String[] str = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "iCelsius_Screenshot" + ".jpeg", "false").get();
                    // Only index 0 of the result is filled, with the folder path, and it is
                    // returned even when the write failed.
                    filePath = str[0];
                }catch(Exception e){}
                dialog.dismiss();

                // The URI points at the fixed-name screenshot just written, and each share
                // overwrites the previous file.
                Uri imageUri = Uri.parse("file://" + new File(filePath+"/iCelsius_Screenshot.jpeg"));
                share("gmail", imageUri, "This image was generated by the "+ Html.fromHtml("<html><a href=\"hhtp://www.app-site.example/\">iCelsius</a></html>")+" application.", filePath);
            }
        });


        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareAsyncTask task = new ShareAsyncTask();
                String filePath = "";
                try {
                    String[] str = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "iCelsius_Screenshot" + ".jpeg", "false").get();
                    filePath = str[0];
                }catch(Exception e){}
                dialog.dismiss();
                Uri imageUri = Uri.parse("file://" + new File(filePath+"/iCelsius_Screenshot.jpeg"));
                // If no installed app matches this filter, share deletes the screenshot and shows
                // an install hint.
                share("facebook", imageUri, "iCelsius", filePath);
            }
        });

        dialog.setContentView(layout);
        dialog.show();
    }
    /**
     * Takes a screenshot of the activity on the UI thread, writes it on a pool thread and returns
     * the folder path. params[0] is the file name, and params[1] is "true" when the task should
     * show a toast with the outcome.
     */
    private class ShareAsyncTask extends AsyncTask<String, Void, String[]>{
        private Bitmap bitmap;

        @Override
        protected String[] doInBackground(final String... params) {
            final String[] retParam = new String[2];

            // The screenshot taken in onPreExecute is written before the target folder is returned,
            // so a share that waits for this task finds the file
            String root = Environment.getExternalStorageDirectory().toString();
            boolean isImageSaved = true;
            try {
                File myDir = new File(root + "/iCelsius");
                myDir.mkdirs();

                String fname = params[0];
                File file = new File(myDir, fname);
                // createNewFile does nothing when the file already exists; FileOutputStream then
                // truncates it, so an existing name is overwritten.
                file.createNewFile();
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 50 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                out.flush();
                out.close();

                MediaScannerConnection.scanFile(getContext(),
                        new String[]{file.getPath()},
                        new String[]{"image/png"}, null);

            } catch (Exception e) {
                e.printStackTrace();
                isImageSaved = false;
            }

            // A toast must be shown on the UI thread, so this background method posts it through
            // runOnUiThread.
            if(params[1].equals("true")) {
                if (isImageSaved) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Image saved in " + root + "/iCelsius folder", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Image could not be saved. Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            retParam[0] = Environment.getExternalStorageDirectory().toString() + "/iCelsius";
            return retParam;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The screen is drawn here, on the UI thread.
            View v1 = getActivity().getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
        }

        @Override
        protected void onPostExecute(String[] s) {
            super.onPostExecute(s);
        }
    }
    /**
     * Lists each activity that accepts an image/jpeg ACTION_SEND and keeps those whose lowercased
     * package or activity name contains ShareName, so ShareName must be lowercase. Each match
     * becomes an explicit intent with a subject, text and the image stream. The first match is the
     * chooser's main intent and the rest are added as extra choices.
     */
    private void share(final String ShareName, Uri imageUri, final String subject, final String filePath){
        try {
            List<Intent> targetShareIntents=new ArrayList<Intent>();
            Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            List<ResolveInfo> resInfos=getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
            if(!resInfos.isEmpty()){
                for(ResolveInfo resInfo : resInfos){
                    Intent intent     = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    String packageName = resInfo.activityInfo.packageName;
                    String name = resInfo.activityInfo.name;
                    if(packageName.toLowerCase().contains(ShareName) || name.toLowerCase().contains(ShareName)){
                        intent.putExtra(Intent.EXTRA_SUBJECT, "iCelsius");
                        intent.putExtra(Intent.EXTRA_TEXT, subject);
                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        intent.setPackage(packageName);
                        targetShareIntents.add(intent);
                    }
                }
                // With no matching app the list is empty, so remove(0) throws
                // IndexOutOfBoundsException and the catch below takes over. With no handler at
                // all, nothing is started.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                startActivityForResult(chooserIntent, 1);
            }
        } catch (Exception e) {
            // Only the "facebook" filter deletes the screenshot and shows an install hint on
            // failure; any other failure is only logged.
            if(ShareName.equals("facebook")) {
                Toast.makeText(getContext(), "Please install the Facebook App in order to use this feature.", Toast.LENGTH_SHORT).show();
                //delete image
                File file = new File(filePath+"/iCelsius_Screenshot.jpeg");
                boolean isFileDeleted = file.delete();

                Log.e("Deleted image", String.valueOf(isFileDeleted));
            }
            Log.v("VM","Exception while sending image on" + ShareName + " " + e.getMessage());
        }
    }
}
