/*
 * Builds a paginated PDF report of stored logger records and saves it under the external storage
 * "iCelsius/Reports/Records" folder. A caller invokes createPDF, which starts an AsyncTask. Its
 * onPreExecute copies the records from Constants.SFM and sets the column flags from the probe id.
 * doInBackground lays out a five-column table and breaks it into pages, while a page-event helper
 * draws the watermark, logo and page number on each page. onPostExecute shows a toast with the
 * outcome and clears Constants.SFM.
 */
package com.draverio.iCelsius2.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.datamodel.StoreForwardValues;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the column flags and the activity that createPDF and the inner task share; one instance
 * can run several reports, but its flags carry over between them.
 */
public class StoredValueToPDF {
    /**
     * Column flags written by updateFieldBooleans on the main thread before doInBackground reads
     * them; they start false and are only ever set to true, never cleared.
     */
    private boolean temp1 ;
    private boolean temp2 ;
    private boolean tempSHT;
    private boolean humSHT ;
    private boolean wetness ;
    /**
     * Supplies the asset manager, the media-scanner context and the toast context.
     */
    private MainActivity activity;

    /**
     * Must be called on the main thread, as AsyncTask requires; the thread-pool executor lets this
     * task run in parallel with other AsyncTasks instead of queuing behind them.
     */
    public void createPDF(MainActivity mainActivity){
        activity = mainActivity;
        new GeneratePDFAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Result is the written file path, or null on any failure; onPostExecute uses this to choose
     * its message.
     */
    class GeneratePDFAsync extends AsyncTask<Void,Void,String> {

        private String fName = "";
        /**
         * Replaced in onPreExecute by the list from Constants.SFM, so the empty list here only
         * matters if that step is skipped.
         */
        private List<StoreForwardValues> storedData = new ArrayList<>();
        private Document myPDF;
        private PdfPTable table;
        /**
         * Title, section heading, data cell and date/probe-id fonts, in that order; all are Times
         * Roman.
         */
        Font fontTitle = new Font(Font.FontFamily.TIMES_ROMAN , 28, Font.BOLD);
        Font fontH1 = new Font (Font.FontFamily.TIMES_ROMAN , 13, Font.BOLD);
        Font fonth2 = new Font (Font.FontFamily.TIMES_ROMAN , 9, Font.BOLD);
        Font fonth3 = new Font (Font.FontFamily.TIMES_ROMAN , 13, Font.NORMAL);
        /**
         * Shared with MyFooter, which adds it to each page as it starts, so it must be built
         * before the document opens.
         */
        private com.itextpdf.text.Image myLogo;

        @Override
        protected void onPreExecute() {
            // Constants.SFM must be set again before each report, because onPostExecute sets it to
            // null and this line would then throw.
            storedData = Constants.SFM.getValues();
            updateFieldBooleans();
        }


        @Override
        protected String doInBackground(Void... voids) {
            //create the PDF file
            String folderPath = Environment.getExternalStorageDirectory()
                    .toString() + "/iCelsius/Reports/Records";
            File dir = new File(folderPath);
            dir.mkdirs();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd" ,Locale.getDefault());
            String currentDate = sdf.format(calendar.getTime());
            // In Android's DateFormat, "hh" is a 12-hour field, so the name carries no AM/PM
            // marker.
            String time = String.valueOf(DateFormat.format("hhmmss", new Date().getTime()));

            // Produces a name in the form "hhmmss yyyy-MM-dd.pdf" inside the Records folder.
            File file = new File(dir.toString() , time + " " + currentDate + ".pdf");
            fName = file.toString();
            // Page is 650 by 1000 points with its origin at the bottom left, so the logo's y of
            // 880 places it near the top edge.
            myPDF = new Document(new Rectangle(650, 1000));
            myPDF.addAuthor("Example Labs");
            myPDF.addCreator("Example Labs");
            myPDF.addCreationDate();
            try {
                //get company logo image
                AssetManager assetManager = activity.getAssets();
                InputStream inputStream = assetManager.open("Draverio-logo.png");
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Re-encodes the decoded bitmap as PNG bytes, a form that iText's
                // Image.getInstance accepts.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] bytes = stream.toByteArray();
                myLogo = com.itextpdf.text.Image.getInstance(bytes);
                myLogo.setAbsolutePosition(0, 880);
                myLogo.scalePercent(50);

                // The page event is registered before open() so that the first page also gets the
                // watermark, logo and number.
                PdfWriter writer = PdfWriter.getInstance(myPDF, new FileOutputStream(file));
                MyFooter myFooter = new MyFooter();
                writer.setPageEvent(myFooter);
                myPDF.open();
                // Relative widths for Timestamp, Temp1, Temp2, Humidity and Wetness; each entry is
                // a share of their total of 44.
                float[] colWidth = {8,10,9,8,9};
                table = new PdfPTable(colWidth);
                table.setTotalWidth(880);


                //Title: Data Logger Report
                PdfPCell cell = new PdfPCell(new Phrase("Data Logger Report", fontTitle));
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setBorderColor(BaseColor.BLACK);
                // Colspan 3 here plus 2 on the date cell fills all five columns; iText renders
                // only completed rows, so every row below also adds up to five.
                cell.setColspan(3);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingTop(70);
                cell.setPaddingBottom(10);
                table.addCell(cell);
                //Date, then horizontal line under title
                java.text.DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance();
                String formattedDate = dateFormat.format(Calendar.getInstance().getTime());
                cell = new PdfPCell(new Phrase(formattedDate,fonth3));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(2);
                // The top padding is 16 points more than the title's 70, which moves the smaller
                // date text down toward the title's baseline.
                cell.setPaddingTop(86);
                cell.setPaddingBottom(4);
                cell.setBorder(Rectangle.NO_BORDER);
                table.addCell(cell);
                cell = new PdfPCell();
                cell.setBackgroundColor(BaseColor.BLACK);
                cell.setColspan(5);
                // A cell with no content and 0.25 bottom padding becomes a thin full-width black
                // bar.
                cell.setPaddingBottom(0.25f);
                cell.setBorder(Rectangle.NO_BORDER);
                table.addCell(cell);

                //create blank line
                cell = new PdfPCell();
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(20f);
                cell.setColspan(5);
                table.addCell(cell);

                //display Probe ID
                cell = new PdfPCell(new Phrase("Probe ID", fontH1));
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setColspan(1);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPaddingBottom(15);
                table.addCell(cell);
                // Read once and reused for the probe-id row on every later page.
                String sensorID = Constants.SFM.getSensorId();
                cell = new PdfPCell(new Phrase(sensorID,fonth3));
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setColspan(4);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingLeft(25);
                table.addCell(cell);
                //Create table headers
                cell = new PdfPCell(new Phrase("Timestamp", fontH1));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(1);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase("Temp1(\u00b0C)",fontH1));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(1);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase("Temp2 (\u00b0C)",fontH1));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(1);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase("Humidity %",fontH1));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(1);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase("Wetness",fontH1));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(1);
                table.addCell(cell);

                // Marks the first row (title and date) as the header, which iText repeats if it
                // splits this table itself.
                table.setHeaderRows(1);

                // row index at which the current page's table is flushed and a new page begins
                int  max = 50;
                for (int i = 0; i < storedData.size(); i++) {
                    StoreForwardValues storedValues = storedData.get(i);
                    String temp1 = "-";
                    String temp2 = "-";
                    String hum = "-";
                    String wet = "-";
                    // Stored values are scaled strings. For example, "27650" gives 276.5 − 250 =
                    // 26.5, which is shown as "26.5"; a non-numeric string throws
                    // NumberFormatException and fails the whole report.
                    if(StoredValueToPDF.this.temp1) temp1 = String.valueOf(round(Float.parseFloat(storedValues.getValue1())/100.0f - 250.0f));
                    if(StoredValueToPDF.this.temp2) temp2 = String.valueOf(round(Float.parseFloat(storedValues.getValue2())/100.0f - 250.0f));
                    // tempSHT fills the Temp1 column the same way; humSHT and wetness both read
                    // value2, scaled by 100 with no offset. Columns without a flag keep "-".
                    if(StoredValueToPDF.this.tempSHT) temp1 = String.valueOf(round(Float.parseFloat(storedValues.getValue1())/100.0f - 250.0f));
                    if(StoredValueToPDF.this.humSHT) hum = String.valueOf(round(Float.parseFloat(storedValues.getValue2())/100.0f));
                    if(StoredValueToPDF.this.wetness) wet = String.valueOf(round(Float.parseFloat(storedValues.getValue2())/100.0f));
                    // Exactly five cells per record keep each data row complete.
                    cell = new PdfPCell(new Phrase(storedValues.getDateTime(),fonth2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(cell);
                    cell = new PdfPCell(new Phrase(temp1,fonth2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(cell);

                    cell = new PdfPCell(new Phrase(temp2,fonth2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(cell);

                    cell = new PdfPCell(new Phrase(hum,fonth2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(cell);

                    cell = new PdfPCell(new Phrase(wet,fonth2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(cell);
                    // The first flush happens at i = 50, so page one holds records 0..50 (51
                    // rows). max then becomes 97, so each later page holds 47 rows.
                    if(i == max) {
                        max = max + 47;
                        // When the boundary record is also the last one, no flush happens here;
                        // the add after the loop writes it, which avoids a trailing empty page.
                        if(!(i + 1 >= storedData.size())){
                            // Writes the rows so far, then starts a page, which fires onStartPage
                            // for the next watermark, logo and number.
                            myPDF.add(table);
                            myPDF.newPage();
                            // Rebuilds the same header block as the first page; any change to the
                            // header cells must be made in both places.
                            table = new PdfPTable(colWidth);
                            table.setTotalWidth(880);

                            //Title
                            cell = new PdfPCell(new Phrase("Data Logger Report", fontTitle));
                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell.setBorderColor(BaseColor.BLACK);
                            cell.setColspan(3);
                            cell.setBorder(Rectangle.NO_BORDER);
                            cell.setPaddingTop(70);
                            cell.setPaddingBottom(10);
                            table.addCell(cell);
                            //Date, then horizontal line under title
                            cell = new PdfPCell(new Phrase(formattedDate,fonth3));
                            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                            cell.setColspan(2);
                            cell.setPaddingTop(86);
                            cell.setPaddingBottom(4);
                            cell.setBorder(Rectangle.NO_BORDER);
                            table.addCell(cell);
                            cell = new PdfPCell();
                            cell.setBackgroundColor(BaseColor.BLACK);
                            cell.setColspan(5);
                            cell.setPaddingBottom(0.25f);
                            cell.setBorder(Rectangle.NO_BORDER);
                            table.addCell(cell);

                            //create blank line
                            cell = new PdfPCell();
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setBorder(Rectangle.NO_BORDER);
                            cell.setPaddingBottom(20f);
                            cell.setColspan(5);
                            table.addCell(cell);

                            //display Probe ID
                            cell = new PdfPCell(new Phrase("Probe ID", fontH1));
                            cell.setBorder(Rectangle.NO_BORDER);
                            cell.setColspan(1);
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setPaddingBottom(15);
                            table.addCell(cell);
                            cell = new PdfPCell(new Phrase(sensorID,fonth3));
                            cell.setBorder(Rectangle.NO_BORDER);
                            cell.setColspan(4);
                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell.setPaddingLeft(25);
                            table.addCell(cell);
                            //Create table headers
                            cell = new PdfPCell(new Phrase("Timestamp", fontH1));
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setColspan(1);
                            table.addCell(cell);
                            cell = new PdfPCell(new Phrase("Temp1(\u00b0C)",fontH1));
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setColspan(1);
                            table.addCell(cell);
                            cell = new PdfPCell(new Phrase("Temp2 (\u00b0C)",fontH1));
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setColspan(1);
                            table.addCell(cell);
                            cell = new PdfPCell(new Phrase("Humidity %", fontH1));
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setColspan(1);
                            table.addCell(cell);
                            cell = new PdfPCell(new Phrase("Wetness",fontH1));
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setColspan(1);
                            table.addCell(cell);
                            table.setHeaderRows(1);
                        }
                    }

                }
                // Writes the remaining rows; if storedData is empty, the single page holds only
                // the header block.
                myPDF.add(table);

                myPDF.close();

                // Registers the new file with the media scanner so other apps can find it without
                // a rescan.
                MediaScannerConnection.scanFile(activity, new String[]{
                                file.toString()}, new String[]{"text/plain"},
                        null);
                return fName;
            }catch (Exception e) {
                e.printStackTrace();
            }
            // Null tells onPostExecute that the report was not written.
            return null;
        }

        /**
         * Page decorations drawn as each page starts; it reads myPDF, myLogo and fonth3 from the
         * enclosing task.
         */
        class MyFooter extends PdfPageEventHelper {
            /**
             * Post-incremented at each page start, so pages are numbered 1, 2, 3 and so on.
             */
            private int pagenumber = 1;
            private Phrase waterMark = new Phrase("iCelsius", new Font(Font.FontFamily.HELVETICA, 250, Font.BOLD, BaseColor.LIGHT_GRAY));

            @Override
            public void onStartPage(PdfWriter writer, Document document) {
                // The under-content layer puts the watermark beneath the table text.
                PdfContentByte cb =writer.getDirectContentUnder();
                PdfGState gstate = new PdfGState();
                gstate.setFillOpacity(0.1F);
                cb.setGState(gstate);
                // Centres the 250-point grey word at (500, 450), rotated 50 degrees, at 10% fill
                // opacity.
                ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,waterMark,500.0f,450.0f,50);
                try {
                    // The logo has an absolute position, so adding it on every page draws it at
                    // the same top-left spot; a failure here is only printed and does not stop the
                    // report.
                    myPDF.add(myLogo);
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
                // Restores full opacity so the page number is drawn opaque.
                gstate.setFillOpacity(1);
                cb.setGState(gstate);
                ColumnText.showTextAligned(cb,Element.ALIGN_BOTTOM ,new Phrase(String.valueOf(pagenumber++),fonth3),700.0f,40,0 );

            }
        }

        /**
         * Runs on the main thread after doInBackground; it clears Constants.SFM whether or not the
         * report succeeded.
         */
        @Override
        protected void onPostExecute(String res) {
            // res is the path once the file is written, and null when generation failed in the catch.
            String s = res != null ? "Report generated for logged data in " + fName : "Report for logged data could not be generated";
            Toast.makeText(activity , s, Toast.LENGTH_LONG).show();
            Constants.SFM = null;
        }

        /**
         * Maps the probe id string to the columns that get values; an unlisted id leaves every
         * flag false, so every data column shows "-". A null id throws NullPointerException from
         * the String switch.
         */
        private void updateFieldBooleans() {
            switch (Constants.SFM.getProbeId()) {
                case "100":
                    temp1 = true;
                    break;
                case "123":
                    temp1 = true;
                    temp2 = true;
                    break;
                case "101":
                    temp1 = true;
                    break;
                case "102":
                    tempSHT = true;
                    humSHT = true;
                    break;
                case "103":
                    temp1 = true;
                    break;
                case "104":
                    temp1 = true;
                    break;
                case "105":
                    temp1 = true;
                    temp2 = true;
                    break;
                case "106":
                    temp1 = true;
                    break;
                case "107":
                    temp1 = true;
                    break;
                case "108":
                case "109":
                    temp1 = true;
                    temp2 = true;
                    break;
                case "111":
                    temp1 = true;
                    break;
                case "112":
                    tempSHT = true;
                    break;
                case "113":
                    wetness = true;
                    break;
                case "116":
                    temp1 = true;
            }
        }
        /**
         * Rounds to one decimal: 26.47 → 264.7 → 265 → 26.5.
         */
        private float round(float val){
            return (float) Math.round(val * 10.0f)/10.0f;
        }

    }

}
