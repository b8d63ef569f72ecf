package feed.reader.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import feed.reader.app.listeners.TextPairListener;
import feed.reader.app.models.Country;
import feed.reader.app.ui.fragments.CountryPickerFragment;

/**
 * The country list of CountryPickerFragment (its static countries list), filtered by the typed
 * text on name or code. A tap hands (name, ISO code) to the listener.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> implements Filterable {

    private final CountryPickerFragment fragment;
    private final TextPairListener listener;
    private List<Country> shownCountries;

    public CountryAdapter(CountryPickerFragment fragment, TextPairListener listener) {
        this.fragment = fragment;
        this.listener = listener;
        // A copy of the static list. Filtering replaces this reference and never touches the
        // fragment's list.
        this.shownCountries = new ArrayList<>(CountryPickerFragment.countries);
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        CountryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        // Captured per bind, so a recycled holder's listener always reports the country it now
        // shows.
        final Country country = shownCountries.get(position);
        holder.nameView.setText(country.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden on every tap, even when no listener is set.
                fragment.hideKeyboard();
                if (listener != null) {
                    listener.onTextPair(country.name, country.code);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownCountries.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint is an empty query and shows every country. The query is
                // trimmed and lower-cased with the same locale as the names below.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                List<Country> matches = new ArrayList<>();
                // Always filters the full static list, not the shown one, so deleting characters
                // widens the result again.
                for (Country country : CountryPickerFragment.countries) {
                    // Names match on any substring, codes only as a whole. "ke" matches "Kenya" by
                    // name and code "KE" by code, while "k" matches no code.
                    if (query.isEmpty()
                            || country.name.toLowerCase(Locale.getDefault()).contains(query)
                            || country.code.toLowerCase(Locale.getDefault()).equals(query)) {
                        matches.add(country);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls publishResults on the UI thread, so the shown list is only swapped
                // there. After the swap, every row rebinds.
                shownCountries = (List<Country>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
