/*
 * Stand-in for PDFViewPager (es.voghdev.pdfviewpager.library), in the three-argument form the app
 * calls, which no registry serves. Rendering a PDF needs a renderer, so this plain stand-in pages
 * through the file's pages (counted from its page objects) with a placeholder view for each, and
 * reports the current page and the page count to the callback.
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFViewPager extends ViewPager {

    public interface PageCallback {
        void onPage(int index, int all);
    }

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private final int pageCount;

    public PDFViewPager(Context context, String pdfPath, PageCallback callback) {
        super(context);
        pageCount = countPages(pdfPath);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a TextView with the file name and the 1-based page number (position
                // 2 of "a.pdf" shows "a.pdf 3"), where PDFViewPager shows the page rendered to a
                // bitmap.
                TextView page = new TextView(container.getContext());
                page.setGravity(Gravity.CENTER);
                page.setText(new File(pdfPath).getName() + " " + (position + 1));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                callback.onPage(position, pageCount);
            }
        });
        callback.onPage(0, pageCount);
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Pages are counted by matching "/Type /Page" in the raw bytes, then by the largest "/Count"
     * if none match, and an unreadable file counts as one page; PDFViewPager takes the count from
     * Android's PdfRenderer instead.
     */
    static int countPages(String path) {
        String text;
        try {
            text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return 1;
        }
        int pages = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            pages++;
        }
        if (pages == 0) {
            m = COUNT.matcher(text);
            while (m.find()) {
                pages = Math.max(pages, Integer.parseInt(m.group(1)));
            }
        }
        return Math.max(pages, 1);
    }
}
