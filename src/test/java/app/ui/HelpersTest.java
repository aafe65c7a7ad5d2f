/*
 * Robolectric tests for helper classes, run with native graphics. One test starts a loopback
 * HttpServer that echoes method, path, query and body as JSON and sets witze.server to it; the
 * asserted paths show that requests for witze.example URLs arrive there. The other tests build
 * JokeListAdapter rows, drive EndlessScrollListener with a stubbed GridLayoutManager, and check
 * the text size CaptionTextView picks against a separate StaticLayout measurement.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import air.com.nwg.deutscheWitze.R;
import ui.JokeListAdapter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The helpers the screens rest on: JsonParser against a local server, JokeListAdapter, EndlessScrollListener, CaptionTextView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {

    @Test
    public void jsonParserPostsAndGetsTheParametersAndReadsTheJsonReply() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A path ending in broken.php answers with HTML, which JsonParser has to report as
            // null. Other paths echo the request so the asserts can see what was sent; a request
            // with no query echoes the text null.
            String reply = exchange.getRequestURI().getPath().endsWith("broken.php") ? "<html>Fehler</html>"
                    : "{\"method\":\"" + exchange.getRequestMethod() + "\",\"path\":\"" + exchange.getRequestURI().getPath()
                    + "\",\"query\":\"" + exchange.getRequestURI().getRawQuery() + "\",\"body\":\"" + body + "\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent so the client reads the whole reply.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("witze.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort());
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("name", "Fritz & Co");
            params.put("ort", "Köln");
            // Expected form encoding: a space becomes +, & becomes %26 and ö becomes its UTF-8
            // bytes %C3%B6. The pairs are compared as sets because HashMap order is not fixed.
            Set<String> encoded = new HashSet<>(Arrays.asList("name=Fritz+%26+Co", "ort=K%C3%B6ln"));

            JSONObject post = new JsonParser().request("https://witze.example/api/login.php", "POST", params);
            assertEquals("POST", post.getString("method"));
            assertEquals("/api/login.php", post.getString("path"));
            assertEquals(encoded, new HashSet<>(Arrays.asList(post.getString("body").split("&"))));

            JSONObject get = new JsonParser().request("https://witze.example/api/getAllWitzeDesTages.php", "GET", params);
            assertEquals("GET", get.getString("method"));
            assertEquals(encoded, new HashSet<>(Arrays.asList(get.getString("query").split("&"))));
            // A GET with no parameters must send no query at all, which the handler echoes as the
            // string "null".
            assertEquals("null", new JsonParser().request("https://witze.example/api/x.php", "GET", new HashMap<>()).getString("query"));

            assertNull(new JsonParser().request("https://witze.example/api/broken.php", "GET", params));

            // one parser, several requests: each returns its own reply, a broken one null
            JsonParser reused = new JsonParser();
            assertEquals("/api/a.php", reused.request("https://witze.example/api/a.php", "POST", params).getString("path"));
            assertEquals("/api/b.php", reused.request("https://witze.example/api/b.php", "POST", params).getString("path"));
            // A failure that follows successful calls must still give null, so no reply may carry
            // over from an earlier request.
            assertNull(reused.request("https://witze.example/api/broken.php", "POST", params));
        } finally {
            server.stop(0);
            // Cleared in finally so a failing assert leaves no property behind for other tests.
            System.clearProperty("witze.server");
        }
        // a URL that can't be opened is a failed request, for POST and GET
        assertNull(new JsonParser().request("witze.example/api/login.php", "POST", new HashMap<>()));
        assertNull(new JsonParser().request("witze.example/api/login.php", "GET", new HashMap<>()));
    }

    @Test
    public void jokeListShowsAnAdRowWithoutARecycledView() {
        Context context = RuntimeEnvironment.getApplication();
        List<HashMap<String, String>> rows = new ArrayList<>();
        // Row 0 uses the counter "werbung" for the ad row, and row 1 is an ordinary joke.
        for (String counter : new String[]{"werbung", "1"}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("1", counter);
            row.put("spruch", "Treffen sich zwei Jäger.");
            rows.add(row);
        }
        JokeListAdapter adapter = new JokeListAdapter(context, rows, R.layout.list_item, new String[]{"1"}, new int[]{R.id.zaehler}, false);
        FrameLayout parent = new FrameLayout(context);
        // convertView is null, so the ad row has to build its own view.
        assertNotNull(adapter.getView(0, null, parent));
        assertEquals("Treffen sich zwei Jäger.", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.spruch)).getText().toString());
    }

    @Test
    public void endlessScrollAsksForPageTwoAgainAfterReset() {
        Context context = RuntimeEnvironment.getApplication();
        // A mutable array lets the anonymous manager's overrides see the values the test changes
        // between scrolls.
        int[] totalAndFirst = {20, 0};
        GridLayoutManager manager = new GridLayoutManager(context, 1) {
            @Override public int getItemCount() { return totalAndFirst[0]; }
            @Override public int findFirstVisibleItemPosition() { return totalAndFirst[1]; }
        };
        List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(manager) {
            @Override public void onLoadMore(int page) { pages.add(page); }
        };
        RecyclerView list = new RecyclerView(context);
        // With 20 items and first visible 0 no page is expected; at 15 the end is near and page 2
        // is expected, and repeating the same scroll must not ask again.
        listener.onScrolled(list, 0, 10);
        totalAndFirst[1] = 15;
        listener.onScrolled(list, 0, 10);
        listener.onScrolled(list, 0, 10);
        totalAndFirst[0] = 40;
        totalAndFirst[1] = 35;
        // The count has grown to 40 with first visible 35, so page 3 is expected next.
        listener.onScrolled(list, 0, 10);
        // pull to refresh: page 1 is loaded anew, the next scroll asks for page 2
        listener.reset();
        totalAndFirst[0] = 20;
        totalAndFirst[1] = 15;
        // After reset the list is back to 20 items, and the position that asked for page 2 before
        // asks again, giving the expected 2, 3, 2.
        listener.onScrolled(list, 0, 10);
        assertEquals(Arrays.asList(2, 3, 2), pages);
    }

    @Test
    public void captionTakesTheLargestTextSizeThatFits() {
        CaptionTextView caption = new CaptionTextView(RuntimeEnvironment.getApplication());
        caption.setMaxLines(7);
        caption.setTextSize(300);
        // With the size cache disabled, the new text set below is sized afresh.
        caption.setEnableSizeCache(false);
        caption.setPadding(30, 30, 30, 30);
        caption.setText("Was ist gelb und kann nicht schwimmen? Ein Bagger. Warum? Weil er nur einen Arm hat.");
        // 400 by 300 with 30 padding on each side leaves 340 by 240 for text, the values fits()
        // checks against.
        caption.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        caption.layout(0, 0, 400, 300);
        int size = (int) caption.getTextSize();
        // The size must fit and one more must not, so it is the largest whole size that fits.
        assertTrue(size + "", fits(caption, size));
        assertFalse(size + "", fits(caption, size + 1));

        caption.setText("Hallo");
        // The short text must get a larger size and still fit.
        assertTrue(caption.getTextSize() > size);
        assertTrue(fits(caption, (int) caption.getTextSize()));
    }

    private static boolean fits(CaptionTextView caption, int size) {
        // A copy of the view's paint, so changing its size leaves the view untouched.
        TextPaint paint = new TextPaint(caption.getPaint());
        paint.setTextSize(size);
        // Laid out at the 340 inner width with the view's own spacing and font padding settings.
        StaticLayout layout = new StaticLayout(caption.getText(), paint, 340, Layout.Alignment.ALIGN_NORMAL,
                caption.getLineSpacingMultiplier(), caption.getLineSpacingExtra(), caption.getIncludeFontPadding());
        // 7 matches setMaxLines, and 240 is the inner height.
        return layout.getLineCount() <= 7 && layout.getHeight() <= 240;
    }
}
