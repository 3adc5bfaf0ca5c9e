/*
 * Looks up the media item held by a list holder on the movie database's multi-search service on a
 * background thread, and fills in its description and cover image. doInBackground takes the item
 * from the holder and hands it to getMovieDbTitleData, which builds the query URL, runs an HTTP
 * GET, reads the body through stringify and passes it to parseResult, which writes into the item
 * in place. onPostExecute then calls the completion callback on the main thread.
 * setOnCompleteListener must be called before the task finishes, because onPostExecute calls the
 * callback without checking it.
 */
package com.lorbefen.homegenieplus.mediaserver.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorbefen.homegenieplus.mediaserver.AvMediaItem;
import com.lorbefen.homegenieplus.mediaserver.adapters.MediaFileRecyclerViewAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDbLoader extends AsyncTask<Void, Void, Void> {

    /**
     * Supplies the item to look up; the lookup writes its results straight into that item rather
     * than returning them.
     */
    private MediaFileRecyclerViewAdapter.BaseHolder holder;

    public MovieDbLoader(MediaFileRecyclerViewAdapter.BaseHolder holder) {
        this.holder = holder;
    }

    private MovieDbLoaderCallback callback;

    @Override
    public Void doInBackground(Void... voids) {
        // Runs off the main thread, so the item's fields change here and should only be read after
        // onComplete fires.
        AvMediaItem mediaItem = holder.getMediaFile();

        getMovieDbTitleData(mediaItem);

        return null;
    }

    @Override
    public void onPostExecute(Void avoid) {
        super.onPostExecute(avoid);
        // Fires whether or not the lookup succeeded, because every failure is absorbed inside
        // getMovieDbTitleData.
        callback.onComplete();
    }

    public void setOnCompleteListener(MovieDbLoaderCallback callback) {
        this.callback = callback;
    }

    public interface MovieDbLoaderCallback {
        void onComplete();
    }

    private void getMovieDbTitleData(AvMediaItem item) {
        // Uri.encode percent-encodes the title so spaces or an ampersand in it cannot break the
        // query string, e.g. "Blade Runner" is sent as "Blade%20Runner".
        StringBuilder uri = new StringBuilder()
                .append("http://api.themoviedb.org/3/search/multi")
                .append("?api_key="+"YOUR_TMDB_API_KEY")
                .append("&query="+ Uri.encode(item.Title));

        InputStream inputStream = null;
        String jsonResult = "";
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
        }
        try {
            // Timeouts are in milliseconds: 15 s to connect and 10 s to read.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            //set timeout for reading InputStream
            connection.setReadTimeout(10000);
            // set timeout for connection
            connection.setConnectTimeout(15000);
            //set HTTP method to GET
            connection.setRequestMethod("GET");
            // ask for a JSON response
            connection.addRequestProperty("Accept", "application/json");
            //set it to true as we are connecting for input
            connection.setDoInput(true);
            // open the connection
            connection.connect();
            // get the response code
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            // On a 4xx or 5xx status, getInputStream throws an IOException, which the catch below
            // absorbs so the item keeps its old values.
            Log.d("OMDB","The response code is: "+ responseCode + " "+ responseMessage);
            // convert the InputStream into a String
            inputStream = connection.getInputStream();
            jsonResult = stringify(inputStream);

            parseResult(item, jsonResult);

        } catch (Exception e) {
            // network or parsing failure: the item is left unchanged
        } finally {
            try {
                // The stream is null when the failure happened before it was opened; errors while
                // closing are ignored.
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    private void parseResult(AvMediaItem item, String result) {
        try {
            // A missing "results" key throws JSONException, which is logged below; a "results"
            // value that is not an array fails the cast and is caught by the caller's catch
            // instead.
            JSONObject response = new JSONObject(result);
            JSONArray movies = (JSONArray)response.get("results");
            for (int m=0; m < movies.length(); m++) {
                JSONObject movie = movies.getJSONObject(m);
                // a JSON null poster_path (no poster) counts as empty, not as the text "null"
                String poster_path = JSONObject.NULL.equals(movie.get("poster_path")) ? "" : movie.getString("poster_path");
                // getString throws when a result has no "overview", which ends the whole loop, so
                // later results are not tried.
                String overview = movie.getString("overview");
                // the first result having a poster is used
                if (!poster_path.isEmpty()) {
                    item.Description = overview;
                    // The poster path from the response is appended to the fixed image base URL.
                    item.CoverImage = "http://image.tmdb.org/t/p/w500/" + poster_path;
                    // If no result has a poster, the item is left as it was.
                    break;
                }
            }
        } catch (JSONException e) {
            System.err.println(e);
            // The raw response is logged to show what failed to parse.
            Log.d("OMDB", "Error parsing JSON. String was: " + result);
        }
    }

    // convert InputStream to String (only the first line is read)
    public String stringify(InputStream inputStream) throws IOException {

        // The body is decoded as UTF-8.
        InputStreamReader reader = new InputStreamReader(inputStream,"UTF-8");
        BufferedReader bufferedReader = new BufferedReader(reader);

        return bufferedReader.readLine();

    }
}
