package com.garberen.android.ui.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garberen.android.Application;
import com.garberen.android.util.ErrorReporter;
import com.garberen.canvas.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A view that can take or pick a photo and get it in a base64 encoded format for API calls.
 *
 * After inflating, the owning activity's onActivityResult() must call
 * AddPhotoView.handleActivityResult() (not named onActivityResult: android.view.View has a hidden
 * void method of that name) to handle photos taken or picked; it returns true if it handled the result.
 * Its onRequestPermissionsResult() must call handleRequestPermissionsResult() likewise.
 *
 * Call getBase64EncodedImage() to get the base64 encoded image for API calls.
 *
 * Call discardPhotoFile() to discard the photo file.
 */
public class AddPhotoView extends RelativeLayout {
  /**
   * Request codes returned by onActivityResult() to tell a camera result from a gallery result;
   * they must stay distinct from any other request code used by the owning activity.
   */
  private static final int PHOTO_FROM_CAMERA_REQ = 5000;
  private static final int PHOTO_FROM_GALLERY_REQ = 5001;

  private final LayoutInflater inflater;
  private ImageView photoPreview;
  private File photoFile;
  /**
   * Null until a photo has been taken or picked; true only when photoFile was created by this view
   * for the camera, so it is the only case discardPhotoFile() deletes.
   */
  private Boolean fromCamera;

  public AddPhotoView(Context context) {
    super(context);
    this.inflater = LayoutInflater.from(context);
    initViews();
  }

  public AddPhotoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.inflater = LayoutInflater.from(context);
    initViews();
  }

  public AddPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.inflater = LayoutInflater.from(context);
    initViews();
  }

  private void initViews() {
    this.inflater.inflate(R.layout.add_photo_layout, this, true);
    this.photoPreview = this.findViewById(R.id.image_preview);

    RelativeLayout clickable = this.findViewById(R.id.clickable_part);
    clickable.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String [] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // The context is cast to Activity, so this view must be inflated with an Activity context.
        // The camera is launched only when every permission is already granted; otherwise the
        // request goes out under code 1001 and no photo is taken on this click.
        if (Application.getPermissionHelper().requestPermissionsIfNeeded((Activity)getContext(), permissions, R.string.camera_permission, 1001))
          launchCamera();
      }
    });
  }

  public void launchCamera() {
    // The target file is created before the intent, because the FileProvider Uri and the later
    // loadBitmap() both read it from photoFile.
    this.photoFile = createImageFile();
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // A content Uri from the FileProvider is handed to the camera app
    Uri photoURI = FileProvider.getUriForFile(this.getContext(), "com.garberen.canvas.fileprovider", this.photoFile);
    // When no camera app resolves the intent, nothing is started, but photoFile still points at
    // the new, empty path.
    if (intent.resolveActivity(this.getContext().getPackageManager()) != null) {
      intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
      intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      ((Activity) this.getContext()).startActivityForResult(intent, PHOTO_FROM_CAMERA_REQ);
    }
  }

  /**
   * For the owning activity's onRequestPermissionsResult(): once the permissions asked for under
   * code 1001 (see the click handler) are all granted, the camera starts. Returns true if it
   * handled the result.
   */
  public boolean handleRequestPermissionsResult(int requestCode, int[] grantResults) {
    if (requestCode != 1001) {
      return false;
    }
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      granted &= result == PackageManager.PERMISSION_GRANTED;
    }
    if (granted) {
      launchCamera();
    }
    return true;
  }

  public void pickPhoto() {
    this.photoFile = createImageFile();
    Intent galleryIntent = new Intent(Intent.ACTION_PICK);
    galleryIntent.setType("image/*");
    // The file Uri is attached as EXTRA_OUTPUT, but the result handler reads the picked image's
    // own path from the returned Uri and replaces photoFile with it.
    galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.photoFile));
    ((Activity) this.getContext()).startActivityForResult(galleryIntent, PHOTO_FROM_GALLERY_REQ);
  }

  /** Returns true if the result was handled */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PHOTO_FROM_CAMERA_REQ) {
      if (resultCode == Activity.RESULT_OK) {
        this.fromCamera = true;
        // A sample size of 8 decodes at 1/8 of each dimension, e.g. 4000x3000 becomes 500x375,
        // which is enough for the preview.
        Bitmap bitmap = loadBitmap(8);
        if (bitmap != null)
          setImagePreview(bitmap);
      } else {
        Log.d("MD/AddPhotoView", "Image capture cancelled");
      }
      return true;
    }
    else if (requestCode == PHOTO_FROM_GALLERY_REQ) {
      if (resultCode == Activity.RESULT_OK) {
        this.fromCamera = false;
        Uri selectedImage = data.getData();
        // Asks the content resolver for the DATA column so the picked image can be read as a plain
        // file path.
        String[] filePath = { MediaStore.Images.Media.DATA };
        if (selectedImage == null) {
          Toast.makeText(this.getContext(), "Error picking photo", Toast.LENGTH_SHORT).show();
          ErrorReporter.logMessage("Uri was null after picking photo");
          return true;
        }
        Cursor c = this.getContext().getContentResolver().query(selectedImage, filePath, null, null, null);
        if (c == null) {
          Toast.makeText(this.getContext(), "Error picking photo", Toast.LENGTH_SHORT).show();
          ErrorReporter.logMessage("Cursor was null after picking photo");
          return true;
        }
        // When the cursor has no row, no DATA column or a null path, photoFile keeps the file from
        // pickPhoto(), which was never written, so loadBitmap() gets no bitmap and the preview is
        // unchanged.
        int columnIndex = c.getColumnIndex(filePath[0]);
        String path = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
        c.close();
        if (path != null)
          this.photoFile = new File(path);

        Bitmap bitmap = loadBitmap(8);
        if (bitmap != null)
          setImagePreview(bitmap);
      } else {
        Log.d("MD/AddPhotoView", "Image picking cancelled");
      }
      return true;
    } else {
      return false;
    }
  }

  public String getBase64EncodedImage() {
    // A sample size of 2 gives a larger image for upload than for the preview, e.g. 4000x3000
    // becomes 2000x1500, then JPEG at quality 50.
    Bitmap bitmap = loadBitmap(2);
    if (bitmap != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
      return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    } else {
      // An empty string means no photo is available.
      return "";
    }
  }

  public void discardPhotoFile() {
    // Picked gallery photos point at the user's own file, so only camera files are deleted; a null
    // fromCamera means nothing was chosen yet.
    if (this.photoFile != null && this.fromCamera != null && this.fromCamera)
      this.photoFile.delete();
  }

  private Bitmap loadBitmap(int inSampleSize) {
    if (this.photoFile == null)
      return null;

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = inSampleSize;
    // Returns null when the file is missing or cannot be decoded.
    Bitmap bitmap = BitmapFactory.decodeFile(this.photoFile.getAbsolutePath(), options);
    // Bitmaps don't keep their EXIF data which tells you the proper orientation of the photo.
    // It is common practice for people taking pictures on their phones in portrait to have a 0 degree
    // rotation photo with some EXIF data telling it that it should really be showed at a 90, 180 or 270 degree rotation.
    // We have to parse that data and transform bitmap accordingly
    int orientation = ExifInterface.ORIENTATION_UNDEFINED;
    try {
      // A missing tag or a failed read leaves the orientation at 0, so the bitmap is returned
      // without rotation.
      orientation = new ExifInterface(this.photoFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    } catch (IOException e) {
      e.printStackTrace();
    }
    switch (orientation)
    {
      case ExifInterface.ORIENTATION_ROTATE_180:
        return rotateBitmap(bitmap, 180);
      case ExifInterface.ORIENTATION_ROTATE_90:
        return rotateBitmap(bitmap, 90);
      case ExifInterface.ORIENTATION_ROTATE_270:
        return rotateBitmap(bitmap, 270);
    }
    return bitmap;
  }

  private void setImagePreview(Bitmap bitmap) {
    bitmap = cropToSquare(bitmap);
    this.photoPreview.setImageBitmap(bitmap);
  }

  private static Bitmap cropToSquare(Bitmap bitmap) {
    int height = bitmap.getHeight();
    int width = bitmap.getWidth();
    // Keeps the centred square of the shorter side, e.g. 500x375 gives 375x375 starting at x = 250
    // - 187 = 63.
    if (height > width) {
      return Bitmap.createBitmap(bitmap, 0, height / 2 - width / 2, width, width);
    } else if (height < width) {
      return Bitmap.createBitmap(bitmap, width / 2 - height / 2, 0, height, height);
    } else {
      return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }
  }

  private File createImageFile() {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "IMG_" + timeStamp + ".jpg";
    File storageDir = new File(this.getContext().getFilesDir(), "add_photo");
    File imageFile = new File(storageDir, imageFileName);
    // Creates the add_photo directory under internal storage; the FileProvider must be configured
    // to expose that directory.
    imageFile.getParentFile().mkdirs();
    return imageFile;
  }

  private static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
    Matrix matrix = new Matrix();
    matrix.postRotate(degree);
    // Rotation by 90 or 270 swaps width and height, e.g. 500x375 becomes 375x500.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
