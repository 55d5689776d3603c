/*
 * A Robolectric test of ConfigurationDB for downloaded issues and bookmarks. issue builds a fully
 * filled IssueUtilities. The test stores three issues under two newspapers and checks how
 * getNewspapers groups them by newspaper and then by edition. It then deletes one issue and checks
 * that only that issue and its bookmark are gone.
 */
package it.taldalor.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

import it.taldalor.hydra.model.BookmarkUtilities;
import it.taldalor.hydra.model.Edition;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.hydra.model.Newspaper;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationDBTest {
    private static IssueUtilities issue(String newspaper, String edition, String editionDescription, String number) {
        IssueUtilities iu = new IssueUtilities();
        iu.setNewspaper(newspaper);
        // The descriptions and cover path are built from the arguments, so the asserts can predict
        // them: edition NAZ gives a cover of /covers/NAZ, then the number, then .jpg.
        iu.setNewspaper_description(newspaper + " description");
        iu.setEdition(edition);
        iu.setEdition_description(editionDescription);
        iu.setIssue(number);
        iu.setVersion("1");
        iu.setCoverHigh("/covers/" + edition + number + ".jpg");
        return iu;
    }

    @Test
    public void storesIssuesPerEditionAndDeletesOneWithItsBookmark() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConfigurationDB db = new ConfigurationDB(ctx);
        db.insertDownloadedIssue(issue("ABC", "NAZ", "Nazionale", "20261215"));
        db.insertDownloadedIssue(issue("ILM", "NAZ", "Nazionale", "20261216"));
        db.insertDownloadedIssue(issue("ILM", "ROM", "Roma", "20261217"));

        LinkedList<Newspaper> papers = db.getNewspapers(ctx);
        assertEquals(2, papers.size());
        // ILM must come first, although ABC was inserted first.
        Newspaper ilm = papers.getFirst();
        assertEquals("ILM", ilm.getNewspaper());
        assertEquals(2, ilm.getEditionCount());
        Edition naz = ilm.getEdition(0);
        Edition rom = ilm.getEdition(1);
        assertEquals("Nazionale", naz.getEditionDescription());
        assertEquals("Roma", rom.getEditionDescription());
        // ABC also has an edition NAZ, yet ILM's NAZ must hold only its own issue.
        assertEquals(1, naz.getIssues().size());
        assertEquals("20261216", naz.getIssues().getFirst().getIssue());
        assertEquals("/covers/NAZ20261216.jpg", naz.getIssues().getFirst().getCoverHigh());
        assertEquals("20261217", rom.getIssues().getFirst().getIssue());

        BookmarkUtilities bookmark = new BookmarkUtilities();
        bookmark.setNewspaper("ILM");
        bookmark.setEdition("NAZ");
        bookmark.setIssue("20261216");
        bookmark.setPage("3");
        db.insertBookmark(bookmark);
        // Lookups take newspaper, issue, edition in that order, which is not the order the setters
        // were called in.
        assertEquals("3", db.loadBookmark("ILM", "20261216", "NAZ").getPage());

        db.deleteDownloadedIssue(naz.getIssues().getFirst());
        assertNull(db.getDownloadedIssue("ILM", "20261216", "NAZ"));
        // Deleting the issue also removes its bookmark, while the ROM issue and ABC's NAZ issue
        // stay.
        assertNull(db.loadBookmark("ILM", "20261216", "NAZ"));
        assertNotNull(db.getDownloadedIssue("ILM", "20261217", "ROM"));
        assertNotNull(db.getDownloadedIssue("ABC", "20261215", "NAZ"));
    }
}
