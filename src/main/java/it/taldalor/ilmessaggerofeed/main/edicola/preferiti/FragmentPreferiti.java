/*
 * Lists the saved articles and lets the user pick some for deletion. The fragment owns two
 * collections: favorites, the rows in display order reloaded from ConfigurationDB, and selected,
 * the picked rows. PreferitiAdapter reads both on every bind. Tapping a row opens it in
 * ArticleSmartphone while nothing is selected and toggles it otherwise. Each change to the
 * selection pushes the new count to MainActivity, and the delete and up buttons in the options
 * menu end the selection.
 */
package it.taldalor.ilmessaggerofeed.main.edicola.preferiti;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.taldalor.flipper.models.Favorite;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.FavoriteUtilities;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.flipper.article.ArticleSmartphone;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * The articles saved from the issue reader. A long tap starts the selection, shown as a count in
 * MainActivity's edit toolbar, whose delete button removes the selected favourites.
 */
public class FragmentPreferiti extends Fragment {

    /**
     * The adapter reads rows from this list by index, so it is refilled in place and never
     * replaced.
     */
    private final LinkedList<FavoriteUtilities> favorites = new LinkedList<>();
    /**
     * Non-empty means selection mode: taps toggle rows instead of opening them, and onResume stops
     * reloading.
     */
    private final Set<FavoriteUtilities> selected = new HashSet<>();
    private final PreferitiAdapter adapter = new PreferitiAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_preferiti, container, false);
        RecyclerView list = v.findViewById(R.id.preferiti_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Reloads after ArticleSmartphone, whose toggle may have removed the favourite. A selection in
     * progress keeps its list.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (selected.isEmpty()) {
            loadFavorites();
        }
    }

    private void loadFavorites() {
        // Clearing before addAll keeps the list instance the adapter reads while dropping rows
        // removed since the last load.
        favorites.clear();
        favorites.addAll(new ConfigurationDB(getContext()).loadAllFavorites());
        adapter.notifyDataSetChanged();
    }

    private void toggle(FavoriteUtilities favorite) {
        // remove returns false when the row was absent, so one call flips membership. Example: {}
        // and a long tap on A gives {A} and count 1; a tap on B gives {A, B} and 2; a tap on A
        // gives {B} and 1.
        if (!selected.remove(favorite)) {
            selected.add(favorite);
        }
        // Every row is rebound so its activated state matches the new selection.
        adapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).setPreferitiSelected(selected.size());
    }

    private void clearSelection() {
        selected.clear();
        adapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).setPreferitiSelected(0);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The edit toolbar, with its delete button, is inflated only while MainActivity reports
        // edit mode open.
        if (((MainActivity) getActivity()).isEditOpen()) {
            inflater.inflate(R.menu.edit_toolbar, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.btn_delete) {
            // Each selected favourite is deleted one by one. The selection is then emptied and the
            // count reset before the list is read back without them.
            ConfigurationDB db = new ConfigurationDB(getContext());
            for (FavoriteUtilities favorite : selected) {
                db.deleteFavorite(favorite);
            }
            clearSelection();
            loadFavorites();
            return true;
        } else if (item.getItemId() == android.R.id.home && ((MainActivity) getActivity()).isEditOpen()) {
            clearSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the selection so MainActivity's counter drops to 0 once the list is gone.
        if (!selected.isEmpty()) {
            clearSelection();
        }
    }

    /**
     * Copies the stored favourite field by field into the Favorite that ArticleSmartphone takes
     * under ARG_FAVORITE.
     */
    private void openArticle(FavoriteUtilities favorite) {
        Favorite article = new Favorite();
        // The id is stored as a string, and parseInt needs it to be a decimal integer.
        article.article_id = Integer.parseInt(favorite.getArticle_id());
        article.newspaper = favorite.getNewspaper();
        article.newspaper_description = favorite.getNewspaper_description();
        article.edition = favorite.getEdition();
        article.edition_description = favorite.getEdition_description();
        article.issue = favorite.getIssue();
        article.issue_description = favorite.getIssue_description();
        article.version = favorite.getVersion();
        article.headline = favorite.getHeadline();
        article.subheading = favorite.getSubheading();
        article.text = favorite.getText();
        article.signature = favorite.getSignature();
        article.pathImage = favorite.getPathImage();
        article.section = favorite.getSectionDescription();
        Intent intent = new Intent(getContext(), ArticleSmartphone.class);
        intent.putExtra(ArticleSmartphone.ARG_FAVORITE, article);
        // Newspaper, edition and issue also travel as separate extras, beside the copies inside
        // the Favorite.
        intent.putExtra(ArticleSmartphone.ARGS_NEWSPAPER, favorite.getNewspaper());
        intent.putExtra(ArticleSmartphone.ARGS_EDITION, favorite.getEdition());
        intent.putExtra(ArticleSmartphone.ARGS_ISSUE, favorite.getIssue());
        startActivity(intent);
    }

    private class PreferitiAdapter extends RecyclerView.Adapter<PreferitiAdapter.ItemHolder> {

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_preferiti_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            FavoriteUtilities favorite = favorites.get(position);
            // Headline and info may hold HTML markup, so they are rendered rather than shown raw.
            // Info joins the issue description and the section with " - ".
            holder.headline.setText(Html.fromHtml(favorite.getHeadline()));
            holder.info.setText(Html.fromHtml(favorite.getIssue_description() + " - " + favorite.getSectionDescription()));
            String pathImage = favorite.getPathImage();
            // A missing image path passes null to Picasso instead of building a File from it.
            Picasso.get().load(pathImage == null ? null : Uri.fromFile(new File(pathImage))).into(holder.image);
            // The activated state shows whether this row is selected.
            holder.itemView.setActivated(selected.contains(favorite));
            holder.itemView.setOnClickListener(v -> {
                if (selected.isEmpty()) {
                    openArticle(favorite);
                } else {
                    toggle(favorite);
                }
            });
            // Returning true consumes the long press, so the click listener does not also fire and
            // toggle the row a second time.
            holder.itemView.setOnLongClickListener(v -> {
                toggle(favorite);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return favorites.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView headline;
            final TextView info;

            ItemHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.preferiti_image);
                headline = itemView.findViewById(R.id.preferiti_headline);
                info = itemView.findViewById(R.id.preferiti_info);
            }
        }
    }
}
