/*
 * Builds a PDF of one sensor's stored readings on a background thread. onPreExecute maps the probe
 * ID to the columns that carry data. doInBackground then writes a five-column iText table, turning
 * raw values into one-decimal numbers and starting a new page with a rebuilt heading block after
 * each block of rows. MyFooter draws the watermark, the logo and the page number as each page
 * starts, sharing the logo field and fonts with the outer task.
 */
package com.draverio.iCelsius2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.dataModel.StoreAndForwardModel;
import com.draverio.iCelsius2.dataModel.StoreAndForwardValues;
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a PDF table of the model's stored readings into iCelsius/StoreForward/Reports on external
 * storage, then shows the file path in a toast, or that the report could not be generated.
 */
public class StoreAndForwardReport extends AsyncTask<Void, Void, String> {
    /**
     * Supplies the probe ID, the sensor ID and the list of readings.
     */
    private final StoreAndForwardModel sfm;
    /**
     * Built in doInBackground before the writer opens, then added by MyFooter at the start of each
     * page.
     */
    private Image companyLogo;

    /**
     * Set to null in onPostExecute after the toast, so the finished task holds no activity
     * reference.
     */
    private MainActivity activity;
    /**
     * Column flags set only by updateFieldBooleans; a column whose flags stay false prints - in
     * every row.
     */
    private boolean temp1;
    private boolean temp2;
    private boolean tempSHT;
    private boolean humSHT;
    private boolean wetness;

    /**
     * Full path of the PDF, read by onPostExecute for its message.
     */
    private String fName = "";

    public StoreAndForwardReport(StoreAndForwardModel sfm, MainActivity activity) {
        this.activity = activity;
        this.sfm = sfm;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the flags are fixed before any row is
        // written.
        updateFieldBooleans();
    }

    /**
     * Field initializers, so the fonts exist once the constructor returns; MyFooter uses fonth3
     * for the page number.
     */
    Font fontTitle = new Font(Font.FontFamily.TIMES_ROMAN, 28.0f, Font.BOLD);
    Font fontH1 = new Font(Font.FontFamily.TIMES_ROMAN, 13.0f, Font.BOLD);
    Font fonth2 = new Font(Font.FontFamily.TIMES_ROMAN, 9.0f, Font.BOLD);
    Font fonth3 = new Font(Font.FontFamily.TIMES_ROMAN, 13.0f, Font.NORMAL);

    @Override
    protected String doInBackground(Void... params) {
        File pdfFolder = new File(Environment.getExternalStorageDirectory()
                + "/iCelsius/StoreForward/Reports");
        String uid;
        // If the folder can't be made, opening the output file below throws, and that is caught
        // and reported as failure.
        pdfFolder.mkdirs();

        Calendar now = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = fmt.format(now.getTime());

        // Android's DateFormat reads hh as a 12-hour hour, so the name is the 12-hour time digits,
        // an underscore, the yyyy-MM-dd date and .pdf.
        CharSequence time = DateFormat.format("hhmmss", new Date().getTime());

        // uid first holds the file name and is later reused for the sensor ID.
        uid = time + "_" + today + ".pdf";

        File myFile = new File(pdfFolder.toString(), uid);
        // Set before the try, and returned to onPostExecute only once the file is written.
        fName = myFile.toString();

        // Page size is 650 by 1000 points.
        Document document = new Document(new Rectangle(650, 1000));
        document.addAuthor("ExampleCorp");
        document.addCreator("ExampleCorp");
        document.addCreationDate();

        try {
            // The asset is decoded to a Bitmap and re-encoded as PNG bytes, the form
            // Image.getInstance reads; the quality value 100 has no effect for PNG.
            InputStream is = activity.getAssets().open("Draverio-logo.png");
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            companyLogo = Image.getInstance(stream.toByteArray());
            // Placed at x 0, y 880 points, near the top of the 1000-point page, and drawn at half
            // size.
            companyLogo.setAbsolutePosition(0, 880);
            companyLogo.scalePercent(50);

            FileOutputStream fOut = new FileOutputStream(myFile);
            PdfWriter writer = PdfWriter.getInstance(document, fOut);
            // The page event is attached before open, so it sees every page, including the first.
            writer.setPageEvent(new MyFooter());
            document.open();
            // Relative widths summing to 44: Timestamp gets 8/44 of the table width, Temp1 10/44,
            // Temp2 9/44, Humidity 8/44 and Wetness 9/44.
            float[] widths = new float[]{8, 10, 9, 8, 9};

            PdfPTable table = new PdfPTable(widths);
            table.setTotalWidth(880);

            // Heading block: the title over 3 columns and the date over 2 make the first row, a
            // black line and a spacer each span all 5, then the probe label and sensor ID, then
            // the five column headings. The same cells are rebuilt for every new page below.
            PdfPCell cellTitle = new PdfPCell(new Phrase("Data Logger Report", fontTitle));
            cellTitle.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellTitle.setBorderColor(BaseColor.BLACK);
            cellTitle.setColspan(3);
            cellTitle.setBorder(Rectangle.NO_BORDER);
            cellTitle.setPaddingTop(70);
            cellTitle.setPaddingBottom(10);
            table.addCell(cellTitle);
            // The date is taken once, so every page shows the same report time.
            String reportDate = java.text.DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

            PdfPCell cellReport = new PdfPCell(new Phrase(reportDate, fonth3));
            cellReport.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellReport.setColspan(2);
            cellReport.setPaddingTop(86);
            cellReport.setPaddingBottom(4);
            cellReport.setBorder(Rectangle.NO_BORDER);
            table.addCell(cellReport);

            PdfPCell cellLine = new PdfPCell();
            cellLine.setBackgroundColor(BaseColor.BLACK);
            cellLine.setColspan(5);
            cellLine.setPaddingBottom(0.25f);
            cellLine.setBorder(Rectangle.NO_BORDER);
            table.addCell(cellLine);

            PdfPCell cellSpace = new PdfPCell();
            cellSpace.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellSpace.setBorder(Rectangle.NO_BORDER);
            cellSpace.setPaddingBottom(20);
            cellSpace.setColspan(5);
            table.addCell(cellSpace);


            PdfPCell cellProbe = new PdfPCell(new Phrase("Probe ID", fontH1));
            cellProbe.setBorder(Rectangle.NO_BORDER);
            cellProbe.setColspan(1);
            cellProbe.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellProbe.setPaddingBottom(15);
            table.addCell(cellProbe);
            // uid now holds the sensor ID, which later pages reuse for their heading.
            uid = sfm.getSensorId();

            PdfPCell cellSensorId = new PdfPCell(new Phrase(uid, fonth3));
            cellSensorId.setBorder(Rectangle.NO_BORDER);
            cellSensorId.setColspan(4);
            cellSensorId.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellSensorId.setPaddingLeft(25);
            table.addCell(cellSensorId);

            PdfPCell cellTimeStamp = new PdfPCell(new Phrase("Timestamp", fontH1));
            cellTimeStamp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTimeStamp.setColspan(1);
            table.addCell(cellTimeStamp);

            PdfPCell cellTemp1 = new PdfPCell(new Phrase("Temp1(°C)", fontH1));
            cellTemp1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTemp1.setColspan(1);
            table.addCell(cellTemp1);

            PdfPCell cellTemp2 = new PdfPCell(new Phrase("Temp2 (°C)", fontH1));
            cellTemp2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTemp2.setColspan(1);
            table.addCell(cellTemp2);

            PdfPCell cellHumidity = new PdfPCell(new Phrase("Humidity %", fontH1));
            cellHumidity.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHumidity.setColspan(1);
            table.addCell(cellHumidity);

            PdfPCell cellWetness = new PdfPCell(new Phrase("Wetness", fontH1));
            cellWetness.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellWetness.setColspan(1);
            table.addCell(cellWetness);

            // Marks the first row, the title and date, as the table's header row.
            table.setHeaderRows(1);
            // Breaks fall after rows 50, 97, 144 and so on: the first page holds rows 0 to 50,
            // which is 51 readings, and each later page holds 47.
            int previousLimitOnPage = 50;
            int addOn = 47;

            for (int row = 0; row < sfm.getValues().size(); row++) {
                StoreAndForwardValues sav = sfm.getValues().get(row);

                String value1 = "-";
                String value2 = "-";
                String humidity = "-";
                String wet = "-";

                // Temperatures are stored in hundredths offset by 250: raw 27550 gives 275.5 − 250
                // = 25.5. A value that won't parse as a float throws, and the whole report ends in
                // the failure message.
                if (temp1)
                    value1 = String.valueOf(round(Float.parseFloat(sav.getValue1()) / 100f - 250f));
                if (temp2)
                    value2 = String.valueOf(round(Float.parseFloat(sav.getValue2()) / 100f - 250f));
                // The SHT temperature also fills the Temp1 column from value1. With humSHT the
                // humidity reads value2 in hundredths without the offset: raw 4567 gives 45.67,
                // rounded to 45.7.
                if (tempSHT)
                    value1 = String.valueOf(round(Float.parseFloat(sav.getValue1()) / 100f - 250f));
                if (humSHT)
                    humidity = String.valueOf(round(Float.parseFloat(sav.getValue2()) / 100f));
                // Wetness likewise reads value2 in hundredths.
                if (wetness)
                    wet = String.valueOf(round(Float.parseFloat(sav.getValue2()) / 100f));

                // Each reading adds exactly five cells, one full row, which keeps the columns
                // aligned.
                PdfPCell cellDateTime = new PdfPCell(new Phrase(sav.getDateTime(), fonth2));
                cellDateTime.setHorizontalAlignment(Element.ALIGN_CENTER);

                table.addCell(cellDateTime);
                PdfPCell temp1Table = new PdfPCell(new Phrase(value1, fonth2));
                temp1Table.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(temp1Table);

                PdfPCell temp2Table = new PdfPCell(new Phrase(value2, fonth2));
                temp2Table.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(temp2Table);

                PdfPCell humiditySHT = new PdfPCell(new Phrase(humidity, fonth2));
                humiditySHT.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(humiditySHT);

                PdfPCell wetnessTable = new PdfPCell(new Phrase(wet, fonth2));
                wetnessTable.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(wetnessTable);

                // start a new page with repeated headers after each block of rows
                if (row == previousLimitOnPage) {
                    previousLimitOnPage += addOn;

                    // No break is made when the boundary row is the last reading, so no page with
                    // only a heading block is added.
                    if (row + 1 < sfm.getValues().size()) {
                        // The filled table is written, and a fresh one with the same widths and
                        // heading block starts on the next page.
                        document.add(table);
                        document.newPage();
                        table = new PdfPTable(widths);
                        table.setTotalWidth(880);

                        cellTitle = new PdfPCell(new Phrase("Data Logger Report", fontTitle));
                        cellTitle.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cellTitle.setBorderColor(BaseColor.BLACK);
                        cellTitle.setColspan(3);
                        cellTitle.setBorder(Rectangle.NO_BORDER);
                        cellTitle.setPaddingTop(70);
                        cellTitle.setPaddingBottom(10);
                        table.addCell(cellTitle);

                        cellReport = new PdfPCell(new Phrase(reportDate, fonth3));
                        cellReport.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        cellReport.setColspan(2);
                        cellReport.setPaddingTop(86);
                        cellReport.setPaddingBottom(4);
                        cellReport.setBorder(Rectangle.NO_BORDER);
                        table.addCell(cellReport);

                        cellLine = new PdfPCell();
                        cellLine.setBackgroundColor(BaseColor.BLACK);
                        cellLine.setColspan(5);
                        cellLine.setPaddingBottom(0.25f);
                        cellLine.setBorder(Rectangle.NO_BORDER);
                        table.addCell(cellLine);

                        cellSpace = new PdfPCell();
                        cellSpace.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cellSpace.setBorder(Rectangle.NO_BORDER);
                        cellSpace.setPaddingBottom(20);
                        cellSpace.setColspan(5);
                        table.addCell(cellSpace);


                        cellProbe = new PdfPCell(new Phrase("Probe ID", fontH1));
                        cellProbe.setBorder(Rectangle.NO_BORDER);
                        cellProbe.setColspan(1);
                        cellProbe.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cellProbe.setPaddingBottom(15);
                        table.addCell(cellProbe);

                        cellSensorId = new PdfPCell(new Phrase(uid, fonth3));
                        cellSensorId.setBorder(Rectangle.NO_BORDER);
                        cellSensorId.setColspan(4);
                        cellSensorId.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cellSensorId.setPaddingLeft(25);
                        table.addCell(cellSensorId);

                        cellTimeStamp = new PdfPCell(new Phrase("Timestamp", fontH1));
                        cellTimeStamp.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cellTimeStamp.setColspan(1);
                        table.addCell(cellTimeStamp);

                        cellTemp1 = new PdfPCell(new Phrase("Temp1(°C)", fontH1));
                        cellTemp1.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cellTemp1.setColspan(1);
                        table.addCell(cellTemp1);

                        cellTemp2 = new PdfPCell(new Phrase("Temp2 (°C)", fontH1));
                        cellTemp2.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cellTemp2.setColspan(1);
                        table.addCell(cellTemp2);

                        cellHumidity = new PdfPCell(new Phrase("Humidity %", fontH1));
                        cellHumidity.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cellHumidity.setColspan(1);
                        table.addCell(cellHumidity);

                        cellWetness = new PdfPCell(new Phrase("Wetness", fontH1));
                        cellWetness.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cellWetness.setColspan(1);
                        table.addCell(cellWetness);
                        table.setHeaderRows(1);
                    }
                }
            }
            // Writes the last, possibly partial, table; closing the document finishes the file.
            document.add(table);
            document.close();
            return fName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception above, such as a missing asset or a bad value string, ends here with null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // fName is set even when writing fails, so only result decides which message is shown.
        String msg = result != null ? "Report generated for Stored data in " + fName : "Report for Stored data could not be generated";
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        activity = null;
    }

    private void updateFieldBooleans() {
        // Each case sets the flags for the columns that probe fills. An unknown probe ID leaves
        // every flag false, giving rows of timestamps and dashes.
        switch (sfm.getProbeId()) {

            case "100":
            case "101":
            case "103":
            case "104":
            case "106":
            case "107":
            case "111":
            case "116":
                temp1 = true;
                break;

            case "105":
            case "108":
            case "109":
            case "123":
                temp1 = true;
                temp2 = true;
                break;
            // Probe 102 fills Temp1 and Humidity from its SHT readings.
            case "102":
                tempSHT = true;
                humSHT = true;
                break;
            // Probe 113 fills only the Wetness column.
            case "113":
                wetness = true;
                break;
            // Probe 112 fills only Temp1, from an SHT reading.
            case "112":
                tempSHT = true;
                break;
        }
    }

    private float round(float val) {
        // Rounds to one decimal: 25.46 × 10 = 254.6, which rounds to 255, then 255 / 10 = 25.5.
        return Math.round(val * 10) / 10f;
    }

    /**
     * Page event that draws the watermark, logo and page number each time a page starts.
     */
    class MyFooter extends PdfPageEventHelper {

        private final Phrase waterMark = new Phrase("iCelsius", new Font(Font.FontFamily.HELVETICA, 250, Font.BOLD, BaseColor.LIGHT_GRAY));

        /**
         * Starts at 1 and rises by one per page; one footer instance is attached per document.
         */
        private int pageNumber = 1;

        @Override
        public void onStartPage(PdfWriter writer, Document document) {
            // The under-content layer keeps the watermark behind the table.
            PdfContentByte cb = writer.getDirectContentUnder();

            PdfGState gs = new PdfGState();
            // 10% opacity for the watermark, drawn centred at x 500, y 450 and rotated 50 degrees.
            gs.setFillOpacity(0.1f);

            cb.setGState(gs);
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, waterMark, 500, 450, 50);

            try {
                // Adds the logo at its absolute position on each new page; if that fails, the
                // error is logged and the page carries on without it.
                document.add(companyLogo);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
            // Opacity goes back to full so the page number prints solid; the same graphics-state
            // object is reused.
            gs.setFillOpacity(1.0f);
            cb.setGState(gs);
            // Post-increment: the first page prints 1, the next 2, and so on.
            Phrase footer = new Phrase(String.valueOf(pageNumber++), fonth3);
            ColumnText.showTextAligned(cb, Element.ALIGN_BOTTOM, footer, 700, 40, 0);
        }
    }
}
