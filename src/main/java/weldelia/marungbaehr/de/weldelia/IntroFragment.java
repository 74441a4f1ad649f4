/*
 * Runs the intro tour overlay in a ViewPager: the launch arguments choose between eight tour pages
 * and a single new-products page, and they also set the close button's label and behaviour. In the
 * tour, the next and previous buttons, the skip button and one dot per page all move the pager.
 * The page-change listener shows or hides the controls for the first and last pages, highlights
 * the matching dot and writes the page back into _currentItemPos so button steps continue from the
 * page actually shown. Closing hides the overlay and calls MainActivity.initView(null), in the
 * never-again variant after storing preferences for the newest product year. The plus button opens
 * a purchase or restore dialog that hands off to MainActivity.
 */
package weldelia.marungbaehr.de.weldelia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import weldelia.marungbaehr.de.weldelia.adapters.IntroPagerAdapter;
import weldelia.marungbaehr.de.weldelia.intro.IntroPage0Fragment;
import weldelia.marungbaehr.de.weldelia.intro.IntroPage1Fragment;
import weldelia.marungbaehr.de.weldelia.intro.IntroPage2Fragment;
import weldelia.marungbaehr.de.weldelia.intro.IntroPage3Fragment;
import weldelia.marungbaehr.de.weldelia.intro.IntroPage4Fragment;
import weldelia.marungbaehr.de.weldelia.intro.IntroPage5Fragment;
import weldelia.marungbaehr.de.weldelia.intro.IntroPage6Fragment;
import weldelia.marungbaehr.de.weldelia.intro.IntroPage7Fragment;
import weldelia.marungbaehr.de.weldelia.intro.NewProductsFragment;

import java.util.ArrayList;

/**
 * Fragment containing Intro.
 */
public class IntroFragment extends Fragment {

    /**
     * ViewPager for image sliding.
     */
    private ViewPager _pager;
    /**
     * Current page position.
     */
    private int _currentItemPos;

    /**
     * Default constructor for IntroFragment.
     */
    public IntroFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onCreateView method for IntroFragment.
     *
     * @param inflater inflater to inflate fragment.
     * @param container container to handle.
     * @param savedInstanceState savedInstanceState possible savedInstanceState.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        _pager = view.findViewById(R.id.viewPager);
        final FrameLayout frameLayout = view.findViewById(R.id.layout);
        Button skipBtn = view.findViewById(R.id.btnSkip);
        Button plusBtn = view.findViewById(R.id.btnPlus);
        Button freeBtn = view.findViewById(R.id.btnFree);
        ImageView backgroundImage = view.findViewById(R.id.introBackgroundImage);
        ImageButton prevBtn = view.findViewById(R.id.btnPrev);
        Button nextBtn = view.findViewById(R.id.btnNext);

        // Both flags are final so the click listeners below can capture them, and every branch
        // assigns them exactly once.
        final boolean fromNewProduct;
        final boolean showNeverAgain;

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Keys missing from the arguments read as false, so a bundle without them behaves like
            // the regular tour.
            fromNewProduct = bundle.getBoolean("from_new_product");
            showNeverAgain = bundle.getBoolean("show_never_again");
            boolean fromHelp = bundle.getBoolean("from_help");
            if (fromHelp) {
                freeBtn.setText("Tour schließen");
            }
            // This check comes after the help check, so when both flags are set the never-again
            // label is the one shown.
            if (showNeverAgain) {
                freeBtn.setText("Nicht mehr anzeigen");
            }
        } else {
            // Without arguments the full tour runs and the close button keeps the text from the
            // layout.
            fromNewProduct = false;
            showNeverAgain = false;
        }

        // The order of this list fixes the pager positions and the number of indicator dots, so
        // position 0 is always the first page added.
        final ArrayList<Fragment> pages = new ArrayList<>();
        if (!fromNewProduct) {
            pages.add(new IntroPage0Fragment());
            pages.add(new IntroPage1Fragment());
            pages.add(new IntroPage2Fragment());
            pages.add(new IntroPage3Fragment());
            pages.add(new IntroPage4Fragment());
            pages.add(new IntroPage5Fragment());
            pages.add(new IntroPage6Fragment());
            pages.add(new IntroPage7Fragment());
        } else {
            // With one page, position 0 is both the first and the last page, which is why the
            // branch at 221 sets the end-of-tour controls directly.
            pages.add(new NewProductsFragment());
        }

        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment.
        final PagerAdapter pagerAdapter = new IntroPagerAdapter(getChildFragmentManager(), pages);
        _pager.setAdapter(pagerAdapter);
        // Starting at 0 keeps the next and previous buttons and the first opaque dot consistent
        // with the pager's initial page.
        _currentItemPos = 0;


        // Navigation buttons, dots and the page listener are wired only for the multi-page tour.
        if (!fromNewProduct) {
            nextBtn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pre-increment updates the field before it is passed, so from page 2 a
                    // tap selects page 3; onPageSelected then stores the same value again.
                    _pager.setCurrentItem(++_currentItemPos);
                }
            });
            prevBtn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _pager.setCurrentItem(--_currentItemPos);
                }
            });

            // Every dot shares this one LayoutParams object, because all dots get the same size
            // and margins.
            final LinearLayout indicatorLayout = view.findViewById(R.id.indicatorLayout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            Resources r = getResources();

            // 6 dp is converted to pixels for the screen density, so at a density of 2.0 both the
            // margin and the dot size become 12 px.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, r.getDisplayMetrics());
            int circleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, r.getDisplayMetrics());
            // Only left and right margins are set, which spaces the dots along a horizontal row.
            params.setMargins(margin, 0, margin, 0);

            final ArrayList<ImageView> dots = new ArrayList<>();
            // One dot per page, so the tour gets eight dots and dots.get(position) in the listener
            // always matches a page.
            for (int i = 0; i < pages.size(); i++) {
                final ImageView dot = new ImageView(getContext());
                dot.setImageDrawable(drawCircle(circleSize));
                dot.setLayoutParams(params);
                // Only the dot for the starting page (0) begins fully opaque; all others start at
                // half opacity.
                if (i != _currentItemPos) {
                    dot.setAlpha(0.5f);
                }
                // The loop index is copied into a final local so that each dot's listener jumps to
                // its own page rather than to the last value of i.
                final int pos = i;
                dot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _pager.setCurrentItem(pos);
                    }
                });
                dots.add(dot);
            }

            // The dots are attached only after all of them are built, in page order, so the row
            // reads left to right from the first page.
            for (ImageView dot : dots) {
                indicatorLayout.addView(dot);
            }

            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skip jumps straight to the adapter's last position, which the listener then
                    // turns into the end-of-tour controls.
                    _pager.setCurrentItem(pagerAdapter.getCount() - 1);
                }
            });

            _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // The first page hides the back button and the background image; every other
                    // page shows both.
                    if (position == 0) {
                        prevBtn.setVisibility(View.GONE);
                        backgroundImage.setVisibility(View.GONE);
                    } else {
                        prevBtn.setVisibility(View.VISIBLE);
                        backgroundImage.setVisibility(View.VISIBLE);
                    }
                    // On the last page, with eight pages that is position 7, the navigation
                    // controls and dots give way to the close and plus buttons.
                    if (position == pages.size() - 1) {
                        nextBtn.setVisibility(View.GONE);
                        skipBtn.setVisibility(View.GONE);
                        indicatorLayout.setVisibility(View.GONE);
                        freeBtn.setVisibility(View.VISIBLE);
                        plusBtn.setVisibility(View.VISIBLE);
                    } else {
                        nextBtn.setVisibility(View.VISIBLE);
                        skipBtn.setVisibility(View.VISIBLE);
                        indicatorLayout.setVisibility(View.VISIBLE);
                        freeBtn.setVisibility(View.GONE);
                        plusBtn.setVisibility(View.GONE);
                    }
                    // Syncing here means a swipe or a dot tap is followed correctly by the next
                    // and previous buttons, which step from this field.
                    _currentItemPos = position;
                    // Every dot is dimmed first and then only the selected one is raised to full
                    // opacity, so exactly one dot is highlighted.
                    for (ImageView dot : dots) {
                        dot.setAlpha(0.5f);
                    }
                    dots.get(position).setAlpha(1f);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            nextBtn.setVisibility(View.GONE);
            skipBtn.setVisibility(View.GONE);
            freeBtn.setVisibility(View.VISIBLE);
            plusBtn.setVisibility(View.VISIBLE);
            prevBtn.setVisibility(View.VISIBLE);
        }

        // close button action
        View.OnClickListener closeAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is made invisible with alpha 0 before the activity rebuilds its main
                // view through initView.
                frameLayout.setAlpha(0f);
                MainActivity activity = (MainActivity) getActivity();
                activity.initView(null);
            }
        };
        if (!showNeverAgain) {
            freeBtn.setOnClickListener(closeAction);
        } else {
            freeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // -1 is the default when no newest year has been stored, in which case the
                    // button only closes the overlay.
                    int latestYear = preferences.getInt("new_product_dialog_newest_year", -1);
                    if (latestYear > -1) {
                        // if a newest product year is stored, set new product dialog to never show for it
                        SharedPreferences.Editor editor = preferences.edit();
                        // Both keys end in the stored year, so a stored value of 5 writes flags
                        // ending in _year_5, one clearing show-on-next-start and one setting
                        // show-never.
                        editor.putBoolean("new_product_dialog_show_on_next_start_for_year_" + latestYear, false);
                        editor.putBoolean("new_product_dialog_show_never_for_year_" + latestYear, true);
                        // apply() saves in the background, so closing does not wait for the write.
                        editor.apply();
                    }
                    frameLayout.setAlpha(0f);
                    MainActivity activity = (MainActivity) getActivity();
                    activity.initView(null);
                }
            });
        }
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One listener serves both dialog buttons and tells them apart by the which
                // argument.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // The positive button starts the purchase flow in MainActivity and
                            // then closes the dialog.
                            case DialogInterface.BUTTON_POSITIVE:
                                ((MainActivity) getActivity()).loadPlusVersionIfAvailable();
                                dialog.dismiss();

                                break;

                            // The neutral button asks MainActivity to restore earlier purchases.
                            case DialogInterface.BUTTON_NEUTRAL:
                                ((MainActivity) getActivity()).startRestoringProducts();
                                break;

                        }
                    }
                };

                //plus button clicked
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Title, message and button labels are fixed German strings rather than resources.
                builder.setTitle("PLUS-Version der Losungen");
                String msg;
                msg = "Neben den beiden Bibeltexten enthält die Plus-Version einen dritten Text. " +
                        "Außerdem werden die Monatssprüche und die Notizfunktion freigeschaltet.";
                builder.setMessage(msg);
                builder.setPositiveButton("Erwerben", dialogListener);
                builder.setNeutralButton("Wiederherstellen", dialogListener);
                builder.show();
            }
        });

        // Set last, so in new-product mode the previous button closes the overlay; the earlier
        // previous-page listener is only set up in the tour branch.
        if (fromNewProduct) {
            prevBtn.setOnClickListener(closeAction);
        }
        return view;
    }

    /**
     * Helper method to create white dot with given size
     * @param circleSize circle size in px
     * @return ShapeDrawable
     */
    public static ShapeDrawable drawCircle(int circleSize) {
        // An oval with equal intrinsic width and height draws a circle, and the intrinsic size is
        // what lets a WRAP_CONTENT ImageView size itself to it.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicHeight(circleSize);
        circle.setIntrinsicWidth(circleSize);
        circle.getPaint().setColor(Color.WHITE);
        return circle;
    }

    /**
     * Default method after onAttach.
     * @param context context to handle.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Default method after onDetach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }




}
