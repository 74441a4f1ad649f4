/*
 * Shows the monthly verses as a ViewPager with one page per year, starting at the page Manager
 * gives for the current year. Like the daily view, it keeps a date and a position together: each
 * page selection moves the date by whole years and puts that year into the activity title. The
 * info menu item replaces the content frame with a WebViewFragment for a bundled help page.
 */
package weldelia.marungbaehr.de.weldelia;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import weldelia.marungbaehr.de.weldelia.adapters.MonthlyClaimsEntryPagerAdapter;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.Calendar;
import java.util.Date;

/**
 * Fragment showing MonthlyClaimsEntries in ViewPager.
 */
public class MonthFragment extends Fragment {

    /**
     * Currently selected date.
     */
    private Date currentDate;
    /**
     * Currently selected position.
     */
    private int currentPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity)getActivity()).showContentFrame();
        // Needed so that the month_year menu is inflated and its info item reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_month, container, false);
        ViewPager pager = view.findViewById(R.id.pager);

        PagerAdapter mPagerAdapter = new MonthlyClaimsEntryPagerAdapter(getChildFragmentManager());
        pager.setAdapter(mPagerAdapter);

        // No arguments are read, so this view always opens on the current year.
        this.currentDate = new Date();
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(this.currentDate);
        // Manager turns the year into its page index, which starts the pager on the current year.
        this.currentPosition = Manager.getInstance().readAbsoluteIndexPositionOfYear(currentCalendar.get(Calendar.YEAR));
        getActivity().setTitle(String.format("%s %s", "Monatssprüche",  DateFormat.format("yyyy", this.currentDate)));
        // The jump is made before the listener is attached, so it does not move currentDate again.
        pager.setCurrentItem(this.currentPosition );

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {

                // Example: at position 3 showing some year, a swipe to position 2 subtracts one
                // year.
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTime(MonthFragment.this.currentDate);

                // The year moves by one per page between the last position and this one.
                currentCalendar.add(Calendar.YEAR, position - MonthFragment.this.currentPosition);

                MonthFragment.this.currentDate = currentCalendar.getTime();
                getActivity().setTitle(String.format("%s %s", "Monatssprüche",  DateFormat.format("yyyy", MonthFragment.this.currentDate)));
                // Stored so the next selection can tell how far it moved.
                MonthFragment.this.currentPosition = position;

            }
            @Override
            public void onPageScrollStateChanged(int state){

            }
        });


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.month_year, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Info opens the bundled help page with its own title in a WebViewFragment.
        if( id == R.id.action_info){
            // show info screen
            Bundle bundle = new Bundle();
            bundle.putString("title", "Monatssprüche");
            bundle.putString("uri", "file:///android_asset/help/month.html");
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(bundle);
            // The help page replaces the content frame under the tag detail and goes onto the back
            // stack, so Back returns to the year pager.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, "detail")
                    .addToBackStack(null)
                    .commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
