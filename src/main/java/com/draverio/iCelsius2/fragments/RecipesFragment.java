/*
 * Shows the saved recipes in a grid and runs the dialog that adds a recipe with an optional photo.
 * Tapping the dialog's image checks the storage permission and then starts the camera, which
 * writes into a temp file whose path is kept in mCurrentPhotoPath. A successful result runs
 * LoadBitmapFromCapturedImage, which saves a scaled copy under fileName and shows it in the
 * dialog. The done button stores a RecipeDataModel that holds that fileName. Cancelling the dialog
 * deletes the saved copy instead. mCurrentPhotoPath, fileName and the loader are fragment fields
 * shared by these steps, so the camera round trip must return to the same fragment instance.
 */
package com.draverio.iCelsius2.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.adapter.RecipesAdapter;
import com.draverio.iCelsius2.datamodel.RecipeDataModel;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.LoadSaveBitmap;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecipesFragment extends Fragment {


    /**
     * Request codes that onActivityResult and onRequestPermissionsResult match to recognise their
     * own results.
     */
    private static final int REQUEST_CAMERA = 353;
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 12435;
    /**
     * Absolute path of the temp file the camera writes into. createImageFile sets it before the
     * camera starts, and the loader reads it after the camera returns; the result intent is never
     * read for the image.
     */
    private String mCurrentPhotoPath;

    /**
     * Loader for the open dialog's photo. It is created anew on each image tap because an
     * AsyncTask can be executed only once, and it is set to null when the dialog is saved or
     * cancelled.
     */
    private LoadBitmapFromCapturedImage loadBitmapFromCapturedImage;
    /**
     * Name of the scaled photo saved in SnapShotRecords. An empty value means no photo, and that
     * empty value is what a recipe without a picture stores.
     */
    private String fileName = "";
    private RecipesAdapter adapter;

    public RecipesFragment() {
        // Required empty public constructor
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipes, container, false);

        GridView gridView = view.findViewById(R.id.recipes_gridView);
        // Kept in a field so the done handler can call adapter.update() after a recipe is stored.
        adapter = new RecipesAdapter(getContext(), RecipesFragment.this);
        gridView.setAdapter(adapter);

        return view;
    }

    /**
     * Resetting fileName first stops a photo name left by an earlier dialog from being attached
     * to, or deleted by, this one.
     */
    public void showAddRecipeDialog()
    {
        fileName = "";
        final Dialog dialog = new Dialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // A transparent window background lets only the inflated layout's own background show.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = View.inflate(getContext(), R.layout.dialog_addrecipe, null);

        final EditText title = layout.findViewById(R.id.dialogAddRecipe__title);
        final EditText temp = layout.findViewById(R.id.dialogAddRecipe_tempTex);
        Button done = layout.findViewById(R.id.dialogAddRecipe_doneBtn);
        final RoundedImageView imageView = layout.findViewById(R.id.dialogAddRecipe__image);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader is bound to this dialog's image view before the camera starts, so the
                // result can be shown there later.
                loadBitmapFromCapturedImage = new LoadBitmapFromCapturedImage(imageView);
                takePhoto();
            }
        });


        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oTitle = title.getText().toString();
                // The title is checked first and then the temperature. Each failure shows a toast
                // and leaves the dialog open with its input kept.
                if (oTitle.length() > 0) {
                    String oTemp = temp.getText().toString();
                    if (Helper.validateFloat(oTemp)) {
                        // The check accepts decimals, and the limit is whole degrees, so it is rounded.
                        int alarmTemperature = Math.round(Float.parseFloat(temp.getText().toString()));
                        RecipeDataModel model = new RecipeDataModel();
                        model.setRecipeUpperLimit(alarmTemperature);
                        model.setRecipeName(title.getText().toString());
                        model.setRecipeMessage("Your meal is ready");
                        model.setDefaultRecipe(false);
                        model.setRecipeDate(new SimpleDateFormat("EEE, MMM d, yyyy HH:mm", Locale.getDefault()).format(new Date()));
                        // This is still "" when no photo was taken or when its loader has not
                        // started yet.
                        model.setRecipeImage(fileName);
                        Constants.db.addRecipe(model);
                       // dismiss() does not fire the cancel listener below, so the photo saved for
                       // this recipe is kept.
                       dialog.dismiss();

                       loadBitmapFromCapturedImage = null;
                       adapter.update();
                    }
                    else {
                        Toast.makeText(getContext(), "Please enter the alarm temperature value", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Please add a title for the Recipe", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Runs on back press, since the dialog is cancelable but outside touches are off. The
        // photo was saved before any recipe exists, so deleting it here leaves no file without a
        // recipe.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (fileName.length() > 0) {
                    LoadSaveBitmap loadSaveBitmap = new LoadSaveBitmap(getContext());
                    loadSaveBitmap.setDirectory("SnapShotRecords")
                            .setFileName(fileName)
                            .setExternal(false)
                            .deleteFile();
                    Log.e("File", "Deleting recipe file");
                } else {
                    Log.e("File", "No file to delete");
                }
                loadBitmapFromCapturedImage = null;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        dialog.show();

    }




    /**
     * If the permission is missing, checkPermission requests it and this returns at once;
     * onRequestPermissionsResult calls back here after a grant. Nothing is launched when no camera
     * app resolves the intent or the file cannot be created.
     */
    private void takePhoto() {

        if (checkPermission()) {
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePhotoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go

                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {

                        // The camera app runs in another process, so it gets a FileProvider
                        // content URI instead of a file path. The authority must match a provider
                        // the app declares.
                        Uri photoURI = FileProvider.getUriForFile(getContext(),
                                "com.draverio.icelsius2.fileprovider",
                                photoFile);
                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // The result comes back to onActivityResult under REQUEST_CAMERA.
                        startActivityForResult(takePhotoIntent, REQUEST_CAMERA);
                    }
                }
        }
    }
    /**
     * Returns true when the permission is held, or on platforms below API 23 where permissions are
     * granted at install. Otherwise it starts the request and returns false so the caller stops.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request the permission; the answer is handled in onRequestPermissionsResult
               requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_CAMERA);
                return false;
            }
        }
        return true;
    }

    /**
     * Thread pool instead of the default serial executor, so the load is not queued behind other
     * AsyncTasks. This relies on the loader created by the image tap that launched the camera; a
     * fragment recreated meanwhile has no loader and no dialog, so the photo is dropped.
     */
    private void onCaptureImageResult() {
        if (loadBitmapFromCapturedImage != null)
            loadBitmapFromCapturedImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * createTempFile adds a unique number between the prefix and the suffix, so two captures in
     * the same second still get separate files in the app's own external pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.e("Filepath", mCurrentPhotoPath);
        return image;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            // Check if the only required permission has been granted

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant retries the capture the user had started.
                takePhoto();
            } else {
                Toast.makeText(getContext(), "Permissions denied, The feature will not work", Toast.LENGTH_SHORT).show();
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture is handled; a cancelled camera leaves the dialog unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    onCaptureImageResult();
                    break;
            }
        }
    }

    /**
     * Names the output on the main thread, then decodes a reduced copy of the camera file and
     * saves it internally in the background. Finally it shows the copy in the dialog and removes
     * the full-size file.
     */
    private class LoadBitmapFromCapturedImage extends AsyncTask<Void, Void, Bitmap> {

        /**
         * A weak reference, so a pending load does not keep the dialog's view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        int targetW = 296;
        int targetH = 296;

        public LoadBitmapFromCapturedImage(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected void onPreExecute() {
            // The name is set before the background work starts, so the done and cancel handlers
            // can see it once the load begins.
            fileName = String.valueOf(System.currentTimeMillis()) + " .png";
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // This pass only fills outWidth and outHeight and allocates no pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Determine how much to scale down the image
                int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

                // Decode the image file into a Bitmap sized to fill the view
                bmOptions.inJustDecodeBounds = false;
                // Integer division gives min(photoW/296, photoH/296). A 3000x4000 photo gives
                // min(10, 13) = 10, which the decoder rounds down to the power of two 8. A photo
                // under 296 px on a side gives 0 or 1, and both decode at full size.
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;
                 Bitmap  bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

                 LoadSaveBitmap loadSaveBitmap = new LoadSaveBitmap(getContext());
                 // Saved at quality 100 under the same directory and name that the cancel handler
                 // deletes.
                 loadSaveBitmap.setExternal(false)
                         .setDirectory("SnapShotRecords")
                         .setFileName(fileName)
                         .save(bitmap, 100);
                return bitmap;
            } catch (Exception e) {
                e.getMessage();
                // A null result goes on to onPostExecute, where setImageBitmap(null) leaves the
                // dialog image empty.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Once the scaled copy is saved, the full-size camera file is no longer needed; only
            // the internal copy remains.
            new File(mCurrentPhotoPath).delete();
        }
    }

}
