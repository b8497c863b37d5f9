// Stand-in for Html2Pdf (io.github.lucasfsc.html2pdf.Html2Pdf), a library no registry here
// serves. The library renders the page; this stand-in keeps its text: it strips the tags of the
// HTML it is given and writes a PDF 1.4 file of those lines (A4 pages, Helvetica) at the given
// file, then calls back onSuccess, or onFailed when that throws.
package io.github.lucasfsc.html2pdf;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Html2Pdf {
    private static final int LINES_PER_PAGE = 52;
    private static final int CHARS_PER_LINE = 85;

    public interface OnCompleteConversion {
        void onSuccess();

        void onFailed();
    }

    public static final class Companion {
        public static final class Builder {
            private String html;
            private File file;

            /** Only the renderer needs it. */
            public Builder context(Context context) {
                return this;
            }

            public Builder html(String html) {
                this.html = html;
                return this;
            }

            public Builder file(File file) {
                this.file = file;
                return this;
            }

            /** Only the renderer needs it, for the page's images and style sheets. */
            public Builder baseURL(String baseURL) {
                return this;
            }

            public Html2Pdf build() {
                return new Html2Pdf(html, file);
            }
        }
    }

    private final String html;
    private final File file;

    private Html2Pdf(String html, File file) {
        this.html = html;
        this.file = file;
    }

    public void convertToPdf(OnCompleteConversion callback) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(pdf(lines(text(html))));
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed();
            return;
        }
        callback.onSuccess();
    }

    private static String text(String html) {
        String s = html.replaceAll("(?s)<!--.*?-->", "")
                .replaceAll("(?is)<(head|script|style)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|li|table|h[1-6])\\s*>", "\n")
                .replaceAll("(?i)</t[dh]\\s*>", "  ")
                .replaceAll("(?s)<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'");
        Matcher m = Pattern.compile("(?i)&#(x?)([0-9a-f]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        return m.appendTail(sb).toString().replace("&amp;", "&");
    }

    /** The non-empty lines of the text, spaces collapsed, wrapped at a space where there is one. */
    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.replaceAll("\\s+", " ").trim();
            while (line.length() > CHARS_PER_LINE) {
                int cut = line.lastIndexOf(' ', CHARS_PER_LINE);
                // The library lays out the rendered page, while here text is cut by count. An
                // over-long line breaks at its last space within the first 85 characters, or hard
                // at 85 when there is none. For example, 100 characters with a space at index 80
                // give a line of 80, then the 19 after the space.
                cut = cut > 0 ? cut : CHARS_PER_LINE;
                lines.add(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream per page. */
    private static byte[] pdf(List<String> lines) throws IOException {
        // This is the ceiling of lines over 52, and at least one: no text still gives one empty
        // page, 52 lines give one page and 53 lines give two.
        int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder content = new StringBuilder("BT\n/F1 10 Tf\n14 TL\n50 792 Td\n");
            for (String line : lines.subList(Math.min(lines.size(), p * LINES_PER_PAGE),
                    Math.min(lines.size(), (p + 1) * LINES_PER_PAGE))) {
                content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                        .append(") Tj T*\n");
            }
            content.append("ET\n");
            // The stream's /Length counts the bytes as write puts them out in Latin-1, so it
            // matches the file even where a character becomes '?'.
            int length = content.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + length + " >>\nstream\n" + content + "endstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    /** Latin-1, as WinAnsiEncoding reads it; other characters become '?'. */
    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
