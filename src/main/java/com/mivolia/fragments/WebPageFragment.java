/*
 * Loads the single URL passed in the fragment arguments into a WebView and shows a loading overlay
 * with a percentage. When a page starts, the overlay is scheduled to appear after 500 ms, so pages
 * that finish sooner never show it. When the page finishes, every pending post on the shared
 * handler is cancelled and the overlay is hidden. onDestroy clears the handler so that no queued
 * runnable touches the views afterwards.
 */
package com.mivolia.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivolia.R;

public class WebPageFragment extends BaseFragment {
  private static final String keyPrefix = "com.mivolia.fragments.q";

  /**
   * The key under which newInstance stores the URL and onActivityCreated reads it back.
   */
  private static final String uriArgKey = keyPrefix + ".URI";

  private View progressGroup;
  private TextView loadingText;
  private WebView webView;
  private final Handler handler = new Handler();

  public static WebPageFragment newInstance(String uri) {
      Bundle bundle = new Bundle();
      bundle.putString(uriArgKey, uri);
      WebPageFragment fragment = new WebPageFragment();
      fragment.setArguments(bundle);
      return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_simple_web_view, container, false);
    webView = (WebView) view.findViewById(R.id.web);
    progressGroup = view.findViewById(R.id.view_group_progress_bar);
    loadingText = (TextView) view.findViewById(R.id.text_loading);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    webView.setWebChromeClient(chromeClient);
    webView.setWebViewClient(pageClient);

    final int fillColour = getResources().getColor(R.color.app_primary);
    final int redColour = Color.red(fillColour);
    final int greenColour = Color.green(fillColour);
    final int blueColour = Color.blue(fillColour);
    // An alpha of 1 out of 255 gives an almost fully transparent background in the app's primary
    // RGB.
    webView.setBackgroundColor(Color.argb(1, redColour, greenColour, blueColour));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // Without the argument the WebView stays blank.
    if(getArguments().containsKey(uriArgKey)) {
      webView.loadUrl(getArguments().getString(uriArgKey));
    }
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private final WebViewClient pageClient = new WebViewClient() {

    @Override
    public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
      // The 500 ms delay hides the web view and shows the overlay only for loads that are still
      // running by then.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          webView.setVisibility(View.INVISIBLE);
          loadingText.setText(R.string.text_loading);
          progressGroup.setVisibility(View.VISIBLE);
        }
      }, 500);
    }

    @Override
    public void onPageFinished(final WebView webView, String url) {
      // This cancels the delayed show runnable, along with anything else queued on the handler,
      // before posting the hide.
      handler.removeCallbacksAndMessages(null);
      handler.post(new Runnable() {
        @Override
        public void run() {
          progressGroup.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
        }
      });
    }
  };

  private final WebChromeClient chromeClient = new WebChromeClient() {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // newProgress runs from 0 to 100, so a value of 42 shows "42%".
      loadingText.setText(Integer.toString(newProgress) + "%");
    }
  };
}
