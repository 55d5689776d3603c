/*
 * Supplies ArticleFragment pages to a ViewPager from its own copy of the feed items.
 * instantiateItem and destroyItem keep a map from position to the fragments the state adapter
 * currently holds, so a live page can be reached by position through getFragment. The correlato
 * and push flags are read only when newInstance builds a page, so they must be set before the
 * pages they should affect are created.
 */
package it.taldalor.ilmessaggerofeed.main.article;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed.Box.Item;

import java.util.LinkedList;

/**
 * Pages of ArticleFragment over the feed's items. The pages on screen are kept, so getItem and
 * getFragment give the live page.
 */
public class ArticleItemAdapter extends FragmentStatePagerAdapter {

    /**
     * setItems clears and refills this copy, so later changes to the caller's list do not reach
     * the pager.
     */
    private final LinkedList<Item> items = new LinkedList<>();
    private final SparseArray<ArticleFragment> fragments = new SparseArray<>();
    /**
     * Each flag applies to pages created after it is set; a page already built keeps the value it
     * was given.
     */
    private boolean correlato, articlePush;

    public ArticleItemAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    public void setItems(LinkedList<Item> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * The tapped article is added after the last item when the feed no longer holds it, where
     * Article's findPositionId points.
     */
    public void setArticle(Item article) {
        if (article == null) return;
        // The duplicate check compares ids: items without an id never match, and an article with a
        // null id matches none of them.
        for (Item item : items)
            if (item.getId() != null && item.getId().equals(article.getId())) return;
        items.addLast(article);
    }

    public void setCorrelato(boolean correlato) {
        this.correlato = correlato;
    }

    public void setArticlePush(boolean articlePush) {
        this.articlePush = articlePush;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        ArticleFragment fragment = fragments.get(position);
        // A fragment still held for the position is returned instead of a new one built from the
        // item.
        return fragment != null ? fragment : ArticleFragment.newInstance(items.get(position), position, correlato, articlePush);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ArticleFragment fragment = (ArticleFragment) super.instantiateItem(container, position);
        // super may return a restored fragment instead of one from getItem, so the map is filled
        // here.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The entry is removed before super, so getFragment returns null for a page that is being
        // destroyed.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public ArticleFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count is the item count; after setItems or setArticle the pager learns of the
        // change only through notifyDataSetChanged.
        return items.size();
    }

    public void destroy() {
        // Clears only the adapter's own records; the fragments themselves stay with the
        // FragmentManager.
        items.clear();
        fragments.clear();
    }
}
