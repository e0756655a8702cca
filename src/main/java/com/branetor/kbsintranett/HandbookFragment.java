/*
 * Lists handbook items in a two-column grid with a search field. onViewCreated finds the views and
 * adds a text watcher, then fetchHandbook loads the items in the background and builds the
 * adapter. Search text goes to adapter.filter, which is skipped while no adapter exists yet.
 * Tapping an item opens the detail fragment, passing its id and title under the page_id and
 * page_title keys that fragment reads.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandbookFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Stays null until the first successful response creates it in fetchHandbook.
     */
    private HandbookAdapter adapter;
    private EditText searchField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_handbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_handbook);
        progressBar = view.findViewById(R.id.progressBar);
        searchField = view.findViewById(R.id.search_field);

        // Oppsett for rutenett (2 kolonner)
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Lyttere for søk
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Filtering needs the adapter, which exists only after the items have loaded.
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }
        });

        fetchHandbook();
    }

    private void fetchHandbook() {
        RetrofitClient.getApiService().getHandbookItems().enqueue(new Callback<List<HandbookItem>>() {
            @Override
            public void onResponse(Call<List<HandbookItem>> call, Response<List<HandbookItem>> response) {
                // Sjekk om fragmentet er festet til Activiteten før vi rører UI
                if (!isAdded()) return;

                // The spinner is hidden on both success and HTTP error.
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    // Each successful response builds a new adapter from the returned list. The
                    // click lambda builds the same argument bundle that navigateToPage builds for
                    // internal links.
                    adapter = new HandbookAdapter(response.body(), item -> {
                        // Klikk-håndtering -> Naviger til detaljer
                        Bundle args = new Bundle();
                        args.putInt("page_id", item.getId());
                        args.putString("page_title", item.getTitle());

                        // getView() is read when the item is tapped, not when the adapter is
                        // created.
                        Navigation.findNavController(getView())
                                .navigate(R.id.action_handbook_to_detail, args);
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    String errorMsg = "Kunne ikke laste håndboken. Kode: " + response.code();
                    // A 404 adds a hint naming the parent page the server could not find, in the
                    // longer toast.
                    if (response.code() == 404) {
                        errorMsg += "\n(Fant ikke foreldresiden 'interninstruks-hms')";
                    }
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<List<HandbookItem>> call, Throwable t) {
                // Sjekk om fragmentet er festet til Activiteten
                if (!isAdded()) return;

                progressBar.setVisibility(View.GONE);
                // On a network failure the grid stays empty and no retry is attempted.
                Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
