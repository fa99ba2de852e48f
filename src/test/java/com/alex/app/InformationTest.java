/*
 * Tests the information section through MainActivity. It opens the section from its button and
 * filters the pages with the search field. It opens a page's ContentActivity and checks its HTML,
 * its PDF link and the VideoActivity it starts. It also checks that stored pages show when the
 * server cannot be reached. The helpers find the fragment in R.id.container and its RecyclerView
 * and read titles from bound view holders. Counts are awaited with waitUntil because the pages
 * arrive from the server asynchronously.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alex.app.utilities.UIUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** J12: the information pages, their content screen and the video. */
public class InformationTest extends AppTest {

    /**
     * Idling the main looper lets the fragment transaction commit before the container is queried.
     * Without it, the previous fragment or null could come back.
     */
    private Fragment openInformation(MainActivity main) {
        main.findViewById(R.id.btnInformation).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(Fragment info) {
        return info.getView().findViewById(R.id.recyclerView);
    }

    private static String title(Fragment info, int position) {
        // Works only for rows that are laid out, since findViewHolderForAdapterPosition returns
        // null for an unbound position.
        return ((TextView) list(info).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.infoTitle)).getText().toString();
    }

    @Test
    public void informationIsSearchedAndOpensItsContentPdfAndVideo() {
        MainActivity main = logIn();
        Fragment info = openInformation(main);
        // The seeded server returns two pages.
        waitUntil("the pages", () -> list(info).getAdapter().getItemCount() == 2);
        SearchView search = info.getView().findViewById(R.id.searcView);
        // Matching ignores case: "LOAD" still finds "Loading pallets". The query is not submitted,
        // so the filter acts on the text change alone.
        search.setQuery("LOAD", false);
        idle();
        assertEquals(1, list(info).getAdapter().getItemCount());
        assertEquals("Loading pallets", title(info, 0));
        list(info).findViewHolderForAdapterPosition(0).itemView.performClick();
        ContentActivity content = started(main, ContentActivity.class);

        assertEquals("Loading pallets", ((TextView) content.findViewById(R.id.txtTitle)).getText().toString());
        // The body is loaded as data with a base URL. The title must come first as an h2, then a
        // line break, then the description paragraph.
        String html = shadowOf((WebView) content.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Loading pallets</h2><br /><p>Count the pallets before you sign.</p>"));
        // The bottom bar holding the PDF and video buttons starts invisible, and the menu button
        // shows it.
        assertEquals(View.INVISIBLE, content.findViewById(R.id.layoutBottom).getVisibility());
        content.findViewById(R.id.btnMenu).performClick();
        assertEquals(View.VISIBLE, content.findViewById(R.id.layoutBottom).getVisibility());
        content.findViewById(R.id.btnPdf).performClick();
        Intent pdf = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // Both links are built from the server base by replacing the API path with the package
        // storage path and appending the file name.
        assertEquals(baseUrl().replace("api/mobile/", "storage/app/package/") + "info-loading.pdf", pdf.getDataString());
        content.findViewById(R.id.btnMenu).performClick();
        content.findViewById(R.id.btnVideo).performClick();
        VideoActivity video = started(content, VideoActivity.class);
        assertEquals(baseUrl().replace("api/mobile/", "storage/app/package/") + "info-loading.mp4",
                shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoPath());
        // START shows the video was started, not just given a path.
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) video.findViewById(R.id.videoView)).getCurrentVideoState());

        // An empty query restores the full list of two.
        search.setQuery("", false);
        idle();
        assertEquals(2, list(info).getAdapter().getItemCount());
    }

    @Test
    public void withoutServerTheCachedPagesShowAndContentHidesMissingLinks() {
        MainActivity main = logIn();
        // Nothing answers at this base, so loading fails with a connection error toast and an
        // empty list.
        UIUtils.setSharedPreferencesString(app, "switched_url_key", "http://127.0.0.1:1/api/mobile/");
        Fragment none = openInformation(main);
        waitUntil("the error", () -> "0: connectionError".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(none).getAdapter().getItemCount());
        UIUtils.setSharedPreferencesString(app, "switched_url_key", baseUrl());
        // A successful load with the real base comes first, so the third opening, again with no
        // server, can show the pages kept from it.
        Fragment loaded = openInformation(main);
        waitUntil("the pages", () -> list(loaded).getAdapter().getItemCount() == 2);
        UIUtils.setSharedPreferencesString(app, "switched_url_key", "http://127.0.0.1:1/api/mobile/");
        Fragment cached = openInformation(main);
        assertEquals("Safety rules", title(cached, 0));

        String[] objects = {"{\"title\":\"T\",\"description\":\"a\"}", "{\"title\":\"T\",\"pdf\":\"http://127.0.0.1:1/a.pdf\"}"};
        // Each row gives the expected menu, video and pdf visibility for the matching object. With
        // only a description, the menu is invisible and both links are gone. With a pdf link, the
        // menu and the PDF button show and video stays gone.
        int[][] visible = {{View.INVISIBLE, View.GONE, View.GONE}, {View.VISIBLE, View.GONE, View.VISIBLE}};
        for (int i = 0; i < objects.length; i++) {
            // The page arrives as JSON text in the "obj" extra.
            ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                    new Intent(app, ContentActivity.class).putExtra("obj", objects[i])).setup().get();
            assertEquals(visible[i][0], content.findViewById(R.id.btnMenu).getVisibility());
            assertEquals(visible[i][1], content.findViewById(R.id.btnVideo).getVisibility());
            assertEquals(visible[i][2], content.findViewById(R.id.btnPdf).getVisibility());
        }
    }
}
