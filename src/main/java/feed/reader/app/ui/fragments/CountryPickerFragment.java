/*
 * Shows a searchable, sorted list of countries and hides the soft keyboard when the list scrolls.
 * Country entries are built from the platform's ISO country codes, with names from the device's
 * default locale. onCreateView replaces the shared static countries list, sorts it, and then hands
 * this fragment and the listener to a CountryAdapter. Each edit in the search box is passed to
 * that adapter's filter.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import feed.reader.app.adapters.CountryAdapter;
import feed.reader.app.listeners.TextPairListener;
import feed.reader.app.models.Country;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;
import org.fenmero.kenya.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPickerFragment extends Fragment {

    /**
     * Filled once when the class loads, in ISO code order and unsorted. onCreateView replaces it
     * with a sorted list each time a view is built.
     */
    public static List<Country> countries = getAllCountries();

    private TextPairListener listener;
    private List<String> countryCodes;
    private RecyclerView recyclerView;
    private CountryAdapter adapter;

    public CountryPickerFragment() {}

    public static CountryPickerFragment newInstance(TextPairListener pairListener) {
        CountryPickerFragment fragment = new CountryPickerFragment();
        fragment.listener = pairListener;
        return fragment;
    }

    /**
     * A fragment the system made again with the empty constructor has no listener from
     * newInstance, so it takes the host's.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (listener == null && context instanceof TextPairListener) {
            listener = (TextPairListener) context;
        }
    }

    /**
     * Walks the ISO code list rather than countryCodes, so the result follows ISO order. A
     * duplicate in countryCodes still yields one entry, and a code that is not an ISO country is
     * dropped. For example, ["KE", "XX", "KE"] gives only the KE entry.
     */
    private static List<Country> filterCountries(List<String> countryCodes) {
        List<Country> filteredCountries = new ArrayList<Country>();
        for (String item : Locale.getISOCountries()) {
            if (countryCodes.contains(item)) {
                Country country = new Country();
                country.code = item;
                // A Locale with an empty language and only a region gives the country name in the
                // device's current display language.
                country.name = new Locale("", item).getDisplayCountry();
                filteredCountries.add(country);
            }
        }

        return filteredCountries;
    }

    private static List<Country> getAllCountries() {
        List<Country> allCountries = new ArrayList<Country>();
        for (String item : Locale.getISOCountries()) {
            Country country = new Country();
            country.code = item;
            country.name = new Locale("", item).getDisplayCountry();
            allCountries.add(country);
        }

        return allCountries;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_explore_countries, viewGroup, false);

        EditText editText = (EditText) view.findViewById(R.id.country_picker_search);
        recyclerView = (RecyclerView) view.findViewById(R.id.country_picker_recycler_view);

        // The relative-drawable setter needs that API level, so older devices keep the layout's
        // own icon even in the dark theme.
        if (AppUtils.isDarkTheme(getActivity()) && AppUtils.hasJellyBeanMr1()) {
            editText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_white_24dp, 0, 0, 0);
        }
        // A null countryCodes means no restriction, so every ISO country is listed.
        countries = countryCodes == null ? getAllCountries() : filterCountries(countryCodes);
        // Sorting in place relies on Country being Comparable.
        Collections.sort(countries);

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        adapter = new CountryAdapter(this, listener);
        recyclerView.setAdapter(adapter);

        // Any scroll state change, including a return to idle, dismisses the keyboard.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                hideKeyboard();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The full current text is sent on every change, so the filter always works from
                // the whole query rather than from the last keystroke.
                adapter.getFilter().filter(s);
            }
        });

        return view;
    }

    /**
     * Before onCreateView runs, recyclerView is null and nothing happens.
     */
    public void scrollToTop() {
        try {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.e("scrollToTop() error= %s", e.getMessage());
        }
    }

    /**
     * Each lookup that can come back empty ends the call quietly, so it is harmless while detached
     * or when nothing has focus. Any exception is swallowed.
     */
    public void hideKeyboard() {
        try {
            Activity activity = getActivity();
            if (activity == null) return;
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputManager == null) return;
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus == null) return;
            IBinder binder = currentFocus.getWindowToken();
            if (binder == null) return;
            inputManager.hideSoftInputFromWindow(binder, 0);
        } catch (Exception ignored) {}
    }
}
