/*
 * Renders the issues of one Edition as RecyclerView rows, each with a cover, a description and a
 * delete button. Type ARRETRATI loads covers from the remote deploy URL and hides the delete
 * button. Type ARCHIVIO reads covers from local files and shows the button, whose tap is handed to
 * FragmentArretrati.apriDialog. Row taps only go to the AdapterListener, which gets the whole
 * edition and the tapped index and decides what to open. setEdition just swaps the data reference,
 * and no notify call is made here.
 */
package it.taldalor.ilmessaggerofeed.main.edicola;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.taldalor.Config;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.Edition;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.flipper.IssueReaderActivity;
import it.taldalor.utility.network.NetworkUtilities;

import java.io.File;

public class FragmentArretratiAdapter extends RecyclerView.Adapter {

    private FragmentArretrati fragment;
    private Activity activity;
    private Edition edition;
    private FragmentArretrati.Type type;
    private AdapterListener adapterListener;

    /**
     * The edition is passed along with the index so the receiver can look up the issue and its
     * edition fields itself.
     */
    interface AdapterListener {
        void onItemSelected(Edition edition, int issueIndex);
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public FragmentArretratiAdapter(Activity activity, FragmentArretrati fragment, FragmentArretrati.Type type, Edition edition) {
        this.activity = activity;
        this.fragment = fragment;
        this.edition = edition;
        this.type = type;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_arretrati_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        // The position indexes straight into the issue list, which matches because getItemCount
        // returns that same list's size.
        final IssueUtilities issue = edition.getIssues().get(position);
        if (FragmentArretrati.Type.ARRETRATI == type) {
            itemHolder.btnElimina.setVisibility(View.GONE);
            // Cover requests go through the user-agent client built from the package name.
            NetworkUtilities.getCoverPicasso(holder.itemView.getContext()).load(Uri.parse(Config.getUrlDeploy(itemHolder.itemView.getContext()) + issue.getCoverHigh()))
                    .into(itemHolder.cover);
        } else if (FragmentArretrati.Type.ARCHIVIO == type) {
            itemHolder.btnElimina.setVisibility(View.VISIBLE);
            // In archive mode getCoverHigh holds a local file path, not a path relative to the
            // deploy URL.
            Picasso.get().load(new File(issue.getCoverHigh())).into(itemHolder.cover);
        }

        // The listener is attached on every bind, but a GONE button gets no clicks, so in
        // ARRETRATI mode it never fires.
        itemHolder.btnElimina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.apriDialog(itemHolder.description.getContext(), issue);
            }
        });

        itemHolder.description.setText(Html.fromHtml(issue.getIssueDescription()));
        // Selecting the TextView lets a marquee ellipsize, if the layout sets one, scroll long
        // descriptions.
        itemHolder.description.setSelected(true);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterListener != null) {
                    // The position is read at click time instead of using the bound position,
                    // because rows can shift after binding. During a removal it can be NO_POSITION
                    // (-1), and that value is passed to the listener as is.
                    adapterListener.onItemSelected(edition, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null edition, for example before data is set, shows an empty list instead of throwing.
        if (edition == null) {
            return 0;
        }
        return edition.getIssues().size();
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView cover;
        private TextView description;
        private ImageView btnElimina;

        public ItemHolder(View itemView) {
            super(itemView);
            this.cover = itemView.findViewById(R.id.edicola_cover);
            this.description = itemView.findViewById(R.id.edicola_issue);
            this.btnElimina = itemView.findViewById(R.id.btn_elimina_issue);
        }
    }

    private void apriSfoglio(Context ctx, IssueUtilities issue) {
        Intent intent = new Intent(ctx, IssueReaderActivity.class);
        intent.putExtra("newspaper", issue.getNewspaper());
        intent.putExtra("edition", issue.getEdition());
        intent.putExtra("issue", issue.getIssue());
        intent.putExtra("services", ((DSApplication) activity.getApplication()).getServicesList());
        ctx.startActivity(intent);
    }

    private boolean checkInArchive(Context ctx, IssueUtilities issueSelected) {
        ConfigurationDB db = new ConfigurationDB(ctx);
        return db.getDownloadedIssue(issueSelected.getNewspaper(), issueSelected.getIssue(), issueSelected.getEdition()) != null;
    }
}
