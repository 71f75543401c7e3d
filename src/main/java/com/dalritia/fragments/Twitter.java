/*
 * Shows Twitter in a WebView and saves the photo or mp4 shown in a tweet's photo viewer.
 * onPageStarted resets the captured URL list and hides the button. onLoadResource shows the button
 * on status photo pages and appends each jpg-format or mp4 resource in the order it loads. The
 * click handler picks one entry using the photo number at the end of the page URL and starts a
 * DownloadTask for it.
 */
package com.dalritia.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritia.R;
import com.dalritia.utilities.DownloadTask;
import com.dalritia.utilities.Utills;

import java.util.ArrayList;

public class Twitter extends Fragment {

   private WebView webView;
   /**
    * Recreated on every page start, so it only holds resources of the current page.
    */
   public ArrayList<String> urls;
   private Button download;
   final Handler handler = new Handler();
   private TextView loadingTextView;
   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.layout_twitter, container, false);
      webView = view.findViewById(R.id.twitterWebview);
      download = view.findViewById(R.id.download);
      loadingTextView = view.findViewById(R.id.loadingText);

      // The loading text is swapped for the page after a fixed 3 seconds, whatever the load
      // progress.
      getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  loadingTextView.setVisibility(View.GONE);
                  webView.setVisibility(View.VISIBLE);
               }
            }, 3000);

         }
      });

      download.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {
            try{
               if(urls.size() > 0){
                  // For a URL ending in /status/123/photo/2, the last segment "2" selects index 1,
                  // the second captured URL.
                  String webURL[] = webView.getUrl().split("/");
                  String downloadURL = urls.get(Integer.parseInt(webURL[webURL.length - 1]) - 1);

                  if(Utills.isConnectingToInternet(getActivity().getApplicationContext())){
                     String ts = Long.toString(System.currentTimeMillis()/1000);
                     // mp4 URLs go to the GIFs directory and everything else to the images
                     // directory, each named after the current Unix time in seconds.
                     if(downloadURL.contains("mp4")){
                        new DownloadTask(getActivity().getApplicationContext(),downloadURL, ts +".mp4", Utills.twitterGifsDirectory,0,0);
                     }
                     else {
                        new DownloadTask(getActivity().getApplicationContext(),downloadURL, ts +".jpg", Utills.twitterImagesDirectory,0,0);
                     }
                  }
               }
               else{
                  Toast.makeText(getActivity().getApplicationContext(),"Something went wrong, Try again.",Toast.LENGTH_LONG).show();
               }

            }catch (Exception e){
               // A non-numeric last segment or an index outside the list also ends here, with the
               // same toast.
               Toast.makeText(getActivity().getApplicationContext(),"Something went wrong, Try again.",Toast.LENGTH_LONG).show();
            }

         }
      });
      webView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Every key event that is not a down event is consumed, so only the down event of Back
            // is handled.
            if (event.getAction() != KeyEvent.ACTION_DOWN){
               return true;
            }
            else if(keyCode == KeyEvent.KEYCODE_BACK){
               if(webView.canGoBack())
                  webView.goBack();
               else{
                  getActivity().onBackPressed();
               }
               return true;
            }
            return false;
         }
      });
      webView.setWebViewClient(new WebViewClient() {
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            urls = new ArrayList<>();
            download.setVisibility(View.GONE);
         }

         @Override
         public void onPageFinished(WebView view, final String url) {

         }
         @Override
         public void onLoadResource(WebView view, String url) {
            // Only pages whose URL contains both "status" and "photo" show the button and capture
            // media; on any other page the button is hidden.
            if(webView.getUrl().contains("status") && webView.getUrl().contains("photo")){
               if(download.getVisibility() == View.GONE)
                  download.setVisibility(View.VISIBLE);
               // Only jpg-format and mp4 resources are kept, appended in load order, which the
               // click handler's index depends on.
               if(url.contains("format=jpg") || url.contains(".mp4")){
                  urls.add(url);
               }
            }
            else{
               if(download.getVisibility() == View.VISIBLE)
                  download.setVisibility(View.GONE);
            }

         }
      });
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setDomStorageEnabled(true);
      webView.loadUrl("https://www.twitter.com");
      return view;
   }
}
