/*
 * Checks the HTML that PageTemplateLoader.renderTemplate builds from a template path and Markdown,
 * and the quote rules of TextHelper.applyTypography. head and body split the output at the first
 * "<body", so each assertion looks at one side. Metadata at the top of the text must become title,
 * meta, link or raw header lines and must leave the body. The night mode toggled on the shared app
 * shows in the body class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.ia.iawriter.application.WriterApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the page the preview and the exports render: metadata, front matter, typography, placeholders. */
@RunWith(RobolectricTestRunner.class)
public class PageTemplateLoaderTest {
    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();

    private String render(String markdown) {
        return new PageTemplateLoader().renderTemplate(app, "template_sans/local.tpl.html", markdown);
    }

    /**
     * Needs "<body" in the output: without it indexOf gives -1 and substring throws, so neither
     * helper is used on the empty render.
     */
    private static String head(String html) {
        return html.substring(0, html.indexOf("<body"));
    }

    private static String body(String html) {
        return html.substring(html.indexOf("<body"));
    }

    @Test
    public void multiMarkdownMetadataGoesToTheHeadAndLeavesTheBody() {
        String html = render("Title: A \"quoted\" title -- here...\nAuthor: Jane's\nCSS: a.css?x=1&y=\"2\"\n"
                + "Quotes Language: german\nBase Header Level: 2\nXHTML Header: <script src=\"x.js\"></script>\n\n# Heading\nBody");
        // Quotes Language applies to the title too: german quotes, "--" as an en dash and "..." as
        // an ellipsis.
        assertTrue(html, head(html).contains("\t<title>A &#8222;quoted&#8220; title &#8211; here&#8230;</title>\n"));
        assertTrue(html, head(html).contains("\t<meta name=\"author\" content=\"Jane&#8217;s\"/>\n"));
        // The stylesheet address is only escaped for the attribute, with no typography applied.
        assertTrue(html, head(html).contains("\t<link type=\"text/css\" rel=\"stylesheet\" href=\"a.css?x=1&amp;y=&quot;2&quot;\"/>\n"));
        // XHTML Header goes into the head unescaped.
        assertTrue(html, head(html).contains("\t<script src=\"x.js\"></script>\n"));
        // Keys with no head element leave no trace, not even in lower-cased form without spaces.
        assertFalse(html, html.contains("quoteslanguage") || html.contains("baseheaderlevel"));
        // The heading anchor takes its id from the lower-cased heading text.
        assertTrue(html, body(html).contains("<h1><a href=\"#heading\" id=\"heading\">Heading</a></h1>\n<p>Body</p>"));
        assertFalse(html, body(html).contains("Author") || body(html).contains("Title"));

        // Fences around the block, and line ends with carriage returns.
        html = render("---\r\nTitle: Fenced\r\nNote: x\r\n---\r\n\r\nText\r\n");
        assertTrue(html, head(html).contains("<title>Fenced</title>") && head(html).contains("<meta name=\"note\" content=\"x\"/>"));
        // The fences and carriage returns leave nothing in the body ahead of the first paragraph.
        assertTrue(html, body(html).startsWith("<body class=\"day-mode\">\n<p>Text</p>\n"));
        // The closing fence as the last line.
        assertTrue(head(render("---\nTitle: Last\n---\n")).contains("<title>Last</title>"));

        // No metadata: a colon line after the first line, or one key without a value, stays text.
        html = render("# Heading\nText: with colon\n");
        // Metadata is only read from the very first line, and here that line is a heading.
        assertFalse(html, head(html).contains("<title>") || head(html).contains("name=\"text\""));
        assertTrue(html, body(html).contains("<p>Text: with colon</p>"));
        html = render("Title:\n\nText\n");
        // A key with an empty value is plain text.
        assertTrue(html, body(html).contains("<p>Title:</p>\n<p>Text</p>") && !head(html).contains("<title>"));
    }

    @Test
    public void yamlFrontMatterFillsTheHeadWhenMultiMarkdownReadsNone() {
        // The dotted key is no MultiMarkdown key, so the YAML front matter reader takes the block.
        String html = render("---\nog.title: X\ntitle: Yaml \"T\"\ncss: a.css\nquoteslanguage: german\nauthor: Ann\n---\n\n# H\n");
        // Lower-case keys are read here, and quoteslanguage still sets the quotes of the title.
        assertTrue(html, head(html).contains("\t<title>Yaml &#8222;T&#8220;</title>\n"));
        assertTrue(html, head(html).contains("<link type=\"text/css\" rel=\"stylesheet\" href=\"a.css\"/>"));
        assertTrue(html, head(html).contains("<meta name=\"author\" content=\"Ann\"/>") && !html.contains("quoteslanguage"));
        assertTrue(html, body(html).startsWith("<body class=\"day-mode\">\n<h1><a href=\"#h\" id=\"h\">H</a></h1>\n"));
    }

    @Test
    public void typographyFollowsTheQuotesLanguage() {
        // English rules: curly double and single quotes, "--" and "---" as en and em dash, "..."
        // as an ellipsis and <&> escaped. \* loses its backslash while \q keeps it, and € becomes
        // a numeric entity while é passes through.
        assertEquals("&#8220;Hi&#8221; it&#8217;s a &#8211; b &#8212; c&#8230; &lt;&amp;&gt; * \\q &#8364; é",
                TextHelper.applyTypography("\"Hi\" it's a -- b --- c... <&> \\* \\q € é", "english"));
        assertEquals("&#8222;Hi&#8220; &#8218;so&#8216;", TextHelper.applyTypography("\"Hi\" 'so'", "german"));
        assertEquals("&#187;Hi&#171; &#8250;so&#8249;", TextHelper.applyTypography("\"Hi\" 'so'", "germanguillemets"));
        assertEquals("&#171;Hi&#187; &#39;so&#8217;", TextHelper.applyTypography("\"Hi\" 'so'", "french"));
        assertEquals("&#8221;Hi&#8221; &#8217;so&#8217;", TextHelper.applyTypography("\"Hi\" 'so'", "swedish"));
        assertEquals("&#8222;Hi&#8221; &#8216;so&#8217;", TextHelper.applyTypography("\"Hi\" 'so'", "dutch"));
        // A language with no rules of its own gets the English quotes.
        assertEquals("&#8220;Hi&#8221; &#8216;so&#8217;", TextHelper.applyTypography("\"Hi\" 'so'", "klingon"));
    }

    @Test
    public void templatePlaceholdersAreFilledOnePerLine() {
        PageTemplateLoader loader = new PageTemplateLoader();
        String html = loader.renderTemplate(app, "template_mono/export.tpl.html", "*Hi*");
        // Without a title the title line goes, and the empty head leaves its indent only.
        assertTrue(html, html.contains("\t<meta name=\"generator\" content=\"Writer\" />\n\t<style>"));
        assertTrue(html, html.contains("\t</style>\n\t\n</head>\n<body class=\"day-mode\">\n<p><em>Hi</em></p>\n"));

        // Night mode stays on in the shared application for the renders below.
        app.toggleNightMode();
        for (String template : new String[] {"template_sans/local.tpl.html", "template_serif/export.tpl.html"}) {
            html = new PageTemplateLoader().renderTemplate(app, template, "Title: T\n\nx");
            // Every {{...}} placeholder has been filled.
            assertFalse(html, html.contains("{{"));
            assertTrue(html, html.contains("\t<title>T</title>\n") && html.contains("<body class=\"night-mode\">\n<p>x</p>"));
        }
        // template_none gives an empty page rather than an exception.
        assertEquals("", loader.renderTemplate(app, "template_none/local.tpl.html", "x"));
    }
}
