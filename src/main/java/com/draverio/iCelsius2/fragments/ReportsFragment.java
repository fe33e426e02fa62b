/*
 * Lists the PDF report files kept in two folders on external storage under collapsible Library and
 * Records headers, and builds a new sensor report PDF into the Library folder. Once write
 * permission is held, both folders are created and read into two name lists, and each list's size
 * goes into its header title. Tapping a header expands rows built from its list or removes them.
 * Each row either opens its file through a PDF viewer chooser or, after confirmation, deletes it,
 * with listeners holding a position into the list. Creating a report runs a background task that
 * writes a paginated sensor table and then refreshes the Library list.
 */
package com.draverio.iCelsius2.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.datamodel.SensorDataModel;
import com.draverio.iCelsius2.utils.Constants;
import com.itextpdf.text.BadElementException;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The fragment is itself the click listener for the create button and both headers, so onClick
 * tells them apart by view id.
 */
public class ReportsFragment extends Fragment implements View.OnClickListener
{
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request made
     * by this fragment.
     */
    private final static int EXTERNAL_PERMISSION_CODE=23424;
    private TextView libraryTitleText, recordsTitleText;
    /**
     * Expansion state of each header: onClick flips it, and a finished report rebuilds the library
     * rows only while isLibraryShowing is true.
     */
    private boolean isLibraryShowing=false, isRecordingShowing=false;
    /**
     * Containers for the generated rows; each show method clears its container before filling it,
     * so rebuilding never doubles the rows.
     */
    private RelativeLayout libLayout, recordsLayout;
    // Empty until the folders are read, which waits for the write permission.
    private Vector<String> libraryVector = new Vector<String>();
    /**
     * Names of the PDF files in the Records folder; the rows refer to entries by their position in
     * this vector.
     */
    private Vector<String> recordingVector = new Vector<String>();
    /**
     * Replaced by setProgressDialog for each report, shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onCreateView and used by the report task, the dialogs and the toasts, including from
     * callbacks that run after the view was built.
     */
    private Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view= inflater.inflate(R.layout.fragment_report,container,false);
        view.findViewById(R.id.reports_createReport).setOnClickListener(this);
        context=getContext();
        libLayout=(RelativeLayout)view.findViewById(R.id.reports_libraryInnerLayout);
        recordsLayout=(RelativeLayout)view.findViewById(R.id.reports_recordingInnerLayout);
        recordsTitleText=(TextView)view.findViewById(R.id.reports_recordingReports);
        libraryTitleText=(TextView)view.findViewById(R.id.reports_libraryReports);
        recordsTitleText.setOnClickListener(this);
        libraryTitleText.setOnClickListener(this);
        // Without permission a request is started instead, and the folders are read later from
        // onRequestPermissionsResult; until then both vectors stay empty.
        if(checkForPermission())
            initializeReportFolders();
        return view;
    }

    /**
     * Builds a fresh spinner dialog; with both cancel flags off, neither the back key nor a tap
     * outside can close it before the task ends.
     */
    private void setProgressDialog()
    {
        progressDialog=new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Creating Sensor report...");
        progressDialog.setTitle("Reports");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * getDrawable(int) is deprecated on newer API levels, hence the suppression for the icon swaps
     * below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.reports_createReport :
                // Gated on the activity's own write check; the cast requires this fragment to be
                // hosted by MainActivity.
                if(((MainActivity)getActivity()).checkWritePermission())
                {
                    SensorReportPDFAsync sensorReportPDF = new SensorReportPDFAsync();
                    // Runs on the shared thread pool rather than the default serial executor, so
                    // it does not queue behind other AsyncTasks.
                    sensorReportPDF.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                }
                // Without write permission this falls through and toggles the library list
            case R.id.reports_libraryReports:
                // Expanding builds rows from the vector as it stands now, and the arrow turns down
                // to mark the open state.
                if (!isLibraryShowing)
                {
                    isLibraryShowing = true;
                    libraryTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_down_white), null);
                    showLibLayout();
                } else
                {
                    isLibraryShowing = false;
                    // Collapsing only drops the row views; libraryVector and the title count stay
                    // as they are.
                    libLayout.removeAllViews();
                    libraryTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_right_white), null);
                }
                break;
            case R.id.reports_recordingReports:
                // Same toggle as the library header, using recordingVector and recordsLayout.
                if (!isRecordingShowing)
                {
                    isRecordingShowing = true;
                    recordsTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_down_white), null);
                    showRecordLayout();
                } else
                {
                    isRecordingShowing = false;
                    recordsLayout.removeAllViews();
                    recordsTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_right_white), null);
                }
                break;
        }
    }

    /**
     * Non-static inner class, so it reaches the fragment's context, progressDialog and list
     * methods. A new instance is made per report because an AsyncTask runs only once.
     */
    private class SensorReportPDFAsync extends AsyncTask<Void,Void,String>
    {
        /**
         * Current page table; doInBackground replaces it with a fresh one at each page break.
         */
        PdfPTable table;
        /**
         * Decoded once per report, then added again on every page by MyFooter.
         */
        private Image companyLogo;
        private String fName = "";
        /**
         * Filled on the UI thread in onPreExecute and only read afterwards in doInBackground.
         */
        List<SensorDataModel> sensorDataModels = new ArrayList<>();
        /**
         * A field rather than a local so MyFooter can add the logo to the same document.
         */
        Document myDocument;
        /**
         * Sizes in points: 28 bold for the title, 13 bold for column headers, 9 bold for data
         * cells, 13 normal for the date and the page number.
         */
        Font fontTitle = new Font(Font.FontFamily.TIMES_ROMAN,28, Font.BOLD);
        Font fontH1 = new Font(Font.FontFamily.TIMES_ROMAN,13,Font.BOLD);
        Font fonth2 = new Font(Font.FontFamily.TIMES_ROMAN,9,Font.BOLD);
        Font fonth3 = new Font(Font.FontFamily.TIMES_ROMAN,13,Font.NORMAL);

        @Override
        protected void onPreExecute()
        {
            // The database read runs here on the UI thread before the background step starts, so
            // doInBackground never touches the database.
            sensorDataModels = Constants.db.getAllSensors();
            setProgressDialog();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Builds the same Library path that getLibraryReports lists later, so the new file
            // appears in that list.
            String extr = Environment.getExternalStorageDirectory().toString();
            File mFolder = new File(extr + "/iCelsius/Reports/Library");

            if (!mFolder.mkdirs()) Log.e("PDFCreator", "Failed creating directory");
            Calendar mCal = Calendar.getInstance();
            // Name pattern is SensorReport_<yyyy-MM-dd>_<hhmmss>.pdf; Locale.UK fixes how the date
            // part is formatted, independent of the device locale.
            String s = "SensorReport_" + new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(mCal.getTime())
                    + "_" + DateFormat.format("hhmmss", new Date().getTime()) + ".pdf";
            File pdfFile = new File(mFolder.toString(), s);
            // fName is set before anything that can throw, and is returned only once the file is
            // written.
            fName = pdfFile.toString();
            Log.e("path", fName);
            // Custom page 900 points wide and 1000 high; the logo at y=880 and the page number at
            // y=40 are placed against this size.
            Rectangle pageSize = new Rectangle(900,1000);
            myDocument = new Document(pageSize);
            myDocument.addAuthor("Draverio");
            myDocument.addCreator("Draverio");
            myDocument.addCreationDate();
            try
            {
                // The asset is decoded to a Bitmap and re-encoded as PNG bytes because
                // Image.getInstance here takes encoded image bytes; the quality value 100 has no
                // effect on lossless PNG.
                InputStream ims = context.getAssets().open("Draverio-logo.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                companyLogo = Image.getInstance(stream.toByteArray());
                // With an absolute position the image is drawn at that spot rather than in the
                // text flow, scaled to half its size.
                companyLogo.setAbsolutePosition(0,880);
                companyLogo.scalePercent(50);
                // The writer has to exist and carry the page event before open, so the very first
                // page also gets the watermark, logo and number.
                PdfWriter mWriter = PdfWriter.getInstance(myDocument,new FileOutputStream(pdfFile));
                mWriter.setPageEvent(new MyFooter());
                myDocument.open();

                // Nine relative widths summing to 42, one per column; for example Probe Name gets
                // 7/42 of the table width.
                float[] columnsWidth = new float[]{4,7,3,4,6,4,3,4,7};
                table = new PdfPTable(columnsWidth);
                table.setTotalWidth(800);

                // The title spans the first 7 columns and the date the last 2, together one full
                // row; the date therefore gets (4+7)/42 of the width.
                PdfPCell c1 = new PdfPCell(new Phrase("Sensor Report", fontTitle));
                c1.setHorizontalAlignment(Element.ALIGN_LEFT);
                c1.setBorderColor(BaseColor.BLACK);
                c1.setColspan(7);
                c1.setBorder(Rectangle.NO_BORDER);
                c1.setPaddingTop(70);
                c1.setPaddingBottom(10);
                table.addCell(c1);

                // Formatted once, so every continuation page shows the same timestamp as the
                // first.
                String date = java.text.DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                PdfPCell dateText=new PdfPCell(new Phrase(date,fonth3));
                dateText.setHorizontalAlignment(Element.ALIGN_RIGHT);
                dateText.setColspan(2);
                // The date uses 84 top padding against the title's 70, so its smaller text sits
                // lower inside the same row.
                dateText.setPaddingTop(84);
                dateText.setPaddingBottom(4);
                dateText.setBorder(Rectangle.NO_BORDER);
                table.addCell(dateText);

                // A black full-width cell with a 0.25 bottom padding works as a thin rule under
                // the title row.
                PdfPCell c2 = new PdfPCell();
                c2.setBackgroundColor(BaseColor.BLACK);
                c2.setColspan(9);
                c2.setPaddingBottom((float) 0.25);
                c2.setBorder(Rectangle.NO_BORDER);
                table.addCell(c2);

                // An empty full-width cell that adds 20 points of space before the column headers.
                PdfPCell gap=new PdfPCell();
                gap.setHorizontalAlignment(Element.ALIGN_CENTER);
                gap.setBorder(Rectangle.NO_BORDER);
                gap.setPaddingBottom(20);
                gap.setColspan(9);
                table.addCell(gap);

                // This order must match the order of the nine cells added for each sensor below,
                // or values land under the wrong heading.
                String[] column_name={"Sensor ID","Probe Name","Probe ID","Firmware","Mac Address",
                        "Battery Voltage","RSSI","Comm Mode", "SSID Connected"};
                for (String cName : column_name)
                {
                    PdfPCell cellTitle = new PdfPCell(new Phrase(cName, fontH1));
                    cellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cellTitle.setVerticalAlignment(Element.ALIGN_CENTER);
                    table.addCell(cellTitle);
                }

                // Marks the first row, holding the title and date, as the header row that iText
                // repeats if it splits this table over pages.
                table.setHeaderRows(1);
                // Index of the row that ends a page. Worked example with 70 sensors: breaks come
                // after i=30 and i=60, giving pages of 31, 30 and 9 rows, because the first break
                // row is itself included on page one.
                int pageEndIndex = 30;
                // With no sensors the loop is skipped and the table holds only the title, rule,
                // gap and column headers.
                for (int i = 0; i < sensorDataModels.size(); i++)
                {
                        SensorDataModel item = sensorDataModels.get(i);

                        // Serial number and probe id go through String.valueOf, so they print as
                        // text whatever their type.
                        PdfPCell id = new PdfPCell(new Phrase(String.valueOf(item.getSerialNumber()), fonth2));
                        id.setHorizontalAlignment(Element.ALIGN_CENTER);
                        id.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(id);

                        PdfPCell pName = new PdfPCell(new Phrase(item.getName(), fonth2));
                        pName.setHorizontalAlignment(Element.ALIGN_CENTER);
                        pName.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(pName);

                        PdfPCell pID = new PdfPCell(new Phrase(String.valueOf(item.getProbeId()), fonth2));
                        pID.setHorizontalAlignment(Element.ALIGN_CENTER);
                        pID.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(pID);

                        PdfPCell firmware = new PdfPCell(new Phrase(item.getFirmware(), fonth2));
                        firmware.setHorizontalAlignment(Element.ALIGN_CENTER);
                        firmware.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(firmware);

                        PdfPCell macId = new PdfPCell(new Phrase(item.getMacAddress(), fonth2));
                        macId.setHorizontalAlignment(Element.ALIGN_CENTER);
                        macId.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(macId);

                        // The battery value is printed with " %" appended, e.g. 87 becomes "87 %".
                        PdfPCell battery = new PdfPCell(new Phrase(item.getBatteryLevel() + " %", fonth2));
                        battery.setHorizontalAlignment(Element.ALIGN_CENTER);
                        battery.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(battery);

                        PdfPCell rssi = new PdfPCell(new Phrase(String.valueOf(item.getRssi()), fonth2));
                        rssi.setHorizontalAlignment(Element.ALIGN_CENTER);
                        rssi.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(rssi);

                        PdfPCell commMode = new PdfPCell(new Phrase(String.valueOf(item.getCommunicationMode()), fonth2));
                        commMode.setHorizontalAlignment(Element.ALIGN_CENTER);
                        commMode.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(commMode);

                        PdfPCell ssid = new PdfPCell(new Phrase(item.getSsid(), fonth2));
                        ssid.setHorizontalAlignment(Element.ALIGN_CENTER);
                        ssid.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(ssid);

                        // Checked after all nine cells of row i are added, so the break row
                        // finishes the current page.
                        if(pageEndIndex==i)
                        {
                            pageEndIndex += 30;
                            // Skipped when the break row is the last one, so exactly 31 sensors
                            // give one page and no trailing empty page.
                            if (i + 1 < sensorDataModels.size())
                            {
                                // The whole table is added before newPage so its rows fill the
                                // current page; a fresh table with the same widths then repeats
                                // the heading block.
                                myDocument.add(table);
                                myDocument.newPage();
                                table = new PdfPTable(columnsWidth);
                                table.setTotalWidth(800);

                                // Continuation pages carry the title "List Report"; the remaining
                                // heading cells mirror the first page.
                                PdfPCell cell1 = new PdfPCell(new Phrase("List Report",fontTitle));
                                cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                                cell1.setBorderColor(BaseColor.BLACK);
                                cell1.setColspan(7);
                                cell1.setBorder(Rectangle.NO_BORDER);
                                cell1.setPaddingTop(70);
                                cell1.setPaddingBottom(10);
                                table.addCell(cell1);

                                PdfPCell dateText1=new PdfPCell(new Phrase(date,fonth3));
                                dateText1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                                dateText1.setColspan(2);
                                dateText1.setPaddingTop(84);
                                dateText1.setPaddingBottom(4);
                                dateText1.setBorder(Rectangle.NO_BORDER);
                                table.addCell(dateText1);

                                PdfPCell cell2 = new PdfPCell();
                                cell2.setBackgroundColor(BaseColor.BLACK);
                                cell2.setColspan(9);
                                cell2.setPaddingBottom((float) 0.25);
                                cell2.setBorder(Rectangle.NO_BORDER);
                                table.addCell(cell2);

                                PdfPCell gap1=new PdfPCell();
                                gap1.setHorizontalAlignment(Element.ALIGN_CENTER);
                                gap1.setBorder(Rectangle.NO_BORDER);
                                gap1.setPaddingBottom(20);
                                gap1.setColspan(9);
                                table.addCell(gap1);

                                for (String cName : column_name) {
                                    PdfPCell cellTitle = new PdfPCell(new Phrase(cName, fontH1));
                                    cellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
                                    cellTitle.setVerticalAlignment(Element.ALIGN_CENTER);
                                    table.addCell(cellTitle);
                                }
                            }
                        }
                }
                // Adds the last, possibly partial table; close finishes the document and ends the
                // file.
                myDocument.add(table);
                myDocument.close();
                // Asks the media scanner to index the new file so other apps can find it; the
                // callback is null, so nothing waits for the scan.
                MediaScannerConnection.scanFile(context, new String[] { pdfFile.toString() }, new String[]{"text/plain"}, null);
                return fName;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (BadElementException e)
            {
                e.printStackTrace();
            }
            catch (DocumentException e)
            {
                e.printStackTrace();
            }
            // Null tells onPostExecute that the report was not written.
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            // Checked first, so only a dialog that exists and is still showing gets dismissed.
            if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Success is judged by the returned value, while the message itself shows the full
            // path held in fName.
            String toastMsg = s != null ? "Report generated for logged data in " + fName : "Report could not be generated";
            Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
            // A fragment left or rotated while the report was built has no title or rows to refresh.
            if(!isAdded())
                return;
            // Refills libraryVector and the title count so the new file is listed.
            getLibraryReports();
            // Shown rows index into libraryVector, so they are rebuilt from the refilled vector.
            if(isLibraryShowing)
                showLibLayout();
        }

        @SuppressWarnings("deprecation")
        class MyFooter extends PdfPageEventHelper
        {
            /**
             * 250-point light gray bold text; its 0.1 opacity is applied when it is drawn.
             */
            Phrase waterMark = new Phrase("iCelsius", new Font(Font.FontFamily.HELVETICA, 250, Font.BOLD,BaseColor.LIGHT_GRAY));
            /**
             * Counts from 1 and is incremented each time a page starts, so it follows the
             * document's page order.
             */
            int pageNumber = 1;
            public MyFooter() {}
            @Override
            public void onStartPage(PdfWriter writer, Document document)
            {
                // The under-content layer is painted beneath the table, so the watermark stays
                // behind the text.
                PdfContentByte canvas = writer.getDirectContentUnder();
                PdfGState gs = new PdfGState();
                // The low opacity is meant only for the watermark and is set back to 1 before the
                // page number is drawn.
                gs.setFillOpacity(0.1f);
                canvas.setGState(gs);
                // Centred at (500, 450) on the 900 by 1000 page and rotated 50 degrees.
                ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER, waterMark, 500, 450, 50);
                try
                {
                    // Adds the same positioned logo on each new page; a failure is only logged and
                    // the page goes on without it.
                    myDocument.add(companyLogo);
                }
                catch (DocumentException e)
                {
                    e.printStackTrace();
                }

                gs.setFillOpacity(1);
                canvas.setGState(gs);
                // Page number near the bottom right at (700, 40), unrotated, fully opaque,
                // 13-point text.
                ColumnText.showTextAligned(canvas, Element.ALIGN_BOTTOM, new Phrase(String.valueOf(pageNumber++), fonth3), 700, 40, 0);
            }
        }
    }

    /**
     * Refills libraryVector from the Library folder and writes the count into the title. The
     * delete and open listeners index into this vector, so rows built from an older vector would
     * point at other files. The delete handler and a new report rebuild the rows right after
     * refilling.
     */
    private void getLibraryReports()
    {
        libraryVector=new Vector<String>();
        String path;
        File fileDirectory;
        File directory = Environment.getExternalStorageDirectory();
        fileDirectory = new File(directory, "/iCelsius/Reports/Library");
        File[] listOfFiles;
        listOfFiles = fileDirectory.listFiles();
        for (File file : listOfFiles)
        {
            // Keeps only regular files whose names contain ".pdf" anywhere, so "a.pdf.bak" also
            // counts while subfolders are skipped.
            if (file.isFile() && file.getName().contains(".pdf"))
            {
                path = file.getName();
                libraryVector.add(path);
            }
        }
        // The title is the string resource plus the count, e.g. with three PDFs it ends in " (3)".
        String titleText = getString(R.string.libraryReports) + " (" + libraryVector.size() + ")";
        libraryTitleText.setText(titleText);
    }

    /**
     * Same scan as getLibraryReports but for the Records folder and inside a try, so any failure,
     * such as a missing folder, leaves the list empty and the title ending in " (0)".
     */
    private void getRecordingReports()
    {
        String path;
        recordingVector=new Vector<String>();
        try
        {
            File directory = Environment.getExternalStorageDirectory();
            File recordsDirectory=new File(directory, "/iCelsius/Reports/Records");
            File[] listOfFiles = recordsDirectory.listFiles();
            for (File file : listOfFiles)
            {
                if (file.isFile() && file.getName().contains(".pdf"))
                {
                    path = file.getName();
                    recordingVector.add(path);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        String titleText=getString(R.string.recordingReports)+" ("+recordingVector.size()+")";
        recordsTitleText.setText(titleText);
    }

    /**
     * Rebuilds every library row from libraryVector: a red delete icon on the left and, to its
     * right, a tappable block with the name, an arrow and a divider line. Rows are stacked in one
     * vertical LinearLayout that is placed in libLayout.
     */
    private void showLibLayout()
    {
        libLayout.removeAllViews();
        LinearLayout mainLibLayout=new LinearLayout(getContext());
        mainLibLayout.setOrientation(LinearLayout.VERTICAL);

        for(int i=0;i<libraryVector.size();i++)
        {
            RelativeLayout.LayoutParams imageParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // RelativeLayout.TRUE turns on a rule that takes no anchor.
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            ImageView deleteImage=new ImageView(getContext());
            deleteImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_red));
            deleteImage.setAdjustViewBounds(true);
            deleteImage.setLayoutParams(imageParams);
            // Set to i+1 so the id is never 0, since a RelativeLayout rule with anchor 0 counts as
            // having no anchor.
            deleteImage.setId(i+1);
            // Copied per row so each listener keeps its own position; it is looked up in
            // libraryVector at click time, not stored as a file name.
            int itemIndex=i;
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Asks before deleting; Cancel only closes the dialog.
                    AlertDialog.Builder dBuilder=new AlertDialog.Builder(getContext());
                    dBuilder.setTitle("");
                    dBuilder.setMessage("Are you sure you want to delete this report file?");
                    dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    dBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                File directory = Environment.getExternalStorageDirectory();
                                File file = new File(directory, "/iCelsius/Reports/Library/" + libraryVector.elementAt(itemIndex));
                                // On success the list and rows are rebuilt so positions match the
                                // files again; if delete returns false nothing changes and no
                                // message is shown.
                                if (file.delete())
                                {
                                    getLibraryReports();
                                    showLibLayout();
                                }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(getContext(), "Unable to delete the file", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    dBuilder.show();
                }
            });

            RelativeLayout.LayoutParams textParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            textParams.setMargins(10,0,10,0);
            TextView libText=new TextView(getContext());
            libText.setText(libraryVector.elementAt(i));
            libText.setTextColor(Color.WHITE);
            libText.setTextSize(18);
            libText.setId(i+1);

            RelativeLayout.LayoutParams arrowParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            ImageView arrowImage=new ImageView(getContext());
            arrowImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_right_white));
            arrowImage.setAdjustViewBounds(true);
            arrowImage.setLayoutParams(arrowParams);

            // Divider 2 pixels high across the full width of the row.
            RelativeLayout.LayoutParams lineParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,2);
            // The divider sits below the name text, found by the text's id inside innerLayout.
            lineParams.addRule(RelativeLayout.BELOW,libText.getId());
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            lineParams.setMargins(10,10,0,0);
            ImageView lineImage=new ImageView(getContext());
            lineImage.setBackgroundColor(Color.WHITE);
            lineImage.setLayoutParams(lineParams);

            RelativeLayout innerLayout=new RelativeLayout(getContext());
            RelativeLayout.LayoutParams innerParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // Places the name block to the right of the delete icon, found by the icon's id.
            innerParams.addRule(RelativeLayout.RIGHT_OF,deleteImage.getId());
            innerLayout.setLayoutParams(innerParams);
            innerLayout.setPadding(10,0,0,0);
            innerLayout.addView(libText);
            innerLayout.addView(arrowImage);
            innerLayout.addView(lineImage);
            innerLayout.setOnClickListener(new View.OnClickListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View view)
                {
                    File directory = Environment.getExternalStorageDirectory();
                    // Resolved at click time from libraryVector, so the row must have been built
                    // from the vector that is current.
                    File file = new File(directory, "/iCelsius/Reports/Library/" + libraryVector.elementAt(itemIndex));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    // A chooser lets the user pick the PDF app on every tap; if nothing can be
                    // started, the catch shows a toast.
                    final Intent finalIntent = Intent.createChooser(intent, "Open File");

                    try {
                        startActivity(finalIntent);
                    }
                    catch (Exception e) {
                        Toast.makeText(context, "Unable to open the PDF! Try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            RelativeLayout mainLayout=new RelativeLayout(getContext());
            RelativeLayout.LayoutParams mainParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(mainParams);
            mainLayout.setPadding(10,20,0,20);
            mainLayout.addView(deleteImage);
            mainLayout.addView(innerLayout);
            mainLibLayout.addView(mainLayout);
        }
        libLayout.addView(mainLibLayout);
    }

    /**
     * Builds the same row structure as showLibLayout, but for recordingVector and the Records
     * folder; here the name text gets its own layout params with a 20 left margin.
     */
    private void showRecordLayout()
    {
        recordsLayout.removeAllViews();
        LinearLayout mainLibLayout=new LinearLayout(getContext());
        mainLibLayout.setOrientation(LinearLayout.VERTICAL);

        for(int i=0;i<recordingVector.size();i++)
        {
            RelativeLayout.LayoutParams imageParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            ImageView deleteImage=new ImageView(getContext());
            deleteImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_red));
            deleteImage.setAdjustViewBounds(true);
            deleteImage.setLayoutParams(imageParams);
            deleteImage.setId(i+1);

            int itemIndex=i;

            deleteImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder dBuilder=new AlertDialog.Builder(getContext());
                    dBuilder.setTitle("");
                    dBuilder.setMessage("Are you sure you want to delete this report file?");
                    // OK closes the dialog before deleting; a successful delete rescans the
                    // Records folder and rebuilds the rows.
                    dBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                File directory = Environment.getExternalStorageDirectory();
                                File file = new File(directory, "/iCelsius/Reports/Records/" + recordingVector.elementAt(itemIndex));
                                if (file.delete())
                                {
                                    getRecordingReports();
                                    showRecordLayout();
                                }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(context, "Unable to delete the file.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    dBuilder.show();
                }
            });

            RelativeLayout.LayoutParams textParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            textParams.setMargins(20,0,10,0);
            TextView libText=new TextView(getContext());
            libText.setText(recordingVector.elementAt(i));
            libText.setTextColor(Color.WHITE);
            libText.setLayoutParams(textParams);
            libText.setTextSize(18);
            libText.setId(i+1);

            RelativeLayout.LayoutParams arrowParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            ImageView arrowImage=new ImageView(getContext());
            arrowImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_right_white));
            arrowImage.setAdjustViewBounds(true);
            arrowImage.setLayoutParams(arrowParams);

            RelativeLayout.LayoutParams lineParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,2);
            lineParams.addRule(RelativeLayout.BELOW,libText.getId());
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            lineParams.setMargins(10,10,0,0);
            ImageView lineImage=new ImageView(getContext());
            lineImage.setBackgroundColor(Color.WHITE);
            lineImage.setLayoutParams(lineParams);

            RelativeLayout innerLayout=new RelativeLayout(getContext());
            RelativeLayout.LayoutParams innerParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            innerParams.addRule(RelativeLayout.RIGHT_OF,deleteImage.getId());
            innerLayout.setLayoutParams(innerParams);
            innerLayout.setPadding(10,0,0,0);
            innerLayout.addView(libText);
            innerLayout.addView(arrowImage);
            innerLayout.addView(lineImage);
            innerLayout.setOnClickListener(new View.OnClickListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View view)
                {
                    File directory = Environment.getExternalStorageDirectory();
                    File file = new File(directory, "/iCelsius/Reports/Records/" + recordingVector.elementAt(itemIndex));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    final Intent finalIntent = Intent.createChooser(intent, "Open File");

                    try {
                        startActivity(finalIntent);
                    }
                    catch (Exception e) {
                        Toast.makeText(context, "Unable to open the PDF! Try again.", Toast.LENGTH_SHORT).show();
                    }
                }

            });

            RelativeLayout mainLayout=new RelativeLayout(getContext());
            RelativeLayout.LayoutParams mainParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(mainParams);
            mainLayout.setPadding(10,20,0,20);
            mainLayout.addView(deleteImage);
            mainLayout.addView(innerLayout);
            mainLibLayout.addView(mainLayout);
        }
        recordsLayout.addView(mainLibLayout);
    }

    /**
     * The results of mkdirs are not checked, and a folder that already exists also returns false.
     * Both lists are then read, which sets both title counts.
     */
    private void initializeReportFolders()
    {
        File exedir;
        File dir = Environment.getExternalStorageDirectory();
        String extr = dir.toString();
        exedir = new File(extr + "/iCelsius/Reports/Library");
        exedir.mkdirs();
        exedir = new File(extr + "/iCelsius/Reports/Records");
        exedir.mkdirs();
        getRecordingReports();
        getLibraryReports();
    }

    /**
     * Returns true only when write access is already held; otherwise it starts a request and
     * returns false, and the answer arrives later in onRequestPermissionsResult. Below API 23
     * permissions are granted at install time, so it returns true at once.
     */
    private boolean checkForPermission()
    {
        if(Build.VERSION.SDK_INT<23)
            return true;
        if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            // True when the user denied before without choosing not to be asked again; the
            // dialog's OK then makes the same request.
            if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                new AlertDialog.Builder(getContext())
                        .setTitle("Permission required")
                        .setMessage("This app needs the location permission, please allow to use Location functionality").setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},EXTERNAL_PERMISSION_CODE);
                    }
                }).create().show();
                return false;
            }
            else
            {
                // First request, or the user chose not to be asked again; in that case the system
                // may answer with a denial right away.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},EXTERNAL_PERMISSION_CODE);
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch(requestCode)
        {
            case EXTERNAL_PERMISSION_CODE:
                // An empty result array, as when the request is interrupted, counts as a denial.
                // On a grant the folders are created and read, which fills both titles.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    initializeReportFolders();
                else
                    Toast.makeText(getContext(), "Write permission denied, cannot create reports!", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
