/*
 * Hosts the Instagram site in a WebView and lets the user save the image or video they tapped,
 * using a download button. Injected JavaScript reports taps through JavascriptBridge, which sets
 * the imgClicked or videoClicked flag and may record an image URL. onLoadResource then fills
 * downloadURL on story pages, or collects up to two mp4 URLs after a video tap. The click handler
 * reads this shared state, starts DownloadTask instances and resets the state. Timed Handler tasks
 * hide the button and clear what was captured, so the button must be pressed within those windows.
 */
package com.dalritia.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritia.R;
import com.dalritia.utilities.DownloadTask;
import com.dalritia.utilities.Utills;

import java.util.ArrayList;
import java.util.Random;

public class Instagram extends Fragment {

   private WebView webView;
   final Handler handler = new Handler();
   String downloadURL = "";
   private Button download;
   private ArrayList<String> videoURLs;
   /**
    * Flags holding 0 or 1, set to 1 by the JavaScript bridge or onLoadResource and reset to 0
    * after each download click; the click handler checks videoClicked before imgClicked.
    */
   private int videoClicked = 0,imgClicked = 0;
   private NotificationManager manager;
   private NotificationCompat.Builder builder;
   /**
    * NOTIF_ID is drawn at random between min and max inclusive, for the merge notification.
    */
   private int NOTIF_ID,min = 123456,max = 789123;
   private TextView loadingTextView;
   /**
    * Counts delayed reveal tasks that have run; while it is 3 or less, every loaded resource hides
    * the page behind the loading text again.
    */
   private int loading = 1;

   @SuppressLint("SetJavaScriptEnabled")
   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      View view =  inflater.inflate(R.layout.layout_instagram, container, false);
      download = view.findViewById(R.id.download);
      loadingTextView = view.findViewById(R.id.loadingText);
      download.setVisibility(View.GONE);
      download.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Without the required permissions nothing is downloaded; the permissions are
            // requested instead, and the user has to tap again.
            if(Utills.hasPermissions(getActivity().getApplicationContext(), Utills.PERMISSIONS)){
               try {
                  if(videoClicked == 1 ){
                     // An empty list only shows a hint; execution still reaches the reset below.
                     if(videoURLs.size() == 0){
                        Toast.makeText(getActivity().getApplicationContext(),"Click on any image or video and then click on download button.",Toast.LENGTH_LONG).show();
                     }
                     // A single captured mp4 is saved straight into the Instagram videos
                     // directory, named after the current Unix time in seconds.
                     if(videoURLs.size() == 1 ){
                        downloadURL = videoURLs.get(0);

                        if(!downloadURL.equals("")){
                           if(Utills.isConnectingToInternet(getActivity().getApplicationContext())){
                              String ts = Long.toString(System.currentTimeMillis()/1000);

                              if(downloadURL.contains("mp4")){
                                 new DownloadTask(getActivity().getApplicationContext(), downloadURL, ts + ".mp4",Utills.instagramVideosDirectory,0,0);
                              }
                           }
                        }
                        else{
                           Toast.makeText(getActivity().getApplicationContext(),"Click on any image or video and then click on download button.",Toast.LENGTH_LONG).show();
                        }
                     }
                     // Two captured URLs are both fetched into the temporary directory, and an
                     // ongoing notification is shown for the merged file.
                     if (videoURLs.size() == 2  ){
                        if(Utills.isConnectingToInternet(getActivity().getApplicationContext())){
                           String ts = Long.toString(System.currentTimeMillis()/1000);

                           //Downloading Videos
                           new DownloadTask(getActivity().getApplicationContext(), videoURLs.get(0), ts + ".mp4",Utills.instagramTempDirectory,0,1);
                           // Dividing by 2000 instead of 1000 gives the second file a different
                           // name: at 10,000,000 ms the names are 10000.mp4 and 5000.mp4.
                           ts = Long.toString(System.currentTimeMillis() / 2000);
                           new DownloadTask(getActivity().getApplicationContext(), videoURLs.get(1), ts + ".mp4",Utills.instagramTempDirectory,1,0);

                           //Showing Videos merging notification
                           ts = Long.toString(System.currentTimeMillis() / 1000);
                           // The merged file name is recorded in Utills, together with the
                           // notification ID below.
                           Utills.mergedVideoFileName = ts;
                           // The notification is ongoing and not auto-cancelled, so it stays up;
                           // setProgress(0, 0, true) below makes its bar indeterminate.
                           builder = new NotificationCompat.Builder(getActivity().getApplicationContext(), Utills.NOTIFICATION_CHANNEL_ID)
                                   .setSmallIcon(R.drawable.ic_stat_clicksave)
                                   .setPriority(NotificationCompat.PRIORITY_MAX)
                                   .setLargeIcon(BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_launcher))
                                   .setContentTitle(ts + ".mp4")
                                   .setColor(getActivity().getResources().getColor(R.color.colorPrimary))
                                   .setOngoing(true).setAutoCancel(false);
                           manager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                           // nextInt(789123 - 123456 + 1) yields 0 to 665667, and adding 123456
                           // gives 123456 to 789123 inclusive.
                           NOTIF_ID = new Random().nextInt(max - min + 1) + min;
                           builder.setProgress(0, 0, true);
                           manager.notify(NOTIF_ID, builder.build());

                           Utills.mergedVideoNotificationID = NOTIF_ID;
                           Toast.makeText(getActivity().getApplicationContext(),"Downloading Started",Toast.LENGTH_LONG).show();
                        }

                     }
                  }
                  else if(imgClicked == 1 ){
                     // In image mode the URL comes from the bridge or, on story pages, from
                     // onLoadResource, which can also capture an mp4; such URLs are saved as
                     // videos.
                     if(!downloadURL.equals("")){
                        if(Utills.isConnectingToInternet(getActivity().getApplicationContext())){
                           String ts = Long.toString(System.currentTimeMillis()/1000);

                           if(downloadURL.contains("mp4")){
                              new DownloadTask(getActivity().getApplicationContext(),downloadURL,ts + ".mp4",Utills.instagramVideosDirectory,0,0);
                           }
                           else {
                              new DownloadTask(getActivity().getApplicationContext(),downloadURL,ts + ".jpg",Utills.instagramImagesDirectory,0,0);
                           }
                        }
                     }
                     else {
                        Toast.makeText(getActivity().getApplicationContext(),"Click on any image and then click on download button.",Toast.LENGTH_LONG).show();
                     }
                  }
                  // State is reset after every attempt, whether or not a download started, so the
                  // next download needs a fresh tap.
                  imgClicked = 0;
                  videoClicked = 0;
                  videoURLs.clear();
                  downloadURL="";

               }catch (Exception e){
                  // Any failure in the branches above, such as a missing activity or a bad list
                  // access, ends in this toast.
                  e.printStackTrace();
                  Toast.makeText(getActivity().getApplicationContext(),"Something went wrong, Try again.",Toast.LENGTH_LONG).show();
               }
               
            }
            else{
               ActivityCompat.requestPermissions(getActivity(),Utills.PERMISSIONS,Utills.PERMISSION_ALL);
            }
         }
      });

      webView = view.findViewById(R.id.instagramWebview);
      // Exposes the bridge to page scripts under the name that the injected JavaScript calls.
      webView.addJavascriptInterface(new JavascriptBridge(),"javasciptinterfaceCall");
      webView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Every key event that is not a down event is consumed, so only the down event of Back
            // does anything here.
            if (event.getAction() != KeyEvent.ACTION_DOWN){
               return true;
            }
            else if(keyCode == KeyEvent.KEYCODE_BACK){
               if(webView.canGoBack()){
                  // Leaving a story hides the button that onLoadResource showed for it.
                  if(webView.getUrl().contains("stories") && download.getVisibility() == View.VISIBLE){
                     download.setVisibility(View.GONE);
                  }
                  webView.goBack();
               }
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
            // Clearing the cache on story pages means story media requested after this are not
            // served from the cache.
            if(url.contains("stories"))
               webView.clearCache(true);

         }
         @Override
         public void onLoadResource(final WebView view, final String url) {

            // During the first loading phase, each resource load hides the page and schedules a
            // reveal 5 seconds later. Because loading changes only when such a task runs, every
            // resource loaded within those 5 seconds schedules its own task.
            if(loading <= 3 ){
               loadingTextView.setVisibility(View.VISIBLE);
               webView.setVisibility(View.GONE);

               getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           loadingTextView.setVisibility(View.GONE);
                           webView.setVisibility(View.VISIBLE);

                           // A query_hash request seen by the first reveal ends the loading phase
                           // at once by jumping to 4; otherwise three reveals raise the counter
                           // from 1 to 4.
                           if(loading == 1 && url.contains("query_hash"))
                              loading = 4;
                           else
                              loading ++;
                        }
                     }, 5000);
                  }
               });
            }

            // On story pages the button stays visible. Each .jpg or .mp4 resource overwrites
            // downloadURL, so the last one loaded is saved, and imgClicked routes the click to the
            // image branch.
            if(webView.getUrl().contains("stories")){
               if(download.getVisibility() == View.GONE)
                  download.setVisibility(View.VISIBLE);
               if (url.contains(".jpg") || url.contains(".mp4")) {
                  downloadURL = url;
                  imgClicked = 1;
               }
            }
            else{
               if(videoClicked == 1){
                  // After a video tap, at most two distinct mp4 URLs are kept; two URLs send the
                  // click into the merge branch.
                  if(videoURLs.size() < 2 && url.contains(".mp4") && !videoURLs.contains(url)){
                     videoURLs.add(url);
                  }
               }
               // On the feed and on post pages, the tap listeners are injected again on resource
               // loads, so images and videos rendered later get them too.
               if(webView.getUrl().equals("https://www.instagram.com/") || webView.getUrl().contains("https://www.instagram.com/p/") ){
                  if( !url.contains("logging_client_events") || !url.contains(".jpg") || !url.contains(".mp4") || !url.contains(".js") || !url.contains("version") ){

                     // Defines imgClicked(e), which searches the grandchildren of the tapped
                     // element for an IMG and passes its src to the bridge. It is attached to the
                     // grandparent of each img whose parent is neither a SPAN nor an A, and whose
                     // parent has no previous sibling or one that is not a CANVAS.
                     view.loadUrl("javascript: function imgClicked(e){ var childNodes = e.childNodes; for(var i = 0;i < childNodes.length;i++){ if(childNodes[i].childNodes.length > 0){ for(var j = 0;j < childNodes[i].childNodes.length;j++){ if(childNodes[i].childNodes[j].nodeName == 'IMG'){ javasciptinterfaceCall.imgClicked(childNodes[i].childNodes[j].src); }  }  }  } } var imgElements = document.getElementsByTagName('img');for(var i = 0 ;i < imgElements.length ;i++){ var parent = imgElements[i].parentNode; if(parent.nodeName != 'SPAN' && parent.nodeName != 'A'){ if(parent.previousSibling == null){ parent.parentNode.removeEventListener('click',function(){ imgClicked(this); }, false); parent.parentNode.addEventListener('click',function(){ imgClicked(this); }, false); } else { if(parent.previousSibling.nodeName != 'CANVAS'){ parent.parentNode.removeEventListener('click',function(){ imgClicked(this); }, false); parent.parentNode.addEventListener('click',function(){ imgClicked(this); }, false); } } }}");
                     // Attaches a click listener that calls the bridge's videoClicked to the
                     // grandparent of each element with the videoSpritePlayButton class.
                     view.loadUrl("javascript: var videoElements = document.getElementsByClassName('videoSpritePlayButton');for(var i = 0 ;i < videoElements.length ;i++){ var parent = videoElements[i].parentNode;    parent.parentNode.removeEventListener('click',function(){        javasciptinterfaceCall.videoClicked();    }, false);    parent.parentNode.addEventListener('click',function(){ javasciptinterfaceCall.videoClicked();    }, false); }");

                  }
               }
            }
         }
         @Override
         public void onPageFinished(WebView view, String url) {

         }
      });
      // JavaScript must be enabled both for the site and for the injected javascript: URLs; DOM
      // storage is also turned on for the page.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setDomStorageEnabled(true);
      webView.loadUrl("https://www.instagram.com");
      // The list has to exist before the download click or the video branch of onLoadResource uses
      // it.
      videoURLs = new ArrayList<>();
      return view;
   }
   /**
    * Its methods are called from page JavaScript on a WebView background thread, so all view
    * changes are posted with runOnUiThread.
    */
   public class JavascriptBridge {
      @JavascriptInterface
      public void imgClicked(String src){
         // Switches to image mode with a fresh list; only the first src is kept, until the
         // 7-second task clears downloadURL.
         videoURLs = new ArrayList<>();
         imgClicked  = 1;
         if(downloadURL.equals("")){
            downloadURL = src;
         }
         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // In video mode the image button and its 7-second timer are skipped, leaving the
               // video timers in charge.
               if(videoClicked != 1){
                  download.setVisibility(View.VISIBLE);
                  Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
                  download.startAnimation(myAnim);
                  handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        download.setVisibility(View.GONE);
                        downloadURL = "";
                     }
                  }, 7000);
               }
            }
         });
      }
      @JavascriptInterface
      public void videoClicked(){
         // Starts video mode with an empty list. The button appears after 5 seconds, giving
         // onLoadResource time to collect mp4 URLs, and disappears at 15 seconds, when the
         // collected URLs are cleared.
         videoURLs = new ArrayList<>();
         videoClicked = 1;
         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     download.setVisibility(View.VISIBLE);
                     Animation myAnim = AnimationUtils.loadAnimation(download.getContext(), R.anim.zoom_in);
                     download.startAnimation(myAnim);
                  }
               }, 5000);
               handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     download.setVisibility(View.GONE);
                     videoURLs.clear();
                  }
               }, 15000);
            }
         });
      }
   }
}
