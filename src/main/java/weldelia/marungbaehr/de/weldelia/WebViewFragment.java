/*
 * Displays one page in a WebView, taking the page source, title and source kind from the fragment
 * arguments. The "uri" argument is either loaded as an address or, when "from_downloaded" is true,
 * rendered as inline HTML against the help asset folder. The first page loads inside the view, and
 * later link taps are handed to an ACTION_VIEW intent. A page closing its window pops this
 * fragment off the back stack. While the fragment lives, it replaces the activity title with its
 * own and clears the options menu.
 */
package weldelia.marungbaehr.de.weldelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class WebViewFragment extends Fragment {
    /**
     * Holds the activity title from before this fragment took over, so onDestroy can put it back.
     */
    private CharSequence oldTitle;
    private String newTitle;
    private Bundle mBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call onPrepareOptionsMenu would not be invoked, and the host's menu items
        // would stay visible.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_detail, container, false);

        WebView webView = rootView.findViewById(R.id.webview);

        webView.setWebViewClient(new WebViewClient(){
            // Each client has its own flag. Until the first page finishes loading, navigations
            // such as redirects stay inside the WebView.
            private boolean mFirstPageLoaded = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // After the first load, every navigation is passed to an external viewer, and
                // returning true cancels the load in the WebView.
                if (mFirstPageLoaded) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(i);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mFirstPageLoaded = true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // Lets a page close itself through window.close(); popping the back stack removes
                // this fragment.
                getFragmentManager().popBackStack();
            }
        });

        // Arguments are required. getBoolean returns false when "from_downloaded" is absent, so
        // callers that set only "uri" and "title" get the address branch.
        mBundle = getArguments();

        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        if(!mBundle.getBoolean("from_downloaded")) {
            webView.loadUrl(mBundle.getString("uri"));
        } else {
            // Here "uri" holds HTML markup. The base URL makes relative references resolve inside
            // the help asset folder.
            webView.loadDataWithBaseURL("file:///android_asset/help/", mBundle.getString("uri"), "text/html", "utf-8", null);
        }

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item so no host action shows above the page.
        menu.clear();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here, before onResume runs, so the title is ready when the fragment takes over the
        // activity title.
        this.newTitle = mBundle.getString("title");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's title is captured on the first resume and restored in onDestroy, so the
        // page title shows only while this fragment is alive.
        if (this.oldTitle == null)
            this.oldTitle = MainActivity.getInstance().getTitle();
        MainActivity.getInstance().setTitle(this.newTitle);
    }

    @Override
    public void onDestroy() {
        // Puts back the title captured on the first resume.
        MainActivity.getInstance().setTitle(this.oldTitle);
        super.onDestroy();
    }
}
