/*
 * Shows a full-width dialog for picking a country: a header with a back action, a gradient search
 * bar and a RecyclerView of countries, all built in code rather than from layout resources. The
 * constructor loads the country list, and onCreate sorts it, builds the views and hands the list
 * to CountryAdapter, which keeps both the full list and the subset currently shown. Typing in the
 * search input runs the adapter's Filter, and its results replace the shown subset and refresh the
 * rows. Tapping a row passes its Country through CountryPickerListener to the
 * CountrySelectListener given at construction. Within this class, dismiss is called only from the
 * header's back action.
 */
package com.calldorado.android.blocking;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callerid.CallSettings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.HeaderView;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.Country;
import com.calldorado.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The views are created in onCreate, so searchInput, clearIcon and adapter stay null until the
 * dialog is first created; the listeners that use them can only fire after that.
 */
public class BlockSelectCountryDialog extends Dialog
{

    private RecyclerView countryList;
    private LinearLayout searchBar;
    CountrySelectListener listener;
    Context context;
    /**
     * A raw List holding Country objects. onCreate sorts it in place and the adapter keeps the
     * same object as its unfiltered source.
     */
    private List allCountries;
    CountryAdapter adapter;
    EditText searchInput;
    SvgFontView clearIcon;

    /**
     * Loads the countries right away; sorting is left to onCreate.
     */
    protected BlockSelectCountryDialog(@NonNull final Context context,
                                       CountrySelectListener listener)
    {
        super(context);
        this.context = context;
        this.listener = listener;
        allCountries = ViewUtils.getCountries();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which runs at
        // the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DebugLog.d("BlockSelectCountryDialog", "setupLayout");

        LinearLayout mainContent = new LinearLayout(context);
        mainContent.setOrientation(LinearLayout.VERTICAL);
        mainContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainContent.setBackgroundColor(XMLAttributes.getInstance(context).getBackgroundColor());


        /**
         *  Header
         */

        ImageView headerImage = new ImageView(context);

        HeaderView headerView = new HeaderView(
                context,
                null,
                true,
                false,
                false,
                false,
                headerImage,
                false,
                true,
                "a",
                CallSettings.getInstance(context).selectCountryTitle,
                new HeaderView.IconBackListener()
                {
                    @Override
                    public void onLeftIconClicked()
                    {
                        // left icon listener

                    }

                    @Override
                    public void onBackClicked()
                    {
                        // back icon listener
                        if (isShowing())
                        {
                            // The isShowing check means a back tap after the dialog has already
                            // closed does nothing.
                            dismiss();
                        }
                    }
                }
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // On Lollipop and later, the status bar colour only takes effect when translucency is
            // cleared and the window is allowed to draw system bar backgrounds, so both flags are
            // set before the colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(56, context));

        headerView.setLayoutParams(headerParams);

        mainContent.addView(headerView);

        /**
         *  Search Bar content
         */

        searchBar = new LinearLayout(context);
        searchBar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams searchBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only left and right padding come from the configured search bar padding; top and bottom
        // are zero, and the container below supplies its own vertical padding.
        searchBar.setPadding(
                ViewUtils.dpToPx(XMLAttributes.getInstance(context).getSearchBarPadding(), context),
                0,
                ViewUtils.dpToPx(XMLAttributes.getInstance(context).getSearchBarPadding(), context),
                0);

        searchBar.setLayoutParams(searchBarParams);
        searchBar.setGravity(LinearLayout.VERTICAL);

        ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();

        // The bar's background runs left to right from the client config's gradient start colour
        // to its end colour.
        GradientDrawable searchBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        config.getGradientStartColor(),
                        config.getGradientEndColor()
                }
        );
        searchBar.setBackgroundDrawable(searchBg);


        FrameLayout searchContainer = new FrameLayout(context);
        // Zero width with weight 1 lets the input area take whatever width is left after the
        // zero-size focus view and the search icon.
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1
        );
        searchContainer.setPadding(
                ViewUtils.dpToPx(0, context),
                ViewUtils.dpToPx(2, context),
                ViewUtils.dpToPx(16, context),
                ViewUtils.dpToPx(16, context)
        );
        searchContainer.setLayoutParams(frameParams);

        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        searchInput = new EditText(context);
        searchInput.setHint(CallSettings.getInstance(context).searchHint);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.clearFocus();
        searchInput.setTextColor(XMLAttributes.getInstance(context).getTextColor());
        // Runs on every global layout pass and rebuilds the input's background each time: a
        // rectangle with a 1 dp white stroke, filled with the configured item background colour.
        searchInput.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        GradientDrawable accessbg = new GradientDrawable();
                        accessbg.setShape(GradientDrawable.RECTANGLE);
                        accessbg.setStroke(ViewUtils.dpToPx(1, context), Color.parseColor("#FFFFFF"));
                        accessbg.setColor(XMLAttributes.getInstance(context).getItemBackgroundColor());

                        ViewUtils.setBackground(searchInput, accessbg);
                    }
                }
        );

        searchInput.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // An empty field makes the clear icon INVISIBLE, so it keeps its space;
                        // any text makes it VISIBLE. The clear tap and the initial state use GONE
                        // instead.
                        if (TextUtils.isEmpty(searchInput.getText()))
                        {
                            clearIcon.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            clearIcon.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // The whole Editable goes to a Filter from adapter.getFilter(). Filtering
                        // runs asynchronously, so the rows change later, when publishResults runs.
                        adapter.getFilter().filter(s);
                    }
                }
        );

        searchContainer.addView(searchInput, inputParams);

        FrameLayout.LayoutParams clearParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The icon starts GONE, because the field is empty when the dialog opens.
        clearIcon = new SvgFontView(context, "\ue927");
        clearIcon.setSize(20);
        clearParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        clearParams.setMargins(0, 0, ViewUtils.dpToPx(5, context), 0);
        clearIcon.setColor(XMLAttributes.getInstance(context).getTextColor());
        clearIcon.setVisibility(View.GONE);
        clearIcon.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Emptying the text fires the watcher above, which makes the icon
                        // INVISIBLE and refilters with an empty constraint, so every country is
                        // listed again. The next line then sets GONE, so the icon no longer takes
                        // up space.
                        searchInput.setText("");
                        clearIcon.setVisibility(View.GONE);
                    }
                }
        );
        searchContainer.addView(clearIcon, clearParams);


        searchBar.addView(searchContainer);

        // Invisible focusable view that takes the initial focus away from the search input
        LinearLayout layoutHack = new LinearLayout(context);
        layoutHack.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        layoutHack.setFocusable(true);
        layoutHack.setFocusableInTouchMode(true);
        searchBar.addView(layoutHack);

        layoutHack.requestFocus();

        LinearLayout.LayoutParams searchIconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        searchIconParams.gravity = Gravity.CENTER_VERTICAL;
        // The search icon is centred vertically with a 7 dp bottom margin, and sits to the right
        // of the input area.
        searchIconParams.setMargins(0, 0, 0, ViewUtils.dpToPx(7, context));

        SvgFontView searchSvgFontView = new SvgFontView(context, "\ue92e");
        searchSvgFontView.setColor(config.getIconColor());
        searchBar.addView(searchSvgFontView, searchIconParams);

        if (searchBar != null)
        {
            mainContent.addView(searchBar);
        }


        RelativeLayout contentAreaContainer = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
        );




        countryList = new RecyclerView(context);
        RecyclerView.LayoutParams listParams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT
        );
        countryList.setLayoutParams(listParams);
        countryList.setLayoutManager(new LinearLayoutManager(context));

        // The sort happens in place before the adapter gets the list, so rows appear in Country's
        // natural order. Country must therefore be Comparable.
        Collections.sort(allCountries);
        DebugLog.d("BlockSelectCountryDialog", "allCountries.size() = " + allCountries.size());
        // The adapter's callback only forwards the picked Country to the dialog's listener, so a
        // row tap reaches the caller through two interfaces.
        adapter = new CountryAdapter(context, allCountries, new CountryPickerListener()
        {
            @Override
            public void onCountryPicked(Country country)
            {
                listener.onCountrySelected(country);
            }
        });
        countryList.setAdapter(adapter);

        contentAreaContainer.addView(countryList, layoutParams);

        mainContent.addView(contentAreaContainer);


        // After setContentView the window exists with content. setLayout then widens it to the
        // full screen width while its height follows the content.
        setContentView(mainContent);

        try
        {
            getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by whoever creates the dialog; it receives the Country from a tapped row.
     */
    public interface CountrySelectListener
    {
        void onCountrySelected(Country country);
    }

    /**
     * Internal link from the adapter to the dialog, so the adapter need not know about
     * CountrySelectListener.
     */
    public interface CountryPickerListener
    {
        void onCountryPicked(Country c);
    }

    /**
     * Holds two lists: countries is the full source that every filter pass reads, and filteredList
     * is what the rows show. They are the same object until the first filter result is published.
     */
    class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryHolder> implements Filterable
    {

        private Context context;
        private List<Country> countries;

        private static final String TAG = "CountryAdapter";

        private CountryPickerListener mListener;

        private List<Country> filteredList = null;

        protected CountryAdapter(Context context, List<Country> countries, CountryPickerListener
                listener)
        {
            DebugLog.d("CountryAdapter", "CountryAdapter()");
            this.context = context;
            this.countries = countries;
            this.filteredList = countries;
            this.mListener = listener;

        }

        @Override
        public CountryHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            DebugLog.d("CountryAdapter", "onCreateViewHolder()");
            // Each row starts as an empty FrameLayout at full width and content height;
            // CountryHolder fills it with the flag, name and divider.
            FrameLayout view = new FrameLayout(context);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView
                    .LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new CountryHolder(view);
        }

        @Override
        public void onBindViewHolder(CountryHolder holder, int position)
        {


            // Positions index the filtered subset, not the full list, so getItemCount and this
            // lookup must use the same list.
            Country country = filteredList.get(position);
            DebugLog.d("CountryAdapter", "onBindViewHolder()");

            // A non-empty dial code is appended in brackets with a plus sign: a name "Sweden" with
            // dialCode "46" shows "Sweden (+46)". A null or empty code shows the name alone.
            if (country.dialCode != null && !country.dialCode.equals(""))
            {
                String name = country.name + " (+" + country.dialCode + ")";
                holder.nameView.setText(name);
            }
            else
            {
                holder.nameView.setText(country.name);
            }


            // The flag text is set only on Android M and later, the same versions on which
            // createItemLayout adds flagView to the row. An isoCode that cannot be converted only
            // logs a message and leaves the flag text unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    String emoji = countryCodeToEmoji(country.isoCode.toUpperCase());
                    holder.flagView.setTextSize(ViewUtils.dpToPx(14, context));
                    holder.flagView.setText(emoji);
                }
                catch (Exception e)
                {
                    DebugLog.d("CountryAdapter", "Failed to show emoji flag for country: " + country.name);
                }

            }

            // Rows are recycled, so the click listener is replaced on every bind; a tap therefore
            // reports the country bound most recently, not the one the view first showed.
            holder.itemView.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            DebugLog.d("CountryAdapter", "User selected country - name = " + country.name);
                            mListener.onCountryPicked(country);
                        }
                    }
            );
        }

        @Override
        public int getItemCount()
        {
            return filteredList.size();
        }

        public class CountryHolder extends RecyclerView.ViewHolder
        {
            private TextView nameView;
            private TextView flagView;

            /**
             * Each createItemLayout call reassigns nameView and flagView. They therefore refer to
             * the views from the last call, whose layout is the one added to the frame.
             */
            public CountryHolder(View itemView)
            {
                super(itemView);
                createItemLayout();
                FrameLayout frame = (FrameLayout) itemView;

                frame.setBackgroundColor(XMLAttributes.getInstance(context).getItemBackgroundColor());
                frame.setClickable(true);
                frame.setFocusable(true);

                frame.addView(createItemLayout());
            }

            /**
             * Builds one row: a horizontal line with the flag and the name, followed by a 1 dp
             * divider in the dialog background colour.
             */
            private LinearLayout createItemLayout()
            {
                LinearLayout mainLayout = new LinearLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                mainLayout.setOrientation(LinearLayout.VERTICAL);
                mainLayout.setLayoutParams(params);


                LinearLayout viewCountryLayout = new LinearLayout(context);
                viewCountryLayout.setOrientation(LinearLayout.HORIZONTAL);
                // The same configured item padding is used on all four sides of the row.
                viewCountryLayout.setPadding(ViewUtils.dpToPx(XMLAttributes.getInstance(context).getItemPadding(), context),
                        ViewUtils.dpToPx(XMLAttributes.getInstance(context).getItemPadding(), context),
                        ViewUtils.dpToPx(XMLAttributes.getInstance(context).getItemPadding(), context),
                        ViewUtils.dpToPx(XMLAttributes.getInstance(context).getItemPadding(), context));
                LinearLayout.LayoutParams listLayout = new LinearLayout.LayoutParams(LinearLayout
                        .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                listLayout.gravity = Gravity.CENTER_VERTICAL;
                viewCountryLayout.setLayoutParams(listLayout);


                flagView = new TextView(context);
                flagView.setGravity(Gravity.CENTER_VERTICAL);
                final LinearLayout.LayoutParams flagLayout =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    viewCountryLayout.addView(flagView, flagLayout);
                }

                nameView = new TextView(context);
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                );

                // With a flag to the left, the name gets 10 dp padding on both sides. Before M
                // there is no flag, so only the right side is padded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    nameView.setPadding(ViewUtils.dpToPx(10, context), 0,
                            ViewUtils.dpToPx(10, context), 0);
                }
                else
                {
                    nameView.setPadding(0, 0, ViewUtils.dpToPx(10, context), 0);
                }
                nameView.setGravity(Gravity.CENTER_VERTICAL);
                nameView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
                // Takes the smaller of ViewUtils.dpToPx(8) and 20 as the text size. If dpToPx
                // returns 16, the size is 16; if it returns 24, it is capped at 20.
                final int maxNameSize = ViewUtils.dpToPx(8, context) < 20 ?
                        ViewUtils.dpToPx(8, context) : 20;
                nameView.setTextSize(maxNameSize);
                nameView.setSingleLine(true);

                viewCountryLayout.addView(nameView, layoutParams);

                mainLayout.addView(viewCountryLayout);

                TextView bar = new TextView(context);
                bar.setBackgroundColor(XMLAttributes.getInstance(context).getBackgroundColor());

                // The divider height is 1 dp converted to pixels and rounded up; at a density of
                // 1.5 that gives ceil(1.5) = 2 px. Without a context the height is 0.
                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                  (context!=null)?(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics())) : 0);
                bar.setLayoutParams(barParams);
                mainLayout.addView(bar);

                return mainLayout;
            }
        }

        /**
         * Maps each of the first two letters onto the Unicode regional indicator symbols, which
         * start at 127462 for 'A'. For "DE", 'D' (68) becomes 127462 + 3 = 127465 and 'E' becomes
         * 127466, and the pair renders as a flag. The input needs at least two characters and
         * should be upper case, which the caller ensures with toUpperCase.
         */
        private String countryCodeToEmoji(String countryCode)
        {
            final int offset = 127462 - 'A';
            final int firstLetter = Character.codePointAt(countryCode, 0);
            final int secondLetter = Character.codePointAt(countryCode, 1);
            return new String(Character.toChars(firstLetter + offset)) + new
                    String(Character.toChars(secondLetter + offset));
        }


        @Override
        public Filter getFilter()
        {
            // Each call returns a new Filter. The only state shared between filter passes is the
            // adapter's filteredList.
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    DebugLog.d("CountryAdapter", "performFiltering()    constraint = " +
                            constraint);

                    if (constraint != null && constraint.length() != 0)
                    {
                        // Filtering runs on the filter's worker thread, so the icon is set on the
                        // UI thread.
                        clearIcon.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                clearIcon.setVisibility(View.VISIBLE);
                            }
                        });
                        boolean startWithCode = false;

                        // Strip leading '+' and '0' characters so dial codes can be matched
                        do
                        {

                            // Examples of the stripping: "+0046" becomes "0046", then "046", then
                            // "46" and stops. "00" becomes "0" and then "", and the loop ends
                            // because the single-character branch clears startWithCode. A lone "+"
                            // becomes "".
                            if (constraint.charAt(0) == '+' || constraint.charAt(0) == '0')
                            {
                                startWithCode = true;

                                if (constraint.length() > 1)
                                {
                                    constraint = constraint.subSequence(1, constraint.length());
                                }
                                else
                                {
                                    constraint = "";
                                    startWithCode = false;
                                }
                            }
                            else
                            {
                                startWithCode = false;
                            }
                        }
                        while (startWithCode);
                    }

                    FilterResults results = new FilterResults();
                    // The full list's size is only the starting capacity; the filtered list can be
                    // anything from empty to every country.
                    int count = countries.size();
                    ArrayList filteredArray = new ArrayList(count);
                    if (constraint != null)
                    {
                        for (Country country : countries)
                        {

                            // A country matches when its name, lower-cased with the English
                            // locale, starts with the constraint, or when its dial code starts
                            // with it. "ger" matches names beginning with "Ger", and "46" matches
                            // dial codes starting with 46. An empty constraint matches every
                            // country, because every string starts with "".
                            if (country.name.toLowerCase(Locale.ENGLISH).startsWith(constraint.toString()
                                    .toLowerCase()) ||
                                    country.dialCode.startsWith(constraint.toString().toLowerCase()))
                            {
                                filteredArray.add(country);
                            }
                        }
                        // results.values and results.count are filled only when the constraint is
                        // non-null.
                        results.values = filteredArray;
                        results.count = filteredArray.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // Replaces only the shown subset, so the next filter pass still searches the
                    // full countries list. notifyDataSetChanged then rebinds every visible row.
                    filteredList = (ArrayList) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
