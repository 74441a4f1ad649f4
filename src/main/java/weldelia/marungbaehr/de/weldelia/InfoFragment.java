/*
 * Fills the arguments of its WebViewFragment base before that base's onCreate runs: the title
 * "Info" and the bundled about page. When files/about.html is not empty, its contents replace the
 * URI, and a flag marks them as downloaded.
 */
package weldelia.marungbaehr.de.weldelia;

import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * The about page: the one MainActivity.downloadAboutHtml saved as files/about.html when there is
 * one, else the bundled assets/help/about.html.
 */
public class InfoFragment extends WebViewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showContentFrame();

        Bundle bundle = new Bundle();
        bundle.putString("title", "Info");
        bundle.putString("uri", "file:///android_asset/help/about.html");
        File about = new File(getActivity().getFilesDir(), "about.html");
        // length() is 0 for a missing file as well, so a missing or empty file both keep the
        // bundled page.
        if (about.length() > 0) {
            try (Scanner scanner = new Scanner(about, "UTF-8")) {
                // With "\\A" as delimiter, next() returns the whole file, so "uri" then holds the
                // page's HTML, not an address.
                bundle.putString("uri", scanner.useDelimiter("\\A").next());
                bundle.putBoolean("from_downloaded", true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Set before super.onCreate runs.
        setArguments(bundle);

        super.onCreate(savedInstanceState);
    }
}
