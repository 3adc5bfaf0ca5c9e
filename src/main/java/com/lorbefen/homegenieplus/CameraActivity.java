/*
 * Shows a camera module's picture and keeps refreshing it while the screen is visible. onCreate
 * takes the module from the intent and swaps it for the manager's instance; onResume posts the
 * imageUpdater runnable, which runs ImageLoaderAsyncTask on a one-thread executor. The task
 * downloads one frame, either through the connector's API or straight from the camera URL, and
 * onPostExecute shows it and posts the next run 75 ms later. onPause calls dispose, which removes
 * the pending run and nulls the handler, so the loop stops until the next resume.
 */
package com.lorbefen.homegenieplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbefen.homegenie.client.httprequest.HttpRequest;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActivity extends AppCompatActivity {

    private Module module;
    private TextView title;
    private ImageView cameraImage;
    private Handler handyHandler;
    /**
     * One thread, and the next load is posted only after the previous one finishes, so downloads
     * run one at a time.
     */
    private ExecutorService asyncTaskExecutor = Executors.newFixedThreadPool(1);
    private String imageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Util.commonActivityInit(this);

        setContentView(R.layout.activity_camera);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(typeface);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            module = (Module)extras.getSerializable("module");
        }

        if (module != null) {

            // Looking the module up by provider, domain and address gives the manager's own
            // instance, with its connector, instead of the object carried in the extras.
            module = HomeGenieManager.getInstance().getModule(
                module.getProviderId(),
                module.Domain,
                module.Address
            );

            title = findViewById(R.id.toolbar_subtitle);
            title.setText(module.getDisplayName());

            cameraImage = findViewById(R.id.camera_image);

        } else {

            // Without a module there is nothing to show, so the activity closes.
            finish();
        }
    }

    /**
     * The old bitmap is recycled to free its pixels at once, and the view must then drop it
     * because drawing a recycled bitmap throws.
     */
    private void disposeBitmap() {
        Drawable cameraDrawable = cameraImage.getDrawable();
        if (cameraDrawable != null && BitmapDrawable.class.isAssignableFrom(cameraDrawable.getClass())) {
            Bitmap bitmap = ((BitmapDrawable)cameraDrawable).getBitmap();
            bitmap.recycle();
        }
        cameraImage.setImageDrawable(null);
    }

    /**
     * Removing first keeps at most one pending update; with no handler, as after pause, nothing is
     * scheduled and the loop ends.
     */
    private void refreshImage(int timeout) {
        if (handyHandler != null) {
            handyHandler.removeCallbacks(imageUpdater);
            handyHandler.postDelayed(imageUpdater, timeout);
        }
    }

    public void dispose() {

        Log.d("CAMERA_INPUT", "DISPOSED");

        if (handyHandler != null) {
            handyHandler.removeCallbacks(imageUpdater);
            // Nulling the handler also stops a load still in flight from posting the next run
            // through refreshImage.
            handyHandler = null;
        }

        disposeBitmap();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        module = (Module)savedInstanceState.getSerializable("module");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("module", module);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (handyHandler == null) {
            handyHandler = new Handler();
        }

        refreshImage(100);

        Util.resumeHomeGenieManager(getApplicationContext(), false, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();

        dispose();

        Util.pauseHomeGenieManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // each instance has its own pool thread
        asyncTaskExecutor.shutdown();
    }

    public class ImageLoaderAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        public Bitmap doInBackground(Void... params) {

            Bitmap bmp = null;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {

                HttpRequest con = null;

                String staticImageUrl = HomeGenieHelper.getParameterValueOrDefault(CameraActivity.this.module, "IpCamera.ImageURL", "").trim();
                String useProxy = HomeGenieHelper.getParameterValueOrDefault(CameraActivity.this.module, "IpCamera.UseProxy", "no").trim();

                // The connector's API is used when the proxy setting is "yes" in any letter case
                // or the module has no image URL of its own.
                if (useProxy.toLowerCase().equals("yes") || staticImageUrl.isEmpty()) {

                    // The millisecond timestamp at the end changes the query on every request,
                    // giving "<base>api/<Domain>/<Address>/Camera.GetPicture/?<millis>".
                    imageUrl = String.format(
                        "%sapi/%s/%s/Camera.GetPicture/?%s",
                        module.getConnector().getBaseHttpAddress(),
                        module.Domain,
                        module.Address,
                        (new Date()).getTime()
                    );

                    con = module.getConnector().getHttpRequest(imageUrl);

                } else {

                    imageUrl = staticImageUrl;

                    String username = HomeGenieHelper.getParameterValueOrDefault(CameraActivity.this.module, "IpCamera.Username", "").trim();
                    String password = HomeGenieHelper.getParameterValueOrDefault(CameraActivity.this.module, "IpCamera.Password", "").trim();

                    con = new HttpRequest(imageUrl, "GET");
                    // Basic authentication is added only when a user name is set; the password is
                    // then sent even if empty.
                    if (!username.equals("")) {
                        con.basic(username, password);
                    }

                }

                con.connectTimeout(10000);
                con.readTimeout(10000);

                // Status codes of 400 and above leave bmp null, and read or decode errors are
                // swallowed the same way.
                if (con.code() < 400) {
                    try {
                        con.receive(os);
                        byte[] data = os.toByteArray();
                        Log.d("CAMERA_WIDGET", "Loaded " + data.length + " bytes");
                        // decodeByteArray gives null when the bytes are not a decodable image.
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } catch (Exception ignored) {

                    } finally {

                        try {
                            os.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

            } catch (HttpRequest.HttpRequestException ignored) {

            }

            return bmp;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {

            // A failed load keeps the previous picture on screen, and the loop still continues.
            if (bitmap != null) {

                disposeBitmap();

                CameraActivity.this.cameraImage.setImageBitmap(bitmap);
            }

            refreshImage(75);

        }

    }

    private Runnable imageUpdater = new Runnable() {

        @Override
        public void run() {
            // Each run creates a new task, since an AsyncTask instance can execute only once.
            new ImageLoaderAsyncTask().executeOnExecutor(asyncTaskExecutor);
        }
    };

}
