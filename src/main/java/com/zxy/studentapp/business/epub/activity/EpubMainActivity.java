/*
 * The book is opened on a background thread. read unzips it, parses META-INF/container.xml to find
 * the OPF package file, and lists the spine's chapter files. The UI thread then sets the title,
 * stores the chapters and shows chapter 0. The chapter list and the current index change only on
 * the UI thread, and the prev and next buttons step through them with bounds checks.
 */
package com.zxy.studentapp.business.epub.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alritec.commonlib.view.share.Constants;
import com.cordova.utils.AndUtilPlugin;
import com.zxy.studentapp.R;
import com.zxy.studentapp.business.BaseActivity;
import com.zxy.studentapp.business.share.SharePopupWindow;
import com.zxy.studentapp.common.utils.ToastUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * E-book viewer for the "path" extra (an EPUB file): the book is unpacked into the cache, and its
 * spine chapters are shown one at a time with a chapter counter. The share popup's "moments" entry
 * closes the viewer with RESULT_OK; leaving it otherwise gives RESULT_CANCELED. JS is told of each
 * pause, and of each return through onRestart, as the PDF viewer tells it.
 */
public class EpubMainActivity extends BaseActivity {

    /**
     * Filled once, on the UI thread, after the background read; until then it is empty, so button
     * presses do nothing.
     */
    private final List<File> chapters = new ArrayList<>();
    /**
     * Zero-based index of the chapter on screen.
     */
    private int current;
    private WebView webView;
    private TextView pageTv;
    /**
     * Created anew on each tap of the title's more button, and kept so that activity results and
     * new intents reach the latest popup.
     */
    private SharePopupWindow popwindow;

    @Override
    protected int getLayout() {
        return R.layout.activity_epub;
    }

    @Override
    protected void initContent() {
        titleView.getMoreView().setOnClickListener(v ->
                popwindow = new SharePopupWindow(this, getWindow().getDecorView(), true));
        titleView.getMoreView().setVisibility(Constants.needShare ? View.VISIBLE : View.INVISIBLE);
        webView = (WebView) findViewById(R.id.epub_web);
        pageTv = (TextView) findViewById(R.id.page_tv);
        findViewById(R.id.epub_prev).setOnClickListener(v -> showChapter(current - 1));
        findViewById(R.id.epub_next).setOnClickListener(v -> showChapter(current + 1));
        String path = getIntent().getStringExtra("path");
        // Each book unpacks into a cache folder named after its file, so reopening the same file
        // overwrites the same folder; a null path gives the bare epub folder.
        File dir = new File(getCacheDir(), "epub/" + (path == null ? "" : new File(path).getName()));
        new Thread(() -> {
            // A one-element array, so the worker lambda can store the title that read returns.
            String[] title = new String[1];
            List<File> spine = new ArrayList<>();
            try {
                // A null path makes new File throw NullPointerException, which the
                // RuntimeException catch takes, leaving spine empty.
                title[0] = read(new File(path), dir, spine);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
            }
            // Every failure ends here, including a missing rootfile and a spine with no known
            // items: the user is told there is no file and the screen closes.
            if (spine.isEmpty()) {
                ToastUtils.showInMainThread(getResources().getString(R.string.no_file), this);
                finish();
                return;
            }
            runOnUiThread(() -> {
                titleView.getTitleTv().setText(title[0]);
                chapters.addAll(spine);
                showChapter(0);
            });
        }).start();
    }

    private void showChapter(int index) {
        if (index < 0 || index >= chapters.size()) {
            return;
        }
        current = index;
        webView.loadUrl(Uri.fromFile(chapters.get(index)).toString());
        // The counter is 1-based: index 2 of 5 chapters shows "3/5", because index + 1 is added
        // before the string join.
        pageTv.setText(index + 1 + "/" + chapters.size());
    }

    /** Unpacks the book into dir, fills spine with its chapter files in reading order, returns its title. */
    static String read(File epub, File dir, List<File> spine) throws IOException, XmlPullParserException {
        unzip(epub, dir);
        XmlPullParser container = parser(new File(dir, "META-INF/container.xml"));
        String opfPath = null;
        // Stops at the first rootfile that has a full-path attribute; a rootfile without one gives
        // null and the search goes on.
        while (opfPath == null && container.next() != XmlPullParser.END_DOCUMENT) {
            if (container.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(container.getName())) {
                opfPath = container.getAttributeValue(null, "full-path");
            }
        }
        if (opfPath == null) {
            return null;
        }
        File opf = new File(dir, opfPath);
        Map<String, String> items = new HashMap<>();
        List<String> order = new ArrayList<>();
        String title = null;
        XmlPullParser p = parser(opf);
        // With namespace processing on, getName is the local name, so dc:title matches "title".
        // Only the first title is kept, and for a repeated item id the last href wins.
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("item".equals(p.getName())) {
                items.put(p.getAttributeValue(null, "id"), p.getAttributeValue(null, "href"));
            } else if ("itemref".equals(p.getName())) {
                order.add(p.getAttributeValue(null, "idref"));
            } else if ("title".equals(p.getName()) && title == null) {
                title = p.nextText();
            }
        }
        // Spine order comes from the itemrefs, and an idref with no matching item is skipped. Each
        // href is resolved against the OPF's folder and percent-decoded, e.g. "Text/ch%201.xhtml"
        // beside OEBPS/content.opf becomes OEBPS/Text/ch 1.xhtml.
        for (String id : order) {
            String href = items.get(id);
            if (href != null) {
                spine.add(new File(opf.getParentFile(), Uri.decode(href)));
            }
        }
        return title;
    }

    private static XmlPullParser parser(File file) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // The whole file is read and decoded as UTF-8, whatever encoding its XML declaration
        // names.
        parser.setInput(new StringReader(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        return parser;
    }

    private static void unzip(File zip, File dir) throws IOException {
        // The trailing separator stops a sibling folder that shares the prefix, such as epub/ab
        // next to epub/a, from passing the check.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(dir, entry.getName());
                // Entries that would land outside the book's folder are skipped.
                if (entry.isDirectory() || !out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                // Directory entries are skipped, so each file creates its own parent folders;
                // files that already exist are overwritten.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a popup opened from the more button receives them.
        if (popwindow != null) {
            popwindow.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (popwindow != null) {
            popwindow.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AndUtilPlugin.pauseToJs("");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only after the activity was stopped, so the first display sends no resume
        // to JS.
        AndUtilPlugin.resumeToJs("");
    }
}
